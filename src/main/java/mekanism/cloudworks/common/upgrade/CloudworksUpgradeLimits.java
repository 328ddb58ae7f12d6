/*
 * Works out how many Mekanism upgrades and custom modules a production line, a single machine node
 * or an unsaved line draft may hold, and checks or trims custom assignments against those limits.
 * Most capacities take a per-machine maximum from the node's execution profile policy and multiply
 * it by the machine count. When a node has no profile, saved-line paths may fall back to a native
 * policy, while draft paths use MachineUpgradePolicy.NONE. Integer capacities saturate at
 * Integer.MAX_VALUE, whereas custom pool totals use addExact and throw on overflow. moduleLimit is
 * the shared rule behind every custom-module limit.
 */
package mekanism.cloudworks.common.upgrade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.stream.LongStream;

import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineLineUpgradePolicy;
import mekanism.cloudworks.api.module.MachineModuleSource;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;
import mekanism.cloudworks.api.module.UpgradeAxis;
import mekanism.cloudworks.api.recipe.RecipeContribution;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.service.CloudworksNativeContracts;
import mekanism.common.Upgrade;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public final class CloudworksUpgradeLimits {
    private CloudworksUpgradeLimits() {
    }

    /**
     * Returns the cloud stock adjusted by the difference between what backs the line and what is
     * assigned to it. For example, cloud 10, backing 3 and assigned 5 gives 10 - 2 = 8, floored at
     * 0. Cloud 10, backing 5 and assigned 3 gives 10 + 2 = 12, saturating at Long.MAX_VALUE
     * instead of wrapping.
     */
    public static long availableCustom(long cloud, long backing, long assigned) {
        if (assigned > backing)
            return Math.max(0, cloud - (assigned - backing));
        long refund = backing - assigned;
        return cloud > Long.MAX_VALUE - refund ? Long.MAX_VALUE : cloud + refund;
    }

    public static int capacity(Upgrade upgrade, List<MachineNodeData> machines) {
        return capacity(upgrade, machines, CloudworksUpgradeEffects.settings());
    }

    /**
     * Only SPEED and ENERGY have line-level capacity. Each node adds its line policy's units per
     * machine times its count, clamped to 0..Integer.MAX_VALUE, and the running total is clamped
     * after every node.
     */
    public static int lineCapacity(Upgrade upgrade, List<MachineNodeData> machines) {
        if (upgrade != Upgrade.SPEED && upgrade != Upgrade.ENERGY)
            return 0;
        boolean speed = upgrade == Upgrade.SPEED;
        long total = 0;
        for (MachineNodeData node : machines) {
            MachineLineUpgradePolicy policy = CloudworksUpgradeEffects.linePolicy(
                    node.capabilities().profile());
            long units = speed ? policy.speedUnitsPerMachine() : policy.energyUnitsPerMachine();
            long count = Math.min(Integer.MAX_VALUE, Math.max(0, node.machineCount()));
            total = Math.min(Integer.MAX_VALUE, total + units * count);
        }
        return (int) total;
    }

    /**
     * A node without a profile gets nativePolicy(upgrade), which allows only the upgrade being
     * asked about.
     */
    static int capacity(Upgrade upgrade, List<MachineNodeData> machines, int[] nativeSettings) {
        return capacity(upgrade, machines, node -> {
            MachineExecutionProfile profile = node.capabilities().profile();
            return profile == null ? nativePolicy(upgrade) : profile.upgradePolicy();
        }, MachineNodeData::machineCount, nativeSettings);
    }

    public static int nodeCapacity(Upgrade upgrade, MachineNodeData node, int[] settings) {
        MachineExecutionProfile profile = node.capabilities().profile();
        return nodeCapacity(upgrade, profile == null ? nativePolicy(upgrade) : profile.upgradePolicy(),
                node.machineCount(), settings);
    }

    /**
     * Unlike the saved-node overload, a draft machine whose type has no registered profile gets
     * the NONE policy rather than the native fallback.
     */
    public static int nodeCapacity(Upgrade upgrade, CloudworksLineDraft.Machine node) {
        MachineExecutionProfile profile = CloudworksRegistries.profile(node.type);
        return nodeCapacity(upgrade,
                profile == null ? MachineUpgradePolicy.NONE : profile.upgradePolicy(),
                node.count, CloudworksUpgradeEffects.settings());
    }

    public static long draftCustomCapacity(CloudworksLineDraft.Machine node, ResourceLocation type) {
        MachineExecutionProfile profile = CloudworksRegistries.profile(node.type);
        MachineUpgradePolicy policy = profile == null ? MachineUpgradePolicy.NONE : profile.upgradePolicy();
        int maximum = moduleLimit(policy, type, CloudworksUpgradeEffects.settings());
        return customCapacity(type, maximum, node.count);
    }

    /**
     * PER_NODE installations need one set per node, so units is 1; otherwise each machine needs
     * its own set. For example, a maximum of 4 with 3 machines gives 12 per machine, or 4 per
     * node. Capping units at Long.MAX_VALUE / maximum keeps the multiplication from overflowing.
     */
    private static long customCapacity(ResourceLocation id, int maximum, long machines) {
        if (maximum <= 0 || machines <= 0)
            return 0;
        RecipeContribution definition = CloudworksNodeMechanisms.definition(id);
        long units = definition != null
                && definition.installation() == RecipeContribution.Installation.PER_NODE ? 1 : machines;
        return Math.min(Long.MAX_VALUE / maximum, units) * maximum;
    }

    /**
     * The count is clamped to 0..Integer.MAX_VALUE and maxInstalled returns an int, so the product
     * fits in a long before it is clamped back to int.
     */
    public static int nodeCapacity(Upgrade upgrade, MachineUpgradePolicy policy, long count, int[] settings) {
        return (int) Math.min(Integer.MAX_VALUE,
                Math.min(Integer.MAX_VALUE, Math.max(0, count)) * policy.maxInstalled(upgrade, settings));
    }

    /**
     * Returns the share of the limit filled by the first installed module type, in ids() order,
     * that takes over this axis. Installed counts are split evenly per machine by integer
     * division. For example, 10 installed on 4 machines with a limit of 4 gives 2 / 4 = 0.5. The
     * result is capped at 1, and 0 means no module applies.
     */
    public static double axisModuleFraction(
            MachineNodeData node, MachineUpgradePolicy policy, UpgradeAxis axis, int[] settings
    ) {
        long count = node.machineCount();
        if (count <= 0)
            return 0;
        for (ResourceLocation id : node.customUpgrades().ids()) {
            long installed = node.customUpgrades().count(id);
            if (installed <= 0)
                continue;
            MachineModuleType<?> type = CloudworksMachineModuleRegistry.type(id);
            if (type == null || !type.takesOver(axis))
                continue;
            int limit = axisModuleLimit(type, policy, settings);
            if (limit <= 0)
                continue;
            long effective = installed / count;
            if (effective <= 0)
                continue;
            return Math.min(1, effective / (double) limit);
        }
        return 0;
    }

    public static int axisModuleLimit(
            MachineModuleType<?> type, MachineUpgradePolicy policy, int[] settings
    ) {
        return moduleLimit(policy, type.id(), settings);
    }

    /**
     * Gives 0 when the module type cannot be supplied as an upgrade, when the policy allows none,
     * or when the recipe contribution reports itself inactive for these counts. Otherwise the
     * count is the per-unit share capped at the limit. For example, 7 installed on 3 machines
     * installed per machine gives 2.
     */
    public static int effectiveModuleCount(
            MachineModuleType<?> type, MachineUpgradePolicy policy, ItemStack machine, String mode,
            long machines, long installed, int[] settings
    ) {
        if (machines <= 0 || installed <= 0 || !type.acceptsSource(MachineModuleSource.UPGRADE))
            return 0;
        int limit = moduleLimit(policy, type.id(), settings);
        if (limit <= 0)
            return 0;
        RecipeContribution definition = CloudworksNodeMechanisms.definition(
                CloudworksRegistries.identityKey(machine), mode, type.id());
        if (definition != null && !definition.active(installed, machines))
            return 0;
        long units = definition != null
                && definition.installation() == RecipeContribution.Installation.PER_NODE ? 1 : machines;
        return (int) Math.min(limit, installed / units);
    }

    /**
     * An explicit custom limit on the policy always wins. Without one, only native-formula
     * policies allow anything, and then only the Mekanism speed and energy modules, which borrow
     * the native upgrade maximums.
     */
    public static int moduleLimit(
            MachineUpgradePolicy policy, ResourceLocation id, int[] settings
    ) {
        if (policy.customLimits().containsKey(id))
            return policy.maxCustom(id);
        if (!policy.isNativeFormula())
            return 0;
        if (MachineModuleType.MEK_SPEED_MODULE_ID.equals(id))
            return policy.maxInstalled(Upgrade.SPEED, settings);
        if (MachineModuleType.MEK_ENERGY_MODULE_ID.equals(id))
            return policy.maxInstalled(Upgrade.ENERGY, settings);
        return 0;
    }

    /**
     * Sums the per-node custom capacity for one module type across the line. Nodes whose policy
     * allows none are skipped, and an overflowing total throws ArithmeticException rather than
     * saturating.
     */
    public static long customPoolCapacity(ProductionLineData line, ResourceLocation type) {
        long total = 0;
        for (MachineNodeData node : line.machines()) {
            MachineExecutionProfile profile = node.capabilities().profile();
            MachineUpgradePolicy policy = profile == null ? MachineUpgradePolicy.NONE : profile.upgradePolicy();
            int maximum = moduleLimit(policy, type, CloudworksUpgradeEffects.settings());
            if (maximum <= 0)
                continue;
            total = Math.addExact(total, customCapacity(type, maximum, node.machineCount()));
        }
        return total;
    }

    /**
     * Totals the custom modules of one type assigned across every node, throwing on long overflow.
     */
    public static long assignedCustom(ProductionLineData line, ResourceLocation type) {
        long count = 0;
        for (MachineNodeData node : line.machines())
            count = Math.addExact(count, node.customUpgrades().count(type));
        return count;
    }

    /**
     * The LinkedHashMap keeps ids in first-seen order, and merging with addExact throws if a total
     * overflows.
     */
    public static Map<ResourceLocation, Long> customAssignments(Iterable<MachineNodeData> nodes) {
        Map<ResourceLocation, Long> counts = new LinkedHashMap<>();
        for (MachineNodeData node : nodes) {
            for (ResourceLocation id : node.customUpgrades().ids())
                counts.merge(id, node.customUpgrades().count(id), Math::addExact);
        }
        return counts;
    }

    /**
     * Draft assignments are keyed by strings, so each key is turned into a ResourceLocation before
     * the totals are merged.
     */
    public static Map<ResourceLocation, Long> draftCustomAssignments(Iterable<CloudworksLineDraft.Machine> nodes) {
        Map<ResourceLocation, Long> counts = new LinkedHashMap<>();
        for (CloudworksLineDraft.Machine node : nodes) {
            for (Map.Entry<String, Long> entry : node.assignedCustom.entrySet())
                counts.merge(new ResourceLocation(entry.getKey()), entry.getValue(), Math::addExact);
        }
        return counts;
    }

    /**
     * Each node's own installation counts are checked first. After that, line-wide totals per id
     * are compared with the line's custom pool, and the first id assigned beyond its pool count
     * raises IllegalArgumentException.
     */
    public static void validateBudget(ProductionLineData line) {
        Map<ResourceLocation, Long> assignedCustom = new LinkedHashMap<>();
        for (MachineNodeData node : line.machines()) {
            Map<ResourceLocation, Long> counts = new LinkedHashMap<>();
            for (ResourceLocation id : node.customUpgrades().ids()) {
                counts.put(id, node.customUpgrades().count(id));
                assignedCustom.merge(id, node.customUpgrades().count(id), Math::addExact);
            }
            CloudworksModuleInstallations.validate(node.machineCount(), counts);
        }
        for (Map.Entry<ResourceLocation, Long> entry : assignedCustom.entrySet()) {
            if (entry.getValue() > line.customUpgradePool().count(entry.getKey()))
                throw new IllegalArgumentException("Unbacked custom upgrade assignment: " + entry.getKey());
        }
    }

    /**
     * Only per-node installation rules are checked here; unlike validateBudget, there is no check
     * against a pool.
     */
    public static void validateDraft(CloudworksLineDraft draft) {
        for (CloudworksLineDraft.Machine node : draft.machines) {
            Map<ResourceLocation, Long> counts = new LinkedHashMap<>();
            node.assignedCustom.forEach((id, count) -> counts.put(new ResourceLocation(id), count));
            CloudworksModuleInstallations.validate(node.count, counts);
        }
    }

    /**
     * Iterating over a copy of the key set lets entries be rewritten or removed inside the loop.
     * Each assignment is lowered to the draft node's custom capacity, and any exception, such as
     * one from building the id or looking up its capacity, drops the entry entirely.
     */
    public static void normalizeDraft(CloudworksLineDraft draft) {
        for (CloudworksLineDraft.Machine node : draft.machines) {
            for (String id : new ArrayList<>(node.assignedCustom.keySet())) {
                try {
                    node.assignedCustom(id, Math.min(
                            node.assignedCustom(id), draftCustomCapacity(node, new ResourceLocation(id))));
                } catch (Exception invalidId) {
                    node.assignedCustom.remove(id);
                }
            }
        }
    }

    /**
     * Mirrors lineCapacity for draft machines, looking up the line policy from the draft's type
     * id.
     */
    public static int draftCapacity(Upgrade upgrade, List<CloudworksLineDraft.Machine> machines) {
        if (upgrade != Upgrade.SPEED && upgrade != Upgrade.ENERGY)
            return 0;
        boolean speed = upgrade == Upgrade.SPEED;
        long total = 0;
        for (CloudworksLineDraft.Machine machine : machines) {
            MachineLineUpgradePolicy policy = CloudworksUpgradeEffects.linePolicy(CloudworksRegistries.profile(machine.type));
            long units = speed ? policy.speedUnitsPerMachine() : policy.energyUnitsPerMachine();
            long count = Math.min(Integer.MAX_VALUE, Math.max(0, machine.count));
            total = Math.min(Integer.MAX_VALUE, total + units * count);
        }
        return (int) total;
    }

    /**
     * Shared summing loop. count is at most Integer.MAX_VALUE and maximum is an int, so count *
     * maximum cannot overflow a long before it is clamped.
     */
    private static <T> int capacity(
            Upgrade upgrade, Iterable<T> machines, Function<T, MachineUpgradePolicy> policy,
            ToLongFunction<T> counts, int[] nativeSettings
    ) {
        long total = 0;
        for (T machine : machines) {
            long count = Math.min(Integer.MAX_VALUE, Math.max(0, counts.applyAsLong(machine)));
            int maximum = policy.apply(machine).maxInstalled(upgrade, nativeSettings);
            total = Math.min(Integer.MAX_VALUE, total + Math.min(Integer.MAX_VALUE, count * maximum));
        }
        return (int) total;
    }

    /**
     * Machine counts are each clamped to 0..Integer.MAX_VALUE and summed with saturation. In a
     * worker, the per-machine maximum comes from the contract settings array, using index 2 for
     * SPEED, index 3 for ENERGY and 1 for any other upgrade.
     */
    public static int capacity(Upgrade upgrade, LongStream machineCounts) {
        long machines = machineCounts.reduce(0L,
                (total, count) -> Math.min(Integer.MAX_VALUE, total + Math.min(Integer.MAX_VALUE, Math.max(0, count))));
        if (CloudworksNativeContracts.isWorker()) {
            int[] settings = CloudworksNativeContracts.upgradeSettings();
            int maximum = upgrade == Upgrade.SPEED ? settings[2]
                    : upgrade == Upgrade.ENERGY ? settings[3] : 1;
            return (int) Math.min(Integer.MAX_VALUE, machines * maximum);
        }
        int maximum;
        try {
            maximum = upgrade.getMaxInstalled();
        } catch (Throwable unavailable) {
            // If the upgrade's own maximum cannot be read, the fallback is 8 for speed and energy
            // and 1 for anything else.
            maximum = upgrade == Upgrade.SPEED || upgrade == Upgrade.ENERGY ? 8 : 1;
        }
        return (int) Math.min(Integer.MAX_VALUE, machines * maximum);
    }

    /**
     * Builds a fixed policy that allows only the given upgrade, either speed or energy, and allows
     * 0 of the other.
     */
    private static MachineUpgradePolicy nativePolicy(Upgrade upgrade) {
        int maximum;
        try {
            maximum = upgrade.getMaxInstalled();
        } catch (Throwable unavailable) {
            // Unlike the fallback in capacity(Upgrade, LongStream), other upgrades fall back to 0
            // here. That value is never used, because only SPEED or ENERGY reaches the policy.
            maximum = upgrade == Upgrade.SPEED || upgrade == Upgrade.ENERGY ? 8 : 0;
        }
        return MachineUpgradePolicy.fixed(upgrade == Upgrade.SPEED ? maximum : 0,
                upgrade == Upgrade.ENERGY ? maximum : 0, 1.0, 1.0, 1.0, 0.0, false);
    }
}
