/*
 * Immutable record of a machine's thread count, energy per tick, energy capacity and run length,
 * validated once at construction; sameDefinition compares all four values.
 */
package mekanism.cloudworks.common.registry;

public final class MachineExecutionProfile {
    private final int threads;
    private final double energyPerTick;
    private final double energyCapacity;
    private final int totalTicks;
    /**
     * Capacity defaults to ten ticks' worth of energy, e.g. 5.0 per tick gives 50.0.
     */
    public MachineExecutionProfile(int threads, double energyPerTick, int totalTicks) { this(threads, energyPerTick, Math.max(energyPerTick * 10.0D, energyPerTick), totalTicks); }
    /**
     * NaN, infinite or negative energy values throw, while threads and ticks below 1 are clamped
     * to 1, so 0 or -3 become 1.
     */
    public MachineExecutionProfile(int threads, double energyPerTick, double energyCapacity, int totalTicks) { if (!Double.isFinite(energyPerTick) || energyPerTick < 0.0D) throw new IllegalArgumentException("Non-finite energy per tick"); if (!Double.isFinite(energyCapacity) || energyCapacity < 0.0D) throw new IllegalArgumentException("Non-finite energy capacity"); this.threads = Math.max(1, threads); this.energyPerTick = energyPerTick; this.energyCapacity = energyCapacity; this.totalTicks = Math.max(1, totalTicks); }
    public int threads() { return threads; }
    public double energyPerTick() { return energyPerTick; }
    public double energyCapacity() { return energyCapacity; }
    public int totalTicks() { return totalTicks; }
    /**
     * Doubles compare with exact ==, and null yields false.
     */
    boolean sameDefinition(MachineExecutionProfile other) { return other != null && threads == other.threads && energyPerTick == other.energyPerTick && energyCapacity == other.energyCapacity && totalTicks == other.totalTicks; }
}
