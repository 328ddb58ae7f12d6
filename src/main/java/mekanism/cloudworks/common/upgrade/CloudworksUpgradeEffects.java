/*
 * Turns upgrade counts into the time, energy-per-tick, capacity and secondary chance multipliers
 * that a production line or a single node applies to its base values. context reads the settings
 * array once, checks the line's upgrade budget, and turns the speed and energy upgrade counts into
 * fractions of their capacity. The returned Context then evaluates either a whole-line policy
 * (forPolicy) or one node (forNode). forNode resolves each axis from the node's own axis modules,
 * falling back to the line fractions, and compose merges the two axes into one immutable result.
 * In the settings array, index 0 is the configure flag and index 1 is the exponential base.
 */
package mekanism.cloudworks.common.upgrade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineLineUpgradePolicy;
import mekanism.cloudworks.api.module.AxisContribution;
import mekanism.cloudworks.api.module.MachineModuleHandle;
import mekanism.cloudworks.api.module.MachineModuleSource;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.module.MachineUpgradeEffect;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;
import mekanism.cloudworks.api.module.UpgradeAxis;
import mekanism.cloudworks.api.recipe.RecipeContribution;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.service.CloudworksNativeContracts;
import mekanism.common.Upgrade;
import mekanism.common.config.MekanismConfig;

import net.minecraft.util.ResourceLocation;

/**
 * Immutable time, energy and capacity multipliers resolved from upgrade policies.
 */
public final class CloudworksUpgradeEffects {
    private final double time;
    private final double energy;
    private final double capacity;
    private final double secondaryChanceMultiplier;
    /**
     * When set, ticks may return a negative value for durations shorter than one tick.
     */
    private final boolean configured;

    private CloudworksUpgradeEffects(double time, double energy, double capacity,
            double secondaryChanceMultiplier, boolean configured) {
        this.time = time;
        this.energy = energy;
        this.capacity = capacity;
        this.secondaryChanceMultiplier = secondaryChanceMultiplier;
        this.configured = configured;
    }

    public static CloudworksUpgradeEffects of(ProductionLineData line) {
        // Shortcut that evaluates the Mekanism policy against the line fractions.
        return context(line).forPolicy(MachineUpgradePolicy.MEKANISM);
    }

    public static Context context(ProductionLineData line) {
        int[] settings = settings();
        // Runs before any fraction is computed, so a line over its budget throws before a context
        // is built.
        CloudworksUpgradeLimits.validateBudget(line);
        int speedCapacity = CloudworksUpgradeLimits.lineCapacity(Upgrade.SPEED, line.machines());
        int energyCapacity = CloudworksUpgradeLimits.lineCapacity(Upgrade.ENERGY, line.machines());
        return new Context(fraction(line.speedUpgrades(), speedCapacity), fraction(line.energyUpgrades(), energyCapacity), settings);
    }

    /** Line-level upgrade policy: the profile's declared one, otherwise derived from its node policy. */
    public static MachineLineUpgradePolicy linePolicy(MachineExecutionProfile profile) {
        if (profile == null) return MachineLineUpgradePolicy.NONE;
        MachineLineUpgradePolicy declared = profile.lineUpgradePolicy();
        if (declared != null) return declared;
        MachineUpgradePolicy node = profile.upgradePolicy();
        // With no declared line policy, the line accepts speed or energy exactly when the node
        // policy does.
        return MachineLineUpgradePolicy.of(node.accepts(Upgrade.SPEED), node.accepts(Upgrade.ENERGY), 8, 8);
    }

    static CloudworksUpgradeEffects mekanism(double speedFraction, double energyFraction, int[] settings) {
        boolean configured = settings[0] != 0;
        // With configuring enabled, the energy fraction used in the power exponent is capped at
        // max(1, speed fraction). Otherwise it is used as is.
        double extra = configured ? Math.min(energyFraction, Math.max(1.0, speedFraction)) : energyFraction;
        // Example with base 10, speed 1 and energy 0.5: time 10^-1 = 0.1, power 10^(2 - 0.5) ≈
        // 31.6, capacity 10^0.5 ≈ 3.16.
        double energyPower = 2.0 * speedFraction - extra;
        return new CloudworksUpgradeEffects(Math.pow(settings[1], -speedFraction), Math.pow(settings[1], energyPower),
                Math.pow(settings[1], energyFraction), 1.0, configured);
    }

    public static CloudworksUpgradeEffects fixed(double time, double energy, double capacity, boolean configured) {
        return fixed(time, energy, capacity, configured, 1.0);
    }

