/*
 * Carries the outcome of a deposit as a status, the accepted amount and an error message, with
 * factories for the accepted and refused cases.
 */
package mekanism.cloudworks.api.transfer;

import java.util.Objects;

/** Result of an add-on deposit. {@code amount} is positive exactly when the deposit was accepted. */
public final class CloudworksDepositResult {
    public enum Status {
        ACCEPTED, DENIED, DISABLED, INVALID_ITEM, INVALID_AMOUNT, UNAVAILABLE, STORAGE_ERROR
    }

    private final Status status;
    private final long amount;
    private final String error;

    public CloudworksDepositResult(Status status, long amount, String error) {
        this.status = Objects.requireNonNull(status);
        // Evaluated as (status == ACCEPTED) != (amount > 0), so ACCEPTED with 0 or DENIED with 5
        // throws; accepted(0) therefore fails, and refused always produces amount 0.
        if (amount < 0L || status == Status.ACCEPTED != amount > 0L) {
            throw new IllegalArgumentException("Invalid deposit result");
        }
        this.amount = amount;
        // The error text may not be null: accepted supplies the empty string, and refused passes
        // the caller's text through unchanged.
        this.error = Objects.requireNonNull(error);
    }

    public static CloudworksDepositResult accepted(long amount) {
        return new CloudworksDepositResult(Status.ACCEPTED, amount, "");
    }

    public static CloudworksDepositResult refused(Status status, String error) {
        return new CloudworksDepositResult(status, 0L, error);
    }

    public Status status() { return status; }
    public boolean accepted() { return status == Status.ACCEPTED; }
    public long amount() { return amount; }
    public String error() { return error; }
}
