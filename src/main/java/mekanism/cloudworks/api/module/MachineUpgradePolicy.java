/*
 * Turns counts of installed speed and energy upgrades into a MachineUpgradeEffect, answers how
 * many of each a host may hold, and keeps per-id limits for custom upgrade types. A policy either
 * uses the native formula, whose base and limits come from the caller's nativeSettings array at
 * evaluation time, or uses fixed limits and exponential bases chosen at construction. Instances
 * are immutable: withCapacityPerUpgrade and withCustomType return modified copies. equals and
 * hashCode compare every field, so policies compare by value.
 */
package mekanism.cloudworks.api.module;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import mekanism.common.Upgrade;

import net.minecraft.util.ResourceLocation;

/** Numeric policy for speed/energy upgrade effects and the custom upgrade limits of a host. */
public final class MachineUpgradePolicy {

    /**
     * The four presets differ only in which native upgrades they accept: a limit of -1 defers the
     * count to nativeSettings, and 0 refuses the upgrade.
     */
    public static final MachineUpgradePolicy NONE = mekanism(false, false);
    public static final MachineUpgradePolicy MEKANISM = mekanism(true, true);
    public static final MachineUpgradePolicy MEKANISM_SPEED = mekanism(true, false);
    public static final MachineUpgradePolicy MEKANISM_ENERGY = mekanism(false, true);

    private final boolean nativeFormula;
    /**
     * For native policies this is always false, and evaluate takes the flag from nativeSettings[0]
     * instead; for fixed policies it holds allowSubTick.
     */
    private final boolean configured;
    /**
     * -1 means read the limit from nativeSettings in maxInstalled, 0 means not accepted, and a
     * positive value is a fixed cap.
     */
    private final int speedLimit;
    private final int energyLimit;
    private final double timeBase;
    private final double energyBase;
    private final double capacityBase;
    /**
     * For fixed policies this holds the speedCost argument: how many powers of energyBase each
     * speed upgrade adds to energy use.
     */
    private final double speedEnergyExponent;
    /**
     * Additive capacity per energy upgrade, added on top of the multiplicative
     * {@code capacityBase} in the non-native formula.
     */
    private final double capacityPerUpgrade;
    /**
     * Keyed by custom type id; maxCustom treats any id not present as zero.
     */
    private final Map<ResourceLocation, Integer> customLimits;

    private MachineUpgradePolicy(final boolean nativeFormula, final int speedLimit, final int energyLimit,
                                 final double timeBase, final double energyBase, final double capacityBase,
                                 final double speedEnergyExponent, final double capacityPerUpgrade,
                                 final boolean configured) {
        this(nativeFormula, speedLimit, energyLimit, timeBase, energyBase, capacityBase, speedEnergyExponent,
                capacityPerUpgrade, configured, Collections.emptyMap());
    }

    private MachineUpgradePolicy(final boolean nativeFormula, final int speedLimit, final int energyLimit,
                                 final double timeBase, final double energyBase, final double capacityBase,
                                 final double speedEnergyExponent, final double capacityPerUpgrade,
                                 final boolean configured,
                                 final Map<ResourceLocation, Integer> customLimits) {
        this.nativeFormula = nativeFormula;
        this.speedLimit = speedLimit;
        this.energyLimit = energyLimit;
        this.timeBase = timeBase;
        this.energyBase = energyBase;
        this.capacityBase = capacityBase;
        this.speedEnergyExponent = speedEnergyExponent;
        this.capacityPerUpgrade = capacityPerUpgrade;
        this.configured = configured;
        // Copied into a LinkedHashMap so declaration order survives in customLimits() and later
        // changes to the caller's map have no effect.
        this.customLimits = Collections.unmodifiableMap(new LinkedHashMap<>(customLimits));
    }

    public static MachineUpgradePolicy mekanism(final boolean speed, final boolean energy) {
        // The bases, exponent and increment stored here are never read by the native branches of
        // evaluate, speedAxis or energyAxis, which use nativeSettings[1] and a fixed factor of 2.
        return new MachineUpgradePolicy(true, speed ? -1 : 0, energy ? -1 : 0, 1, 1, 1, 2, 0, false);
    }

    /**
     * A policy with fixed upgrade limits and exponential bases instead of the
     * native Mekanism formula.
     */
    public static MachineUpgradePolicy fixed(
            final int speedLimit, final int energyLimit, final double timeBase,
            final double energyBase, final double capacityBase, final double speedCost,
            final boolean allowSubTick) {
        // Limits must be zero or more here, so a fixed policy never defers to nativeSettings.
        // Bases must be finite and above zero, and speedCost must be finite and non-negative.
        if (speedLimit < 0 || energyLimit < 0 || !positive(timeBase) || !positive(energyBase)
                || !positive(capacityBase) || !Double.isFinite(speedCost) || speedCost < 0) {
            throw new IllegalArgumentException("Invalid machine upgrade policy");
        }
        return new MachineUpgradePolicy(false, speedLimit, energyLimit, timeBase, energyBase, capacityBase,
                speedCost, 0, allowSubTick);
    }