    public static CloudworksUpgradeEffects fixed(double time, double energy, double capacity,
            boolean configured, double secondaryChanceMultiplier) {
        // NaN and negative values are rejected. Infinite time, energy or capacity are allowed and
        // get capped to Double.MAX_VALUE below, but the secondary chance multiplier must be
        // finite.
        if (Double.isNaN(time) || Double.isNaN(energy) || Double.isNaN(capacity)
                || !Double.isFinite(secondaryChanceMultiplier) || time < 0.0 || energy < 0.0 || capacity < 0.0
                || secondaryChanceMultiplier < 0.0) throw new IllegalArgumentException("Invalid frozen upgrade effect");
        return new CloudworksUpgradeEffects(Math.min(Double.MAX_VALUE, time), Math.min(Double.MAX_VALUE, energy),
                Math.min(Double.MAX_VALUE, capacity), Math.min(Double.MAX_VALUE, secondaryChanceMultiplier),
                configured);
    }

    /** Reusable scan context: the live configuration is read once and shared by every policy evaluation. */
    public static final class Context {
        /**
         * Line speed upgrade fraction, between 0 and 1 when built by context.
         */
        private final double speed;
        private final double energy;
        /**
         * The same array returned by settings(), passed in without copying; index 1 is the base m
         * used in the exponential formulas.
         */
        private final int[] settings;

        private Context(double speed, double energy, int[] settings) {
            this.speed = speed;
            this.energy = energy;
            this.settings = settings;
        }

        public CloudworksUpgradeEffects forPolicy(MachineUpgradePolicy policy) {
            // Routed through convert, so policy results get the same validation as fixed.
            return convert(policy.evaluate(speed, energy, settings));
        }

        /**
         * Axis modules installed on the node take over their axis completely. Otherwise the line's
         * speed and energy upgrade fractions apply where the line policy accepts them.
         */
        public CloudworksUpgradeEffects forNode(MachineNodeData node) {
            MachineExecutionProfile profile = node.capabilities().profile();
            MachineUpgradePolicy nodePolicy = profile == null ? MachineUpgradePolicy.NONE : profile.upgradePolicy();
            MachineLineUpgradePolicy linePolicy = linePolicy(profile);
            // Speed and energy are resolved independently, each from node modules or else from the
            // line fraction.
            AxisResolution speedAxis = resolveAxis(node, nodePolicy, linePolicy, true);
            AxisResolution energyAxis = resolveAxis(node, nodePolicy, linePolicy, false);
            return compose(speedAxis, energyAxis, nodePolicy, settings);
        }

        private AxisResolution resolveAxis(MachineNodeData node, MachineUpgradePolicy nodePolicy,
                MachineLineUpgradePolicy linePolicy, boolean speedAxis) {
            AxisResolution local = resolveNodeAxis(node, nodePolicy, speedAxis ? UpgradeAxis.SPEED : UpgradeAxis.ENERGY);
            if (local != null) return local;
            boolean accepts = speedAxis ? linePolicy.acceptsSpeed() : linePolicy.acceptsEnergy();
            double line = speedAxis ? speed : energy;
            // A rejected axis or a zero line fraction gives a neutral contribution but stays
            // exponential, so compose can still apply the formula using the other axis.
            if (!accepts || line <= 0.0) return new AxisResolution(0.0, AxisContribution.NEUTRAL, true, false);
            double m = settings[1];
            // Multiplying the two contributions gives time m^-s, power m^(2s - e) and capacity
            // m^e. Example: m = 10, s = 0.5, e = 0.25 gives power 10^0.75 ≈ 5.62.
            AxisContribution contribution = speedAxis
                    ? AxisContribution.of(Math.pow(m, -line), Math.pow(m, 2.0 * line), 1.0)
                    : AxisContribution.of(1.0, Math.pow(m, -line), Math.pow(m, line));
            return new AxisResolution(line, contribution, true, false);
        }

