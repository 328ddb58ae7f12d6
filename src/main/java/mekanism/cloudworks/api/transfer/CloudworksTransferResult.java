/*
 * Outcome of an upload or download: a status, an amount, the machine stacks handed back and an
 * error message, with factories for accepted and refused results.
 */
package mekanism.cloudworks.api.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.item.ItemStack;

/** Immutable result of a download/upload operation. */
public final class CloudworksTransferResult {

    public enum Status {
        ACCEPTED, DENIED, DISABLED, INVALID_ITEM, INVALID_AMOUNT, INSUFFICIENT, CAPACITY,
        UNAVAILABLE, STORAGE_ERROR
    }

    private final Status status;
    private final long amount;
    private final List<ItemStack> machines;
    private final String error;

    /**
     * The constructor validates neither status nor amount; the factories give refused results
     * amount 0 and an empty machine list.
     */
    public CloudworksTransferResult(Status status, long amount, List<ItemStack> machines, String error) {
        this.status = status;
        this.amount = amount;
        // The machine list is copied into an unmodifiable list, and a null list throws
        // NullPointerException; a null error is stored as the empty string.
        this.machines = Collections.unmodifiableList(new ArrayList<>(machines));
        this.error = error == null ? "" : error;
    }

    public static CloudworksTransferResult accepted(long amount, List<ItemStack> machines) {
        return new CloudworksTransferResult(Status.ACCEPTED, amount, machines, "");
    }

    public static CloudworksTransferResult refused(Status status, String error) {
        return new CloudworksTransferResult(status, 0L, Collections.emptyList(), error);
    }

    public Status status() {
        return status;
    }

    public boolean accepted() {
        return status == Status.ACCEPTED;
    }

    public long amount() {
        return amount;
    }

    public List<ItemStack> machines() {
        return machines;
    }

    public String error() {
        return error;
    }
}