    public MachineUpgradePolicy withCapacityPerUpgrade(final double value) {
        // Only the non-native branches of evaluate and energyAxis read this increment.
        if (!Double.isFinite(value) || value < 0) {
            throw new IllegalArgumentException("Invalid capacity increment");
        }
        return new MachineUpgradePolicy(nativeFormula, speedLimit, energyLimit, timeBase, energyBase,
                capacityBase, speedEnergyExponent, value, configured, customLimits);
    }

    /**
     * Declares a custom upgrade type on this policy; undeclared types have a limit
     * of zero. A negative override keeps the type's registered {@code maxPerMachine}.
     */
    public MachineUpgradePolicy withCustomType(
            final MachineModuleType<?> type, final int limitOverride) {
        Objects.requireNonNull(type, "type");
        if (type.slot() != MachineModuleType.Slot.CUSTOM) {
            throw new IllegalArgumentException("Only custom upgrade types can be declared on a policy");
        }
        // Example: a type registered with maxPerMachine 7 gets 7 for an override of -1 and 2 for
        // an override of 2. Declaring the same id again replaces its limit but keeps its place in
        // the map.
        final int limit = limitOverride < 0 ? type.maxPerMachine() : limitOverride;
        if (limit < 0) {
            throw new IllegalArgumentException("Negative custom upgrade limit");
        }
        final Map<ResourceLocation, Integer> next = new LinkedHashMap<>(customLimits);
        next.put(type.id(), limit);
        return new MachineUpgradePolicy(nativeFormula, speedLimit, energyLimit, timeBase, energyBase,
                capacityBase, speedEnergyExponent, capacityPerUpgrade, configured, next);
    }

    public int maxCustom(final ResourceLocation id) {
        final Integer limit = customLimits.get(Objects.requireNonNull(id, "id"));
        return limit == null ? 0 : limit;
    }

    public Map<ResourceLocation, Integer> customLimits() {
        return customLimits;
    }

    private static boolean positive(final double value) {
        return Double.isFinite(value) && value > 0;
    }

    public boolean accepts(final Upgrade upgrade) {
        // Looks only at the stored limit, so a native policy holding -1 accepts the upgrade here
        // even when nativeSettings would cap it at zero in maxInstalled; upgrades other than speed
        // and energy are refused.
        return upgrade == Upgrade.SPEED ? speedLimit != 0 : upgrade == Upgrade.ENERGY && energyLimit != 0;
    }

    public int maxInstalled(final Upgrade upgrade, final int[] nativeSettings) {
        final int maximum = upgrade == Upgrade.SPEED ? speedLimit : upgrade == Upgrade.ENERGY ? energyLimit : 0;
        // A negative limit reads nativeSettings[2] for speed, or nativeSettings[3] otherwise,
        // clamped at zero: a stored -1 with nativeSettings[2] = 8 gives 8, and with -3 gives 0.
        // Upgrades other than speed and energy get 0, because their maximum is 0.
        return maximum < 0 ? Math.max(0, nativeSettings[upgrade == Upgrade.SPEED ? 2 : 3]) : maximum;
    }

