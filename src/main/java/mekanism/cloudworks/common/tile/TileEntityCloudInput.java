/*
 * Uploads the port's item slots, tanks and energy through the binding once every transfer
 * interval. When a transfer reports a blocked buffer, the port pauses, records that buffer's index
 * and sets up a type watch for the owner on that buffer's contents. While paused, resume is
 * checked either when a buffer change flags it or when no watch is active, and the watch can also
 * trigger the check itself. Resuming clears the blocked index and releases the watch. The blocked
 * index is also synced to clients in the port packet.
 */
package mekanism.cloudworks.common.tile;

import io.netty.buffer.ByteBuf;

import java.util.stream.Collectors;

import mekanism.api.TileNetworkList;
import mekanism.api.transmitters.TransmissionType;
import mekanism.cloudworks.common.content.CloudworksHybridTank;
import mekanism.cloudworks.common.content.CloudworksPortIo;
import mekanism.cloudworks.common.content.CloudworksPortTypeWatch;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import mekanism.common.tile.component.config.DataType;

import net.minecraft.block.Block;

/** Uploads buffered resources through the port binding, pausing on a blocked buffer. */
public class TileEntityCloudInput extends TileEntityCloudworksPort {
	/**
	 * Sizes failedLastRound, which is indexed by the blocked result of transfer(), so that result
	 * must stay below this value.
	 */
	public static final int BUFFER_SIZE = 157;
	private final boolean[] failedLastRound = new boolean[BUFFER_SIZE];
	/**
	 * The watch is given checkResumeConditions as its callback, so it can start the resume check
	 * itself.
	 */
	private final CloudworksPortTypeWatch typeWatch = new CloudworksPortTypeWatch(this::checkResumeConditions);
	/**
	 * -1 means no buffer is blocked; otherwise it holds the index of the buffer that paused the
	 * upload.
	 */
	private int blockedBufferIndex = -1;
	private boolean resumePending;

	public TileEntityCloudInput() {
		super("cloud_input", true);
		configComponent.addItemSlotInfo(DataType.INPUT, getInventorySlots(null));
		configComponent.addFluidSlotInfo(DataType.INPUT, portTanks().stream().map(CloudworksHybridTank::fluidView).collect(Collectors.toList()));
		configComponent.addGasSlotInfo(DataType.INPUT, portTanks().stream().map(CloudworksHybridTank::gasView).collect(Collectors.toList()));
		configComponent.setInputConfig(TransmissionType.ENERGY);
		for (TransmissionType transmission : new TransmissionType[]{TransmissionType.ITEM, TransmissionType.FLUID, TransmissionType.GAS}) {
			configComponent.getConfigInfo(transmission).fill(DataType.INPUT);
			configComponent.setCanEject(transmission, false);
		}
		configComponent.setCanEject(TransmissionType.ENERGY, false);
	}

	@Override
	protected void serverTick() {
		if (paused) {
			// With an active watch and no flagged change the check is skipped; without a watch
			// nothing else would call it, so it runs every paused tick.
			if (resumePending || !typeWatch.isWatching()) {
				resumePending = false;
				checkResumeConditions();
			}
			// The check may have cleared paused, in which case this same tick carries on to the
			// transfer countdown.
			if (paused) {
				return;
			}
		}
		// With an interval of 20, the transfer runs on every 20th unpaused tick.
		if (++cycleTicks < transferIntervalTicks()) {
			return;
		}
		cycleTicks = 0;
		try {
			int blocked = binding.transfer(getInventorySlots(null), portTanks(), this::getEnergy, getMaxEnergy(), this::setEnergy, failedLastRound);
			if (blocked >= 0) {
				paused = true;
				blockedBufferIndex = blocked;
				// The blocked buffer's flag is reset, so the first transfer after resuming does
				// not see it as failed.
				failedLastRound[blocked] = false;
				// The watch is tied to the owner and to a descriptor of what the blocked buffer
				// held when it blocked.
				typeWatch.establish(owner(), CloudworksPortIo.bufferDescriptor(getInventorySlots(null), portTanks(), blocked),
						CloudworksPlayerDataManager.INSTANCE);
				func_70296_d();
			}
		} catch (RuntimeException busy) {
			// After a RuntimeException the count is left one below the interval, so the next tick
			// retries at once instead of waiting a full interval.
			cycleTicks = transferIntervalTicks() - 1;
		}
	}

	private void checkResumeConditions() {
		// Called from the tick and from the watch; it does nothing unless the port is paused and
		// the binding is non-null and active.
		if (paused && binding != null && binding.active()) {
			if (typeWatch.evaluateResume(owner(), getInventorySlots(null), portTanks(), blockedBufferIndex, CloudworksPlayerDataManager.INSTANCE)) {
				paused = false;
				blockedBufferIndex = -1;
				typeWatch.release(owner(), CloudworksPlayerDataManager.INSTANCE);
				func_70296_d();
			}
		}
	}

	@Override
	protected void bufferChanged() {
		if (paused) {
			// The change is only flagged here; the next server tick runs the check.
			resumePending = true;
		}
	}

	@Override
	protected void detachWatch() {
		typeWatch.release(owner(), CloudworksPlayerDataManager.INSTANCE);
	}

	public boolean isUploadPaused() {
		return paused;
	}

	public int getBlockedBufferIndex() {
		return blockedBufferIndex;
	}

	public int getBlockGuiID(Block block, int metadata) {
		return 1;
	}

	@Override
	protected void readPortPacket(ByteBuf data) {
		// The writer sends the index plus one, so -1 (nothing blocked) travels as 0 and is
		// restored by subtracting one.
		blockedBufferIndex = data.readInt() - 1;
	}

	@Override
	protected void writePortPacket(TileNetworkList data) {
		data.add(blockedBufferIndex + 1);
	}
}
