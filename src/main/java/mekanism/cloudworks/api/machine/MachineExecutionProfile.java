/*
 * Holds a machine's thread count, energy per tick, energy buffer and run length, together with its
 * upgrade policies. The shorter constructors chain to the full one. They default the capacity to
 * ten ticks of energy, the upgrade policy to MachineUpgradePolicy.MEKANISM and the line policy to
 * null. The copy methods build new profiles through the same validating constructor, and
 * sameDefinition compares every field.
 */
package mekanism.cloudworks.api.machine;

import java.util.Objects;

import mekanism.cloudworks.api.module.MachineUpgradePolicy;

/** Production timing and energy contract. */
public final class MachineExecutionProfile {
    private final int threads, totalTicks;
    private final double energyPerTick, energyCapacity;
    private final MachineUpgradePolicy upgradePolicy;
    private final MachineLineUpgradePolicy lineUpgradePolicy;

    public MachineExecutionProfile(int threads, double energyPerTick, int totalTicks) {
        // For a finite non-negative rate, ten ticks' worth is the larger value, so 20 per tick
        // gives a capacity of 200.
        this(threads, energyPerTick, Math.max(energyPerTick * 10D, energyPerTick), totalTicks);
    }

    public MachineExecutionProfile(int threads, double energyPerTick, double energyCapacity, int totalTicks) {
        this(threads, energyPerTick, energyCapacity, totalTicks, MachineUpgradePolicy.MEKANISM);
    }

    public MachineExecutionProfile(int threads, double energyPerTick, double energyCapacity, int totalTicks,
            MachineUpgradePolicy upgradePolicy) {
        this(threads, energyPerTick, energyCapacity, totalTicks, upgradePolicy, null);
    }

    public MachineExecutionProfile(int threads, double energyPerTick, double energyCapacity, int totalTicks,
            MachineUpgradePolicy upgradePolicy, MachineLineUpgradePolicy lineUpgradePolicy) {
        // Both energy values must be finite and non-negative; zero is accepted.
        if (!Double.isFinite(energyPerTick) || energyPerTick < 0D) {
            throw new IllegalArgumentException("Non-finite energy per tick");
        }
        if (!Double.isFinite(energyCapacity) || energyCapacity < 0D) {
            throw new IllegalArgumentException("Non-finite energy capacity");
        }
        // threads and totalTicks are clamped rather than rejected, so 0 or a negative value
        // becomes 1.
        this.threads = Math.max(1, threads);
        this.energyPerTick = energyPerTick;
        this.energyCapacity = energyCapacity;
        this.totalTicks = Math.max(1, totalTicks);
        this.upgradePolicy = Objects.requireNonNull(upgradePolicy, "upgradePolicy");
        // The line policy may stay null, meaning none is set; a null upgradePolicy throws on the
        // line above.
        this.lineUpgradePolicy = lineUpgradePolicy;
    }

    public int threads() { return threads; }
    public double energyPerTick() { return energyPerTick; }
    public double energyCapacity() { return energyCapacity; }
    public int totalTicks() { return totalTicks; }
    public MachineUpgradePolicy upgradePolicy() { return upgradePolicy; }
    public MachineLineUpgradePolicy lineUpgradePolicy() { return lineUpgradePolicy; }
    public MachineExecutionProfile withUpgradePolicy(MachineUpgradePolicy policy) {
        return new MachineExecutionProfile(threads, energyPerTick, energyCapacity, totalTicks, policy, lineUpgradePolicy);
    }
    public MachineExecutionProfile withLineUpgradePolicy(MachineLineUpgradePolicy policy) {
        return new MachineExecutionProfile(threads, energyPerTick, energyCapacity, totalTicks, upgradePolicy, policy);
    }
    /**
     * Always takes source's upgrade policy, but takes source's line policy only when this profile
     * has none.
     */
    public MachineExecutionProfile inheritUpgradePolicies(MachineExecutionProfile source) {
        return new MachineExecutionProfile(threads, energyPerTick, energyCapacity, totalTicks,
                source.upgradePolicy, lineUpgradePolicy == null ? source.lineUpgradePolicy : lineUpgradePolicy);
    }
    /**
     * Energy values are compared with ==, which is exact because NaN can't be stored. The line
     * policies use Objects.equals, so two nulls count as the same.
     */
    public boolean sameDefinition(MachineExecutionProfile other) {
        return other != null && threads == other.threads && energyPerTick == other.energyPerTick
                && energyCapacity == other.energyCapacity && totalTicks == other.totalTicks
                && upgradePolicy.equals(other.upgradePolicy)
                && Objects.equals(lineUpgradePolicy, other.lineUpgradePolicy);
    }
}
