/*
 * Immutable record of machine items set aside for one upload, keyed by transfer id and holding the
 * owner, source, target line, source slot, count and state. Every id and the state must be
 * non-null; the source slot may be null.
 */
package mekanism.cloudworks.api;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.item.ItemStack;

/** Reservation of machine items for an upload. */
public final class CloudworksUploadReservation {

	public enum State {RESERVED, ACKNOWLEDGED, ROLLED_BACK}

	private final UUID transferId;
	private final UUID owner;
	private final UUID sourceId;
	private final UUID lineId;
	private final String sourceSlot;
	private final ItemStack machineStack;
	private final int count;
	private final State state;

	public CloudworksUploadReservation(
			final UUID transferId,
			final UUID owner,
			final UUID sourceId,
			final UUID lineId,
			final String sourceSlot,
			final ItemStack machineStack,
			final int count,
			final State state
	) {
		this.transferId = Objects.requireNonNull(transferId);
		this.owner = Objects.requireNonNull(owner);
		this.sourceId = Objects.requireNonNull(sourceId);
		this.lineId = Objects.requireNonNull(lineId);
		this.sourceSlot = sourceSlot;
		// The stored stack is the result of func_77946_l, with func_190920_e applied to max(1,
		// count). A count of 0 therefore stores 1 in the stack, while count() still returns 0.
		final ItemStack copy = machineStack.func_77946_l();
		copy.func_190920_e(Math.max(1, count));
		this.machineStack = copy;
		this.count = count;
		this.state = Objects.requireNonNull(state);
	}

	public UUID transferId() {
		return transferId;
	}

	public UUID owner() {
		return owner;
	}

	public UUID sourceId() {
		return sourceId;
	}

	public UUID lineId() {
		return lineId;
	}

	public String sourceSlot() {
		return sourceSlot;
	}

	public ItemStack machineStack() {
		// Each call returns func_77946_l of the stored stack, not the field itself.
		return machineStack.func_77946_l();
	}

	public int count() {
		return count;
	}

	public State state() {
		return state;
	}
}
