/*
 * Decides which channel nodes on a production line act as environment sources, which machine nodes
 * their footprints cover, and what environmental effects and heat a covered machine receives. Each
 * query has two forms: one over saved line data (ProductionLineData, MachineNodeData) and one over
 * the editable draft (CloudworksLineDraft), using the same footprint rules. A source type resolves
 * to a module through environmentModule. Coverage compares a source rectangle with a machine
 * rectangle built from its position, WIDTH and slot-based height. generation and heat combine that
 * coverage with custom modules installed per machine. freeze sets the shared nether heat value
 * that heat falls back on.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mekanism.cloudworks.api.CloudworksAreaGeometry;
import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.cloudworks.api.environment.EnvironmentAxisRegistry;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineModuleSource;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.module.ModuleArea;
import mekanism.cloudworks.common.card.CloudworksCardEffects;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.integration.CloudworksGeneratorsIntegration;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.recipe.CloudworksFusionNodeContracts;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetype;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;
import mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry;
import mekanism.common.config.GeneratorsConfig;
import mekanism.common.config.MekanismConfig;

import net.minecraft.util.ResourceLocation;

/** Environment sources, their coverage of machine nodes and the resulting environmental effects. */
public final class CloudworksNodeEnvironment {
    public static final int SOURCE_SIZE = 780;
    /**
     * Passed as the size argument to CloudworksAreaGeometry.square for every default source
     * footprint that bounds builds.
     */
    public static final int NETHER_SIZE = 780;

    /**
     * Centres the square on the middle of the node rather than its corner: for cx=0, cz=0,
     * height=40 the centre is (WIDTH/2, 20).
     */
    public static CloudworksAreaGeometry.Rect bounds(final int cx, final int cz, final int height) {
        return CloudworksAreaGeometry.square(cx + CloudworksDraftGeometry.WIDTH / 2.0D, cz + height / 2.0D, NETHER_SIZE);
    }

    /**
     * Fallback heat per covered node, used by heat when the plan has no positive
     * netherEnvironmentHeat. It is volatile so a value written by freeze is seen by other threads.
     */
    private static volatile double netherHeat = 10.0D;

    private CloudworksNodeEnvironment() {
    }

    /**
     * Reads the cloud-wide card effect level for the nether effect.
     */
    public static long quota(final CloudworksData cloud) {
        return cloud.cloudEffects().level(CloudworksCardEffects.NETHER.id());
    }

    /**
     * Environment axes take priority. Otherwise the type counts only if it resolves to an
     * environment module, and its level is read under the type string as a ResourceLocation;
     * anything else gives 0.
     */
    public static long quota(final CloudworksData cloud, final String type) {
        final EnvironmentAxis axis = EnvironmentAxisRegistry.byIdString(type);
        if (axis != null) {
            return cloud.cloudEffects().level(axis.effectId());
        }
        return environmentModule(type) == null ? 0L : cloud.cloudEffects().level(new ResourceLocation(type));
    }

    /**
     * With no generators config the default 10 is used. A NaN, infinite or negative config value
     * throws and leaves the previous heat in place.
     */
    public static void freeze() {
        final GeneratorsConfig config = MekanismConfig.current().generators;
        final double heat = config == null ? 10.0D : config.heatGenerationNether.val();
        if (!Double.isFinite(heat) || heat < 0.0D) {
            throw new IllegalArgumentException("Invalid nether heat");
        }
        netherHeat = heat;
    }

    /**
     * Any type that resolves to a module with environment data counts, whatever path
     * environmentModule took to find it.
     */
    public static boolean source(final String type) {
        final MachineModuleType<?> module = environmentModule(type);
        return module != null && module.environment() != null;
    }

    /**
     * Exact string match against the nether heat archetype id; no module lookup is involved.
     */
    public static boolean netherSource(final String type) {
        return CloudworksSpecialNodeArchetypes.NETHER_HEAT_SOURCE.toString().equals(type);
    }

    /**
     * A node with no thermal plan, or a fission plan, never receives environmental heat.
     */
    public static boolean accepts(final CloudworksThermalPlan plan) {
        return plan != null && plan.kind != CloudworksThermalPlan.Kind.FISSION;
    }

    /**
     * Gives modules per machine: the total custom count divided by the machine count using integer
     * division, capped by the profile maximum. For example 7 modules on 3 machines gives 2, or 1
     * if the cap is 1. The early return also avoids dividing by zero.
     */
    public static int installed(final MachineNodeData node, final ResourceLocation module) {
        if (node.machineCount() <= 0 || node.capabilities().profile() == null) {
            return 0;
        }
        return (int) Math.min(node.capabilities().profile().upgradePolicy().maxCustom(module), node.customUpgrades().count(module) / node.machineCount());
    }

