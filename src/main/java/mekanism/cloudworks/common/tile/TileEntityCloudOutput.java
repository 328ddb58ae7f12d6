/*
 * Downloads resources and energy from the owner's sending side into the port's slots, tanks and
 * energy store once every transfer interval, and ejects them on all four transmission types. Any
 * non-negative transfer result pauses the port. While paused, checkResume reads the sender's
 * available resources and energy and unpauses when there is something the port could take, or when
 * the sender offers nothing supported at all. If that lookup throws, the check is flagged and
 * repeated on the next tick.
 */
package mekanism.cloudworks.common.tile;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.api.transmitters.TransmissionType;
import mekanism.cloudworks.common.content.CloudworksHybridTank;
import mekanism.cloudworks.common.content.CloudworksPortIo;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import mekanism.common.integration.ic2.IEnergyInIC2OutputWrapper;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.config.DataType;

import net.minecraft.block.Block;

/** Downloads resources through the port binding into its buffers. */
public class TileEntityCloudOutput extends TileEntityCloudworksPort implements IEnergyInIC2OutputWrapper {
	/**
	 * Set by buffer changes, by onLoad and by a check that threw; read and cleared by the next
	 * paused tick.
	 */
	private boolean resumePending;

	public TileEntityCloudOutput() {
		super("cloud_output", false);
		configComponent.addItemSlotInfo(DataType.OUTPUT, getInventorySlots(null));
		configComponent.addFluidSlotInfo(DataType.OUTPUT, portTanks().stream().map(CloudworksHybridTank::fluidView).collect(Collectors.toList()));
		configComponent.addGasSlotInfo(DataType.OUTPUT, portTanks().stream().map(CloudworksHybridTank::gasView).collect(Collectors.toList()));
		configComponent.getConfigInfo(TransmissionType.ENERGY).addSlotInfo(DataType.OUTPUT,
				TileComponentConfig.createInfo(TransmissionType.ENERGY, false, true, Collections.singletonList(getMainEnergyContainer())));
		configComponent.getConfigInfo(TransmissionType.ENERGY).fill(DataType.OUTPUT);
		for (TransmissionType transmission : new TransmissionType[]{TransmissionType.ITEM, TransmissionType.FLUID, TransmissionType.GAS}) {
			configComponent.getConfigInfo(transmission).fill(DataType.OUTPUT);
		}
		ejectorComponent.setOutputData(configComponent, new TransmissionType[]{TransmissionType.ITEM, TransmissionType.ENERGY, TransmissionType.FLUID, TransmissionType.GAS});
	}

	@Override
	protected void serverTick() {
		if (paused) {
			// Resume is re-checked when flagged (by a buffer change, by load or by an earlier
			// failed check) and once per transfer interval, when the sending side may have refilled.
			if (resumePending || ++cycleTicks >= transferIntervalTicks()) {
				resumePending = false;
				checkResume();
				if (paused) {
					// A check that leaves the port paused restarts the count, so the next timed
					// check comes a full interval later.
					cycleTicks = 0;
				}
			}
			if (paused) {
				return;
			}
		}
		if (++cycleTicks < transferIntervalTicks()) {
			return;
		}
		cycleTicks = 0;
		try {
			// No failure array is passed, and the returned index is not kept; only whether it is
			// non-negative matters here.
			paused = binding.transfer(getInventorySlots(null), portTanks(), this::getEnergy, getMaxEnergy(), this::setEnergy, null) >= 0;
			if (paused) {
				func_70296_d();
			}
		} catch (RuntimeException busy) {
			// After a RuntimeException the next tick retries the transfer at once.
			cycleTicks = transferIntervalTicks() - 1;
		}
	}

	private void checkResume() {
		try {
			Map<QIOResourceDescriptor, Long> available = CloudworksPlayerDataManager.INSTANCE.sendingSnapshot(owner());
			// Only resources accepted by isSupportedDownloadResource count toward resuming on
			// resources.
			boolean supported = available.keySet().stream().anyMatch(CloudworksPortIo::isSupportedDownloadResource);
			boolean energyAvailable = CloudworksPlayerDataManager.INSTANCE.sendingEnergy(owner()) > 0.0;
			// Resumes in three cases: the sender has no supported resource and no energy, a
			// request for the current buffers is non-empty, or energy is offered and the local
			// store is below its maximum. Example: with energy offered, a full store and an empty
			// request, the port stays paused.
			if (!supported && !energyAvailable
					|| !CloudworksPortIo.buildRequest(available, getInventorySlots(null), portTanks()).isEmpty()
					|| energyAvailable && getEnergy() < getMaxEnergy()) {
				paused = false;
				func_70296_d();
			}
		} catch (RuntimeException unavailable) {
			// A failed lookup leaves paused unchanged and flags a retry on the very next tick
			// instead of after an interval.
			resumePending = true;
		}
	}

	@Override
	protected void bufferChanged() {
		if (paused) {
			resumePending = true;
		}
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// A port that is paused after loading then re-checks on its first tick instead of after a
		// full interval.
		resumePending = true;
	}

	@Override
	public boolean isDownloadPaused() {
		return paused;
	}

	public int getBlockGuiID(Block block, int metadata) {
		return 2;
	}
}
