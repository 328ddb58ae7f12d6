/*
 * Holds the four multipliers a MachineUpgradePolicy produces (time, energy, capacity and secondary
 * chance) plus the configured flag, and rejects any multiplier that is negative, NaN or infinite.
 */
package mekanism.cloudworks.api.module;

public final class MachineUpgradeEffect {

    private final double time;
    private final double energy;
    private final double capacity;
    private final double secondaryChanceMultiplier;
    private final boolean configured;

    /**
     * Sets the secondary chance multiplier to 1, which leaves any value it multiplies unchanged.
     */
    public MachineUpgradeEffect(final double time, final double energy, final double capacity,
                                final boolean configured) {
        this(time, energy, capacity, configured, 1D);
    }

    public MachineUpgradeEffect(final double time, final double energy, final double capacity,
                                final boolean configured, final double secondaryChanceMultiplier) {
        // Because evaluate builds its result through this constructor, a power that overflows to
        // infinity there fails here with IllegalArgumentException.
        if (!Double.isFinite(time) || !Double.isFinite(energy) || !Double.isFinite(capacity)
                || !Double.isFinite(secondaryChanceMultiplier) || time < 0 || energy < 0 || capacity < 0
                || secondaryChanceMultiplier < 0) {
            throw new IllegalArgumentException("Invalid machine upgrade effect");
        }
        this.time = time;
        this.energy = energy;
        this.capacity = capacity;
        this.secondaryChanceMultiplier = secondaryChanceMultiplier;
        this.configured = configured;
    }

    public double time() { return time; }
    public double energy() { return energy; }
    public double capacity() { return capacity; }
    public double secondaryChanceMultiplier() { return secondaryChanceMultiplier; }
    public boolean configured() { return configured; }
}