    /**
     * Draft counterpart, with the profile looked up from the node type and the assigned count read
     * under the module id string.
     */
    public static int installed(final CloudworksLineDraft.Machine node, final ResourceLocation module) {
        final MachineExecutionProfile profile = CloudworksRegistries.profile(CloudworksRegistries.identityKey(node.type));
        return node.count <= 0 || profile == null ? 0 : (int) Math.min(profile.upgradePolicy().maxCustom(module), node.assignedCustom(module.toString()) / node.count);
    }

    /** Snapshot of the environmental effects currently affecting one machine node. */
    public static CloudworksGenerationContext generation(final ProductionLineData line, final MachineNodeData node,
            final CloudworksGenerationContext context) {
        // Height and lava are summed across all installed environment modules, and extra collects
        // their flags in insertion order.
        int height = 0;
        int lava = 0;
        final Set<ResourceLocation> extra = new LinkedHashSet<>();
        // Inactive, waiting or empty nodes get a context with zero height, zero lava and no flags,
        // but they keep the caller's clock tick.
        if (node != null && node.active() && node.waitingBlueprint() == null && node.machineCount() > 0) {
            for (final ResourceLocation id : node.customUpgrades().ids()) {
                final MachineModuleType<?> module = CloudworksMachineModuleRegistry.type(id);
                if (module == null || module.environment() == null) {
                    continue;
                }
                final int installed = installed(node, id);
                // Exact arithmetic throws on int overflow instead of wrapping. For example
                // heightPerModule 2 with 3 installed adds 6.
                height = Math.addExact(height, Math.multiplyExact(module.environment().heightPerModule(), installed));
                lava = Math.addExact(lava, Math.multiplyExact(module.environment().lavaPerModule(), installed));
                // Flags need at least one full module per machine: 1 module over 3 machines counts
                // as 0 installed and adds nothing.
                if (installed > 0) {
                    extra.addAll(module.environment().flags());
                }
            }
            // When the height module id is not registered, the sum built above is replaced by the
            // raw per-machine count of that id; the lava branch below does the same.
            if (!CloudworksMachineModuleRegistry.isKnown(MachineModuleType.HEIGHT_ID)) {
                height = installed(node, MachineModuleType.HEIGHT_ID);
            }
            if (!CloudworksMachineModuleRegistry.isKnown(MachineModuleType.LAVA_HEAT_ID)) {
                lava = installed(node, MachineModuleType.LAVA_HEAT_ID);
            }

            // A covered channel of an environment type adds its module flags plus the coverage
            // marker, whether or not the node has modules of its own.
            for (final CloudworksChannelNode source : line.channels()) {
                final MachineModuleType<?> module = environmentModule(source.archetypeId());
                if (module != null && module.environment() != null && covered(line, node, source.archetypeId())) {
                    extra.addAll(module.environment().flags());
                    extra.add(CloudworksGenerationContext.ENVIRONMENT_NODE_COVERAGE);
                }
            }
            // Snowy is added only once rain or thunder is already present, and the first covered
            // snowy axis is enough.
            if (extra.contains(CloudworksGenerationContext.RAIN_ENVIRONMENT)
                    || extra.contains(CloudworksGenerationContext.THUNDER_ENVIRONMENT)) {
                for (final CloudworksChannelNode source : line.channels()) {
                    final EnvironmentAxis axis = EnvironmentAxisRegistry.byIdString(source.archetypeId());
                    if (axis != null && axis.snowy() && covered(line, node, source.archetypeId())) {
                        extra.add(CloudworksGenerationContext.SNOWY_ENVIRONMENT);
                        break;
                    }
                }
            }
        }
        // context supplies only the clock tick, so it must be non-null even for nodes that are
        // skipped.
        return new CloudworksGenerationContext(height, context.clockTick(), lava, extra);
    }

    /**
     * Resolution order is special archetype module, then a registered module that accepts the
     * ENVIRONMENT_NODE source, then the built-in environment source list matched by id string; the
     * first hit wins.
     */
    public static MachineModuleType<?> environmentModule(final String type) {
        if (type == null || type.isEmpty()) {
            return null;
        }
        final CloudworksSpecialNodeArchetype special = CloudworksSpecialNodeArchetypes.get(type);
        if (special != null && special.module() != null) {
            return special.module();
        }
        final MachineModuleType<?> dynamic = CloudworksMachineModuleRegistry.type(new ResourceLocation(type));
        if (dynamic != null && dynamic.acceptsSource(MachineModuleSource.ENVIRONMENT_NODE)) {
            return dynamic;
        }
        for (final MachineModuleType<?> module : MachineModuleType.environmentSources()) {
            if (module.id().toString().equals(type)) {
                return module;
            }
        }
        return null;
    }