        private AxisResolution resolveNodeAxis(MachineNodeData node, MachineUpgradePolicy policy, UpgradeAxis axis) {
            Map<ResourceLocation, Long> entries = new LinkedHashMap<>();
            // Copies the node's counts into one map, which every handle below receives.
            for (ResourceLocation id : node.customUpgrades().ids()) entries.put(id, node.customUpgrades().count(id));
            List<ResourceLocation> ids = new ArrayList<>(entries.keySet());
            // Sorting by string id makes the processing order, and so which conflict is reported
            // first, independent of how the node stores its ids.
            ids.sort(Comparator.comparing(ResourceLocation::toString));
            Set<String> groups = new HashSet<>();
            AxisResolution selected = null;
            for (ResourceLocation id : ids) {
                MachineModuleType type = CloudworksMachineModuleRegistry.type(id);
                if (type == null || !type.takesOver(axis)) continue;
                // The handle takes an int, so larger counts are capped at Integer.MAX_VALUE. The
                // effective count still receives the full long.
                int count = (int)Math.min(Integer.MAX_VALUE, entries.get(id));
                int effective = CloudworksUpgradeLimits.effectiveModuleCount(type, policy, node.machine(),
                        node.recipeType(), node.machineCount(), entries.get(id), settings);
                if (effective <= 0) continue;
                RecipeContribution definition = CloudworksNodeMechanisms.definition(
                        CloudworksRegistries.identityKey(node.machine()), node.recipeType(), id);
                // Two contributing modules that name the same non-empty exclusive group for this
                // machine and recipe type throw. Modules without a definition are not checked.
                if (definition != null && !definition.exclusiveGroup().isEmpty() && !groups.add(definition.exclusiveGroup()))
                    throw new IllegalArgumentException("cloudworks.error.node_mechanism_conflict");
                MachineModuleHandle handle = new MachineModuleHandle<>(type, count, effective,
                        MachineModuleSource.UPGRADE, node.nodeId(), node.nodeId(), node.machine(), node.machineCount(),
                        "", entries, new CloudworksGenerationContext(0, 1, 0, false));
                AxisContribution contribution = type.module().onUpgradeAxis(handle, axis);
                // A null from the module's callback means this axis is computed from a policy
                // curve instead.
                boolean fromPolicy = contribution == null;
                MachineUpgradePolicy curve = policy;
                if (fromPolicy && (MachineModuleType.MEK_SPEED_MODULE_ID.equals(id)
                        || MachineModuleType.MEK_ENERGY_MODULE_ID.equals(id)) && !policy.isNativeFormula()) {
                    // Built-in Mekanism speed/energy modules fall back to the native Mekanism curve.
                    curve = MachineUpgradePolicy.MEKANISM;
                }
                // Share of the axis module limit in use; for example, 4 effective modules against
                // a limit of 8 gives 0.5.
                double fraction = (double)effective / CloudworksUpgradeLimits.axisModuleLimit(type, policy, settings);
                if (fromPolicy) {
                    Upgrade nativeAxis = axis == UpgradeAxis.SPEED ? Upgrade.SPEED : Upgrade.ENERGY;
                    if (!curve.accepts(nativeAxis)) throw new IllegalArgumentException(
                            "Axis module has no declared numerical curve: " + id);
                    contribution = axis == UpgradeAxis.SPEED ? curve.speedAxis(fraction, settings)
                            : curve.energyAxis(fraction, settings);
                }
                // exponential is set only for policy curves that use the native formula, which
                // lets compose recompute power from the fractions. Contributions supplied by a
                // module are kept as given.
                AxisResolution value = new AxisResolution(fraction, contribution, fromPolicy && curve.isNativeFormula(), fromPolicy);
                // Several module-supplied contributions multiply into one non-exponential result.
                // Any overlap that involves a policy-sourced resolution throws instead.
                if (selected == null) selected = value;
                else if (!selected.policySourced && !value.policySourced) selected = new AxisResolution(0.0,
                        AxisContribution.of(selected.contribution.time * contribution.time,
                                selected.contribution.power * contribution.power,
                                selected.contribution.capacity * contribution.capacity), false, false);
                else throw new IllegalArgumentException("Multiple modules claim the same machine upgrade curve: " + axis);
            }
            // Null means no module takes over this axis, so the caller falls back to the line
            // fraction.
            return selected;
        }