    public MachineUpgradeEffect evaluate(final double speed, final double energy,
                                         final int[] nativeSettings) {
        final boolean acceptsSpeed = maxInstalled(Upgrade.SPEED, nativeSettings) > 0;
        final boolean acceptsEnergy = maxInstalled(Upgrade.ENERGY, nativeSettings) > 0;
        // A host that can hold neither upgrade gets the identity effect, whatever counts were
        // passed in.
        if (!acceptsSpeed && !acceptsEnergy) {
            return new MachineUpgradeEffect(1D, 1D, 1D, false);
        }
        // Counts for an upgrade the host cannot hold are treated as zero, so they add no effect.
        final double effectiveSpeed = acceptsSpeed ? speed : 0D;
        final double effectiveEnergy = acceptsEnergy ? energy : 0D;
        if (nativeFormula) {
            // A non-zero nativeSettings[0] caps the energy reduction at the larger of 1 and the
            // speed count. Example with nativeSettings[1] = 2, speed 3 and energy 5: capped, the
            // exponent is 6 - min(5, 3) = 3, giving time 2^-3 = 0.125, energy 8 and capacity 2^5 =
            // 32. Uncapped, the exponent is 6 - 5 = 1, giving energy 2.
            final boolean nativeConfigured = nativeSettings[0] != 0;
            final double exponent = 2D * effectiveSpeed
                    - (nativeConfigured ? Math.min(effectiveEnergy, Math.max(1D, effectiveSpeed))
                    : effectiveEnergy);
            return new MachineUpgradeEffect(Math.pow(nativeSettings[1], -effectiveSpeed),
                    Math.pow(nativeSettings[1], exponent), Math.pow(nativeSettings[1], effectiveEnergy),
                    nativeConfigured);
        }
        // Here maxInstalled returns the fixed energy limit. Example: capacityBase 1,
        // capacityPerUpgrade 0.5, energy 2 and an energy limit of 4 give a capacity of 1 + 0.5 * 2
        // * 4 = 5.
        double capacity = Math.pow(capacityBase, effectiveEnergy);
        if (capacityPerUpgrade > 0) {
            capacity += capacityPerUpgrade * effectiveEnergy
                    * maxInstalled(Upgrade.ENERGY, nativeSettings);
        }
        // Example: timeBase 2, energyBase 2 and speedCost 2, with speed 1 and energy 1, give time
        // 0.5 and energy 2^(2 - 1) = 2.
        return new MachineUpgradeEffect(Math.pow(timeBase, -effectiveSpeed),
                Math.pow(energyBase, speedEnergyExponent * effectiveSpeed - effectiveEnergy),
                capacity, configured);
    }

    public boolean isNativeFormula() { return nativeFormula; }
    /**
     * True only for fixed policies built with allowSubTick set.
     */
    public boolean isFixedConfigured() { return !nativeFormula && configured; }

    /** The independent speed factor before any energy compromise. */
    public AxisContribution speedAxis(final double speed, final int[] nativeSettings) {
        // Unlike evaluate, this also returns NEUTRAL when the count is zero or less, and its
        // energy factor has no energy-upgrade term.
        if (maxInstalled(Upgrade.SPEED, nativeSettings) <= 0 || speed <= 0) {
            return AxisContribution.NEUTRAL;
        }
        if (nativeFormula) {
            return AxisContribution.of(Math.pow(nativeSettings[1], -speed),
                    Math.pow(nativeSettings[1], 2D * speed), 1D);
        }
        return AxisContribution.of(Math.pow(timeBase, -speed),
                Math.pow(energyBase, speedEnergyExponent * speed), 1D);
    }

    /** The independent energy-reduction factor and capacity factor. */
    public AxisContribution energyAxis(final double energy, final int[] nativeSettings) {
        // The time factor here is 1. Multiplying this energy factor by speedAxis's gives base^(2 *
        // speed - energy) for native policies and energyBase^(speedCost * speed - energy)
        // otherwise, which matches evaluate except where its configured native branch caps the
        // energy reduction.
        if (maxInstalled(Upgrade.ENERGY, nativeSettings) <= 0 || energy <= 0) {
            return AxisContribution.NEUTRAL;
        }
        if (nativeFormula) {
            return AxisContribution.of(1D, Math.pow(nativeSettings[1], -energy),
                    Math.pow(nativeSettings[1], energy));
        }
        double capacity = Math.pow(capacityBase, energy);
        if (capacityPerUpgrade > 0) {
            capacity += capacityPerUpgrade * energy *
                    maxInstalled(Upgrade.ENERGY, nativeSettings);
        }
        return AxisContribution.of(1D, Math.pow(energyBase, -energy), capacity);
    }

    @Override
    public boolean equals(final Object value) {
        if (!(value instanceof MachineUpgradePolicy)) {
            return false;
        }
        final MachineUpgradePolicy other = (MachineUpgradePolicy) value;
        // Doubles are compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0.
        // This agrees with hashCode, which boxes them into Double, whose equals follows the same
        // rule; the customLimits comparison ignores declaration order.
        return nativeFormula == other.nativeFormula && configured == other.configured
                && speedLimit == other.speedLimit && energyLimit == other.energyLimit
                && Double.compare(timeBase, other.timeBase) == 0
                && Double.compare(energyBase, other.energyBase) == 0
                && Double.compare(capacityBase, other.capacityBase) == 0
                && Double.compare(speedEnergyExponent, other.speedEnergyExponent) == 0
                && Double.compare(capacityPerUpgrade, other.capacityPerUpgrade) == 0
                && customLimits.equals(other.customLimits);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nativeFormula, configured, speedLimit, energyLimit, timeBase, energyBase,
            capacityBase, speedEnergyExponent, capacityPerUpgrade, customLimits);
    }
}