    /** Active nether-source node volumes. */
    public static List<CloudworksAreaGeometry.Rect> sources(final ProductionLineData line) {
        // Only enabled channels that are not waiting on a blueprint count. Each rectangle comes
        // from bounds, even if the module defines its own area.
        final List<CloudworksAreaGeometry.Rect> out = new ArrayList<>();
        for (final CloudworksChannelNode channel : line.channels()) {
            if (netherSource(channel.archetypeId()) && channel.enabled() && channel.waitingBlueprint() == null) {
                out.add(bounds(channel.x(), channel.z(), CloudworksDraftGeometry.ENVIRONMENT_SOURCE_HEIGHT));
            }
        }
        return out;
    }

    /**
     * Same filter as sources, but any environment type qualifies instead of only the nether
     * archetype.
     */
    public static List<CloudworksAreaGeometry.Rect> environmentSources(final ProductionLineData line) {
        final List<CloudworksAreaGeometry.Rect> out = new ArrayList<>();
        for (final CloudworksChannelNode channel : line.channels()) {
            if (source(channel.archetypeId()) && channel.enabled() && channel.waitingBlueprint() == null) {
                out.add(bounds(channel.x(), channel.z(), CloudworksDraftGeometry.ENVIRONMENT_SOURCE_HEIGHT));
            }
        }
        return out;
    }

    /**
     * Draft channels store their second coordinate in y, which fills the z role used by the live
     * line.
     */
    public static List<CloudworksAreaGeometry.Rect> sources(final CloudworksLineDraft draft) {
        final List<CloudworksAreaGeometry.Rect> out = new ArrayList<>();
        for (final CloudworksLineDraft.Channel channel : draft.channels) {
            if (netherSource(channel.archetypeId) && channel.active && channel.waiting == null) {
                out.add(bounds(channel.x, channel.y, CloudworksDraftGeometry.ENVIRONMENT_SOURCE_HEIGHT));
            }
        }
        return out;
    }

    public static List<CloudworksAreaGeometry.Rect> environmentSources(final CloudworksLineDraft draft) {
        final List<CloudworksAreaGeometry.Rect> out = new ArrayList<>();
        for (final CloudworksLineDraft.Channel channel : draft.channels) {
            if (source(channel.archetypeId) && channel.active && channel.waiting == null) {
                out.add(bounds(channel.x, channel.y, CloudworksDraftGeometry.ENVIRONMENT_SOURCE_HEIGHT));
            }
        }
        return out;
    }

    /**
     * A resolved mechanism variant decides on its own: its thermal plan, else the first branch
     * with one, else null, without falling through to later lookups. Fusion controllers come next,
     * then the registry keyed by recipe type, or by identity alone when the recipe type is empty.
     */
    public static CloudworksThermalPlan thermal(final CloudworksLineDraft.Machine node) {
        final CloudworksNodeMechanisms.Variant variant =
                CloudworksNodeMechanisms.resolve(
                        CloudworksRegistries.identityKey(node.type),
                        node.recipeType,
                        node.count,
                        assignments(node));
        if (variant != null) {
            if (variant.thermal != null) {
                return variant.thermal;
            }
            for (final CloudworksNodeMechanisms.Branch branch : variant.branches) {
                if (branch.thermal != null) {
                    return branch.thermal;
                }
            }
            return null;
        }
        if (CloudworksFusionNodeContracts.isController(node.type)) {
            return CloudworksGeneratorsIntegration.fusionPlan(
                    node.fusionInjectionRate,
                    "cloudworks:fusion_water".equals(node.recipeType));
        }
        return node.recipeType.isEmpty()
                ? CloudworksRegistries.thermal(CloudworksRegistries.identityKey(node.type))
                : CloudworksRegistries.recipeType(CloudworksRegistries.identityKey(node.type), node.recipeType) == null
                        ? null
                        : CloudworksRegistries.recipeType(CloudworksRegistries.identityKey(node.type), node.recipeType)
                                .adapter()
                                .thermalPlan();
    }

    /**
     * Converts the draft's string-keyed custom assignments to ResourceLocation keys, keeping their
     * order.
     */
    private static Map<ResourceLocation, Long> assignments(
            final CloudworksLineDraft.Machine node) {
        final Map<ResourceLocation, Long> assignments = new LinkedHashMap<>();
        node.assignedCustom.forEach(
                (id, count) -> assignments.put(new ResourceLocation(id), count));
        return assignments;
    }

