/*
 * Records one machine-upload reservation of the kind returned by ICloudworksUploadSource.reserve:
 * transfer, owner, source and line ids, the source slot, the machine stack, the count and the
 * reservation state. Every field is final, so moving between RESERVED, ACKNOWLEDGED and
 * ROLLED_BACK means building a new instance.
 */
package mekanism.cloudworks.api.transfer;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.item.ItemStack;

/** Immutable two-phase machine-upload reservation. */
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

    public CloudworksUploadReservation(UUID transferId, UUID owner, UUID sourceId, UUID lineId, String sourceSlot,
        ItemStack machineStack, int count, State state) {
        this.transferId = Objects.requireNonNull(transferId);
        this.owner = Objects.requireNonNull(owner);
        this.sourceId = Objects.requireNonNull(sourceId);
        this.lineId = Objects.requireNonNull(lineId);
        // sourceSlot is the only reference argument allowed to be null; a null machineStack fails
        // on the call below.
        this.sourceSlot = sourceSlot;
        ItemStack copy = machineStack.func_77946_l();
        // func_190920_e receives Math.max(1, count), never less than 1, while the count field
        // keeps the raw argument: for count 0 it receives 1 and count() still returns 0.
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
        return machineStack.func_77946_l();
    }

    public int count() {
        return count;
    }

    public State state() {
        return state;
    }
}