        private static CloudworksUpgradeEffects compose(AxisResolution speedAxis, AxisResolution energyAxis,
                MachineUpgradePolicy nodePolicy, int[] settings) {
            // The energy cap applies only when configuring is enabled, both axes are exponential,
            // and at least one fraction is non-zero.
            boolean clamp = settings[0] != 0 && speedAxis.exponential && energyAxis.exponential
                    && (speedAxis.value > 0.0 || energyAxis.value > 0.0);
            // For native-formula policies, configured follows the global flag and needs at least
            // one accepted axis. Other policies report it themselves through isFixedConfigured.
            boolean configured = nodePolicy.isNativeFormula()
                    ? settings[0] != 0 && (nodePolicy.accepts(Upgrade.SPEED) || nodePolicy.accepts(Upgrade.ENERGY))
                    : nodePolicy.isFixedConfigured();
            double time = Math.min(Double.MAX_VALUE, speedAxis.contribution.time * energyAxis.contribution.time);
            double capacity = Math.min(Double.MAX_VALUE, speedAxis.contribution.capacity * energyAxis.contribution.capacity);
            double power;
            // When both axes are exponential, power is recomputed from the fractions rather than
            // multiplied, so the clamp can take effect.
            if (speedAxis.exponential && energyAxis.exponential) {
                double energyAmount = clamp ? Math.min(energyAxis.value, Math.max(1.0, speedAxis.value)) : energyAxis.value;
                power = Math.pow(settings[1], 2.0 * speedAxis.value - energyAmount);
            } else if (speedAxis.policySourced && energyAxis.policySourced && !nodePolicy.isNativeFormula()) {
                power = nodePolicy.evaluate(speedAxis.value, energyAxis.value, settings).energy();
            } else {
                // Mixed sources fall back to multiplying the two power contributions, capped at
                // Double.MAX_VALUE.
                power = Math.min(Double.MAX_VALUE, speedAxis.contribution.power * energyAxis.contribution.power);
            }
            return new CloudworksUpgradeEffects(time, power, capacity, 1.0, configured);
        }

        private static CloudworksUpgradeEffects convert(MachineUpgradeEffect effect) {
            return fixed(effect.time(), effect.energy(), effect.capacity(), effect.configured(),
                    effect.secondaryChanceMultiplier());
        }
    }

    private static final class AxisResolution {
        /**
         * Fraction used in the exponent. It is 0 for neutral axes and for combined module results.
         */
        final double value;
        final AxisContribution contribution;
        /**
         * True when power can be recomputed from value using the base in settings[1].
         */
        final boolean exponential;
        /**
         * True when the contribution came from a policy curve rather than from the module itself.
         */
        final boolean policySourced;

        AxisResolution(double value, AxisContribution contribution, boolean exponential, boolean policySourced) {
            this.value = value;
            this.contribution = contribution;
            this.exponential = exponential;
            this.policySourced = policySourced;
        }
    }

    public static int[] settings() {
        // Worker processes take these values from the native contracts instead of reading the live
        // Mekanism config.
        if (CloudworksNativeContracts.isWorker()) return CloudworksNativeContracts.upgradeSettings();
        try {
            return new int[]{
                    MekanismConfig.current().mekce.EnableUpgradeConfigure.val() ? 1 : 0,
                    MekanismConfig.current().general.maxUpgradeMultiplier.val(),
                    Upgrade.SPEED.getMaxInstalled(),
                    Upgrade.ENERGY.getMaxInstalled()
            };
        } catch (Throwable unavailable) {
            // Any Throwable while reading the config yields these fallback values, in the same
            // index order as above.
            return new int[]{0, 10, 8, 8};
        }
    }

    private static double fraction(int installed, int maximum) {
        // Installed counts above the maximum are clamped: 10 of 8 gives 1.0, and 3 of 8 gives
        // 0.375. The division is done in float. A non-positive maximum gives 0.
        return maximum <= 0 ? 0.0 : (float)Math.min(installed, maximum) / (float)maximum;
    }

    public int ticks(int baseTicks) { return ticks(baseTicks, time, configured); }
    public static int ticks(int baseTicks, double time, boolean configured) {
        // Base ticks below 1 are treated as 1.
        double ticks = Math.max(1, baseTicks) * time;
        // When configured and the duration falls below one tick, the result is negative with
        // magnitude 1 / ticks. For example, base 20 at time 0.01 gives 0.2 ticks and returns -5. A
        // time of 0 gives infinity, capped to -Integer.MAX_VALUE. Unconfigured results truncate,
        // so 0.2 becomes 0.
        return configured && ticks < 1.0 ? -(int)Math.min(Integer.MAX_VALUE, 1.0 / ticks) : (int)ticks;
    }
    public double timeMultiplier() { return time; }
    public boolean configured() { return configured; }
    /**
     * Capped so that very large multipliers stop at Double.MAX_VALUE instead of reaching infinity.
     */
    public double energyPerTick(double baseEnergy) { return Math.min(Double.MAX_VALUE, baseEnergy * energy); }
    public double capacity(double baseCapacity) { return Math.min(Double.MAX_VALUE, baseCapacity * capacity); }
    public double secondaryChanceMultiplier() { return secondaryChanceMultiplier; }
}
