/*
 * Holds one validated, unchangeable runtime ingress event: either a resource amount or an energy
 * quantity, tagged with a positive sequence number. All checks run in the constructor, so any
 * instance that exists already satisfies them. `apply` passes the event to the runtime's
 * `applyIngress`.
 */
package mekanism.cloudworks.common.runtime;

/** Immutable Runtime ingress event retained until applied. */
public final class CloudworksExternalEvent {
    public enum Kind { RECEIVING_RESOURCE, SENDING_RESOURCE, RECEIVING_ENERGY, SENDING_ENERGY }

    private final long sequence;
    private final Kind kind;
    private final int resource;
    private final long amount;
    private final double energy;

    public CloudworksExternalEvent(long sequence, Kind kind, int resource, long amount, double energy) {
        if (sequence <= 0L || kind == null || !Double.isFinite(energy) || energy < 0) {
            throw new IllegalArgumentException("Invalid Runtime ingress event");
        }
        final boolean resourceEvent = kind == Kind.RECEIVING_RESOURCE || kind == Kind.SENDING_RESOURCE;
        // Resource events need `resource` of 0 or more, a positive `amount` and zero energy;
        // energy events need `resource` of -1, `amount` 0 and positive energy. `(1,
        // RECEIVING_ENERGY, -1, 0, 5.0)` passes, while a `resource` of 0 there throws.
        if (resourceEvent ? resource < 0 || amount <= 0L || energy != 0.0D : resource != -1 || amount != 0L || energy <= 0.0D) {
            throw new IllegalArgumentException("Invalid Runtime ingress quantities");
        }
        this.sequence = sequence;
        this.kind = kind;
        this.resource = resource;
        this.amount = amount;
        this.energy = energy;
    }

    public long sequence() { return this.sequence; }
    public Kind kind() { return this.kind; }
    public int resource() { return this.resource; }
    public long amount() { return this.amount; }
    public double energy() { return this.energy; }
    /**
     * Package-private, so code outside this package cannot apply an event directly.
     */
    void apply(CloudworksPlayerRuntime runtime) { runtime.applyIngress(this); }
}