    /**
     * Thermal eligibility requires an active node that is not waiting, has at least one machine,
     * and has a plan that accepts returns true for.
     */
    private static boolean eligible(
            final boolean active,
            final boolean waiting,
            final long machineCount,
            final CloudworksThermalPlan thermal) {
        return active && !waiting && machineCount > 0 && accepts(thermal);
    }

    /**
     * Live-node counterpart of the draft lookup: the capability's own plan first, then the first
     * branch that has one.
     */
    private static CloudworksThermalPlan thermal(final MachineNodeData node) {
        if (node.capabilities().thermal() != null) {
            return node.capabilities().thermal();
        }
        for (final CloudworksNodeMechanisms.Branch branch :
                node.capabilities().branches()) {
            if (branch.thermal != null) {
                return branch.thermal;
            }
        }
        return null;
    }

    /**
     * Every machine node gets a target. Its height comes from the slot count, and it is marked
     * eligible only when it can take heat, which is what nether coverage counts.
     */
    public static List<CloudworksAreaGeometry.Target> targets(final ProductionLineData line) {
        final List<CloudworksAreaGeometry.Target> out = new ArrayList<>();
        for (final MachineNodeData node : line.machines()) {
            final MachineSlotLayout layout = node.capabilities().slots();
            final int height = CloudworksAreaGeometry.nodeHeight(layout == null ? 0 : layout.slots().size());
            out.add(new CloudworksAreaGeometry.Target(
                    node.nodeId(),
                    new CloudworksAreaGeometry.Rect(node.x(), node.z(), node.x() + CloudworksDraftGeometry.WIDTH, node.z() + height),
                    eligible(node.active(), node.waitingBlueprint() != null, node.machineCount(), thermal(node))));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Same rectangles as targets, but eligibility ignores the thermal plan, so other environment
     * sources can reach non-thermal machines.
     */
    public static List<CloudworksAreaGeometry.Target> environmentTargets(final ProductionLineData line) {
        final List<CloudworksAreaGeometry.Target> out = new ArrayList<>();
        for (final MachineNodeData node : line.machines()) {
            final MachineSlotLayout layout = node.capabilities().slots();
            final int height = CloudworksAreaGeometry.nodeHeight(layout == null ? 0 : layout.slots().size());
            out.add(new CloudworksAreaGeometry.Target(
                    node.nodeId(),
                    new CloudworksAreaGeometry.Rect(node.x(), node.z(), node.x() + CloudworksDraftGeometry.WIDTH, node.z() + height),
                    node.active() && node.waitingBlueprint() == null && node.machineCount() > 0));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Draft nodes take their height from CloudworksDraftGeometry.height rather than from the slot
     * layout.
     */
    public static List<CloudworksAreaGeometry.Target> targets(final CloudworksLineDraft draft) {
        final List<CloudworksAreaGeometry.Target> out = new ArrayList<>();
        for (final CloudworksLineDraft.Machine node : draft.machines) {
            out.add(new CloudworksAreaGeometry.Target(
                    node.id,
                    new CloudworksAreaGeometry.Rect(node.x, node.y, node.x + CloudworksDraftGeometry.WIDTH, node.y + CloudworksDraftGeometry.height(node)),
                    eligible(node.active, node.waiting != null, node.count, thermal(node))));
        }
        return Collections.unmodifiableList(out);
    }

    public static List<CloudworksAreaGeometry.Target> environmentTargets(final CloudworksLineDraft draft) {
        final List<CloudworksAreaGeometry.Target> out = new ArrayList<>();
        for (final CloudworksLineDraft.Machine node : draft.machines) {
            out.add(new CloudworksAreaGeometry.Target(node.id,
                    new CloudworksAreaGeometry.Rect(node.x, node.y, node.x + CloudworksDraftGeometry.WIDTH, node.y + CloudworksDraftGeometry.height(node)),
                    node.active && node.waiting == null && node.count > 0));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * The earlier source check guarantees environmentModule is non-null here. A module area sets
     * both the footprint and the overlap threshold; without one the default square and a 0.5
     * threshold apply. The first matching source makes the node covered.
     */
    public static boolean covered(final ProductionLineData line, final MachineNodeData node, final String type) {
        if (!source(type) || node == null) {
            return false;
        }
        final ModuleArea area = environmentModule(type).area();
        for (final CloudworksChannelNode source : line.channels()) {
            if (type.equals(source.archetypeId()) && source.enabled() && source.waitingBlueprint() == null
                    && CloudworksAreaGeometry.exceeds(
                    area == null
                            ? bounds(source.x(), source.z(), CloudworksDraftGeometry.ENVIRONMENT_SOURCE_HEIGHT)
                            : area.bounds(source.x(), source.z(), CloudworksDraftGeometry.ENVIRONMENT_SOURCE_HEIGHT, 0),
                    new CloudworksAreaGeometry.Rect(node.x(), node.z(), node.x() + CloudworksDraftGeometry.WIDTH,
                            node.z() + CloudworksAreaGeometry.nodeHeight(node.capabilities().slots() == null ? 0 : node.capabilities().slots().slots().size())),
                    area == null ? 0.5D : area.threshold())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draft mirror of the live coverage check, using the draft node height and the channel's y as
     * its second coordinate.
     */
    public static boolean covered(final CloudworksLineDraft draft, final CloudworksLineDraft.Machine node, final String type) {
        if (!source(type) || node == null) {
            return false;
        }
        final ModuleArea area = environmentModule(type).area();
        for (final CloudworksLineDraft.Channel source : draft.channels) {
            if (type.equals(source.archetypeId) && source.active && source.waiting == null
                    && CloudworksAreaGeometry.exceeds(
                    area == null
                            ? bounds(source.x, source.y, CloudworksDraftGeometry.ENVIRONMENT_SOURCE_HEIGHT)
                            : area.bounds(source.x, source.y, CloudworksDraftGeometry.ENVIRONMENT_SOURCE_HEIGHT, 0),
                    new CloudworksAreaGeometry.Rect(node.x, node.y, node.x + CloudworksDraftGeometry.WIDTH, node.y + CloudworksDraftGeometry.height(node)),
                    area == null ? 0.5D : area.threshold())) {
                return true;
            }
        }
        return false;
    }

    /** Counts only overlap between this source and the supplied target snapshot. */
    public static int hits(final CloudworksLineDraft draft, final UUID sourceId) {
        // Returns 0 when no channel has this id or it is not an active, non-waiting environment
        // source. Nether sources count thermal-eligible targets; other sources count every active
        // target. Both use the default footprint whatever the module area.
        for (final CloudworksLineDraft.Channel source : draft.channels) {
            if (source.id.equals(sourceId) && source(source.archetypeId) && source.active && source.waiting == null) {
                return hits(bounds(source.x, source.y, CloudworksDraftGeometry.ENVIRONMENT_SOURCE_HEIGHT),
                        netherSource(source.archetypeId) ? targets(draft) : environmentTargets(draft));
            }
        }
        return 0;
    }

    public static int hits(final CloudworksAreaGeometry.Rect source, final List<CloudworksAreaGeometry.Target> targets) {
        // Counts the targets that the geometry selects at a fixed 0.5 threshold for this one
        // source rectangle.
        return CloudworksAreaGeometry.targets(Collections.singletonList(source), targets, 0.5D).size();
    }

    /** Environmental heat contributed to one node from nether-source coverage and installed lava modules. */
    public static double heat(
            final MachineNodeData node, final CloudworksThermalPlan plan,
            final List<CloudworksAreaGeometry.Rect> sources, final int height) {
        // An ineligible node, including one with a null plan, gets 0 before the plan fields are
        // read.
        if (!eligible(node.active(), node.waitingBlueprint() != null, node.machineCount(), plan)) {
            return 0.0D;
        }
        final boolean nether = CloudworksAreaGeometry.covered(sources,
                new CloudworksAreaGeometry.Rect(node.x(), node.z(), node.x() + CloudworksDraftGeometry.WIDTH, node.z() + height));
        // A plan's own positive nether heat overrides the shared value. For example, with no plan
        // value, netherHeat 10, coverage, and 2 lava modules per machine at lavaEnvironmentHeat 5
        // on a heat generator, the total is 10 + 10 = 20.
        final double perLevel = nether ? (plan.netherEnvironmentHeat > 0.0D ? plan.netherEnvironmentHeat : netherHeat) : 0.0D;
        final double total = perLevel + (plan.kind == CloudworksThermalPlan.Kind.HEAT_GENERATOR
                ? installed(node, MachineModuleType.LAVA_HEAT_ID) * plan.lavaEnvironmentHeat : 0.0D);
        // A non-finite or negative total, such as from a negative plan value, is rejected instead
        // of being returned as heat.
        if (!Double.isFinite(total) || total < 0.0D) {
            throw new IllegalArgumentException("Environment heat overflow");
        }
        return total;
    }
}
