/*
 * Builds module bindings for a production line's machine nodes and passes work events to each
 * module's custom instance. Each binding wraps a MachineModuleHandle with an optional cost
 * resource and a base power. Bindings come from installed upgrades, from environment channels
 * whose area overlaps a machine, from a machine's own environment behavior, and from auxiliary
 * nodes that target machines by link or by area. sourceBindings visits machines in node-id order
 * and computes each machine's generation context and snapshot once. It keys the results so that a
 * repeated key overwrites the earlier binding. The capacity helpers replay upgrade pre-work under
 * a fixed context to get energy capacity adjustments, and context builds the neighbourhood
 * snapshot that a module sees.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.CloudworksAreaGeometry;
import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.machine.MachineOutput;
import mekanism.cloudworks.api.module.MachineContextSnapshot;
import mekanism.cloudworks.api.module.MachineModuleHandle;
import mekanism.cloudworks.api.module.MachineModuleSource;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;
import mekanism.cloudworks.api.module.ModuleArea;
import mekanism.cloudworks.api.module.ModuleChangeContext;
import mekanism.cloudworks.api.node.CloudworksAuxiliaryNodeType;
import mekanism.cloudworks.api.recipe.RecipeCandidateContext;
import mekanism.cloudworks.api.recipe.RecipeCandidateDecision;
import mekanism.cloudworks.api.recipe.RecipeContribution;
import mekanism.cloudworks.api.work.PostWorkContext;
import mekanism.cloudworks.api.work.PreWorkContext;
import mekanism.cloudworks.api.work.WorkCancelledContext;
import mekanism.cloudworks.api.work.WorkCommittedContext;
import mekanism.cloudworks.api.work.WorkContribution;
import mekanism.cloudworks.api.work.WorkStartedContext;
import mekanism.cloudworks.common.data.CloudworksAuxiliaryNodeData;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.registry.CloudworksAuxiliaryNodeRegistry;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry;
import mekanism.cloudworks.common.upgrade.CloudworksUpgradeEffects;
import mekanism.cloudworks.common.upgrade.CloudworksUpgradeLimits;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * Immutable pairing of a module handle with its cost resource and base power. The callbacks flags
 * are read once from the module's custom instance and decide which lifecycle events are forwarded
 * to it.
 */
public final class CloudworksModuleBinding {
    public final MachineModuleHandle handle;
    /**
     * Null for every binding the factories here create, so pre-work then gets a null resource and
     * a null codec id unless a caller passes one.
     */
    public final QIOResourceDescriptor costResource;
    /**
     * Machine profile energy per tick for auxiliary-node bindings, and 0.0 for the other
     * factories.
     */
    public final double basePower;
    /**
     * Copy of callbacks.postWork. post itself does not check this flag, so callers can test it
     * before calling post.
     */
    public final boolean hasPostWork;
    public final CloudworksModuleCallbacks callbacks;

    /**
     * The handle must be non-null. The callback flags are computed here from the handle's custom
     * instance, so forExecution recomputes them for its new handle.
     */
    public CloudworksModuleBinding(MachineModuleHandle handle, QIOResourceDescriptor costResource, double basePower) {
        this.handle = Objects.requireNonNull(handle);
        this.costResource = costResource;
        this.basePower = basePower;
        callbacks = CloudworksModuleCallbacks.of(handle.getCustomInstance());
        hasPostWork = callbacks.postWork;
    }

    /**
     * Same as the full overload, but modules see an empty context snapshot built from the
     * environment.
     */
    public static List<CloudworksModuleBinding> upgrades(UUID sourceNodeId, ItemStack machine, long machineCount, Map<ResourceLocation, Long> upgrades,
          MachineUpgradePolicy policy, CloudworksGenerationContext environment) {
        return upgrades(sourceNodeId, machine, machineCount, upgrades, policy, environment, MachineContextSnapshot.empty(environment));
    }

    /**
     * Turns a node's installed upgrade counts into per-machine upgrade bindings, one per usable
     * upgrade id. Ids are visited in string order so that the resulting list has a stable order
     * whatever the map's iteration order.
     */
    public static List<CloudworksModuleBinding> upgrades(UUID sourceNodeId, ItemStack machine, long machineCount, Map<ResourceLocation, Long> upgrades,
          MachineUpgradePolicy policy, CloudworksGenerationContext environment, MachineContextSnapshot machineContext) {
        List<CloudworksModuleBinding> bindings = new ArrayList<>();
        List<ResourceLocation> ids = new ArrayList<>(upgrades.keySet());
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        for (ResourceLocation id : ids) {
            MachineModuleType type = CloudworksMachineModuleRegistry.type(id);
            int upgradeLimit = CloudworksUpgradeLimits.moduleLimit(policy, id, CloudworksUpgradeEffects.settings());
            // Skips ids with no registered module type, a policy limit of zero or less, no
            // machines, or a type that cannot be supplied by an upgrade.
            if (type == null || upgradeLimit <= 0 || machineCount <= 0L || !type.acceptsSource(MachineModuleSource.UPGRADE)) {
                continue;
            }
            RecipeContribution contribution = CloudworksNodeMechanisms.definition(id);
            long installed = upgrades.get(id);
            // A mechanism definition can declare itself inactive for this installed count and
            // machine count, and the upgrade is then dropped.
            if (contribution != null && !contribution.active(installed, machineCount)) {
                continue;
            }
            // Per-node upgrades count once for the whole node, others are split across its machines
            long divisor = contribution == null || contribution.installation() != RecipeContribution.Installation.PER_NODE ? machineCount : 1L;
            // Worked example: 10 installed on 4 machines with limit 8 gives 10/4 = 2 per machine,
            // so the quantity is 2. With PER_NODE the divisor is 1, so the quantity is min(8, 10)
            // = 8.
            int quantity = (int) Math.min(upgradeLimit, installed / divisor);
            // Integer division can give zero, for example 3 upgrades spread over 4 machines, and
            // such an upgrade binds nothing.
            if (quantity == 0) {
                continue;
            }
            // The handle carries the total installed count, clamped to the int range, and the
            // per-machine quantity. Its source node and machine node are both the owning node, and
            // it gets an empty execution id.
            MachineModuleHandle<?> handle = new MachineModuleHandle(type, (int) Math.min(Integer.MAX_VALUE, installed), quantity,
                  MachineModuleSource.UPGRADE, sourceNodeId, sourceNodeId, machine, machineCount, "", upgrades, environment)
                  .withMachineContext(machineContext);
            bindings.add(new CloudworksModuleBinding(handle, null, 0.0D));
        }
        // Callers receive a read-only list.
        return Collections.unmodifiableList(bindings);
    }

    public static List<CloudworksModuleBinding> environmentSources(
          ProductionLineData line, MachineNodeData node, CloudworksGenerationContext environment) {
        // Captures the whole line's module contexts just to build this one machine's snapshot.
        // sourceBindings instead reuses a single capture for all machines.
        return environmentSources(line, node, environment, context(line, node, environment));
    }

    /**
     * Binds environment modules from channels whose area covers enough of this machine. The result
     * is empty whenever the machine is inactive, waiting on a blueprint or has no machines.
     */
    public static List<CloudworksModuleBinding> environmentSources(
          ProductionLineData line, MachineNodeData node, CloudworksGenerationContext environment, MachineContextSnapshot machineContext) {
        List<CloudworksModuleBinding> bindings = new ArrayList<>();
        // Module type ids already bound to this machine. It makes the first qualifying channel win
        // for each type.
        Set<ResourceLocation> types = new HashSet<>();
        List<CloudworksChannelNode> channels = new ArrayList<>(line.channels());
        // Sorting by channel id makes "first qualifying channel" deterministic.
        channels.sort(Comparator.comparing(CloudworksChannelNode::id));
        for (CloudworksChannelNode channel : channels) {
            MachineModuleType<?> supplied = CloudworksNodeEnvironment.environmentModule(channel.archetypeId());
            // Skips channels without an environment module, disabled channels, channels waiting on
            // a blueprint, and machines that cannot run.
            if (supplied == null || !channel.enabled() || channel.waitingBlueprint() != null || !node.active() || node.waitingBlueprint() != null
                  || node.machineCount() <= 0L) {
                continue;
            }
            // Uses default bounds around the channel position when the module defines no area.
            // Otherwise the module's own area is used, with a range of 0.
            CloudworksAreaGeometry.Rect area = supplied.area() == null
                  ? CloudworksNodeEnvironment.bounds(channel.x(), channel.z(), CloudworksDraftGeometry.ENVIRONMENT_SOURCE_HEIGHT)
                  : supplied.area().bounds(channel.x(), channel.z(), CloudworksDraftGeometry.ENVIRONMENT_SOURCE_HEIGHT, 0);
            // The machine's footprint has a fixed width and a height that grows with its slot
            // count. The same rectangle is built for the auxiliary area checks.
            CloudworksAreaGeometry.Rect machine = new CloudworksAreaGeometry.Rect(node.x(), node.z(), node.x() + CloudworksDraftGeometry.WIDTH,
                  node.z() + CloudworksAreaGeometry.nodeHeight(node.capabilities().slots().slots().size()));
            // Modules without an area use a default overlap threshold of 0.5.
            double threshold = supplied.area() == null ? 0.5 : supplied.area().threshold();
            // Each environment module type is bound at most once per machine
            if (CloudworksAreaGeometry.exceeds(area, machine, threshold) && types.add(supplied.id())) {
                // Copies the node's custom upgrade counts in id order so the module can inspect
                // them.
                Map<ResourceLocation, Long> upgrades = new LinkedHashMap<>();
                for (ResourceLocation upgrade : node.customUpgrades().ids()) {
                    upgrades.put(upgrade, node.customUpgrades().count(upgrade));
                }
                // Environment modules always bind with count and quantity 1. The channel is the
                // source node, and the handle is tied to this line with an empty execution id.
                MachineModuleHandle<?> handle = new MachineModuleHandle(supplied, 1, 1, MachineModuleSource.ENVIRONMENT_NODE, channel.id(), node.nodeId(),
                      node.machine(), node.machineCount(), "", upgrades, environment).withMachineContext(machineContext)
                      .forExecution(line.lineId(), "");
                bindings.add(new CloudworksModuleBinding(handle, null, 0.0D));
            }
        }
        return bindings;
    }

    /**
     * Returns at most one binding: the behavior module that the API registers for this machine
     * item, if any and if the node can run. Unlike environment sources, this handle is not tied to
     * a line execution.
     */
    public static List<CloudworksModuleBinding> machineEnvironmentBehavior(
          MachineNodeData node, CloudworksGenerationContext environment, MachineContextSnapshot machineContext) {
        MachineModuleType<?> behavior = CloudworksAPI.machineEnvironmentBehavior(node.machine());
        if (behavior == null || node.machineCount() <= 0L || !node.active() || node.waitingBlueprint() != null) {
            return Collections.emptyList();
        }
        Map<ResourceLocation, Long> upgrades = new LinkedHashMap<>();
        for (ResourceLocation upgrade : node.customUpgrades().ids()) {
            upgrades.put(upgrade, node.customUpgrades().count(upgrade));
        }
        MachineModuleHandle<?> handle = new MachineModuleHandle(behavior, 1, 1, MachineModuleSource.MACHINE_ENVIRONMENT, node.nodeId(), node.nodeId(),
              node.machine(), node.machineCount(), "", upgrades, environment).withMachineContext(machineContext);
        return Collections.singletonList(new CloudworksModuleBinding(handle, null, 0.0D));
    }

    public static Map<String, CloudworksModuleBinding> sourceBindings(ProductionLineData line, CloudworksGenerationContext clock) {
        // Captures module contexts for the whole line once and shares them across every machine.
        return sourceBindings(line, clock, CloudworksModuleContexts.capture(line));
    }

    /**
     * Collects every non-upgrade binding for a line. It first gathers environment and
     * machine-behavior bindings per machine, then auxiliary-node bindings.
     */
    static Map<String, CloudworksModuleBinding> sourceBindings(
          ProductionLineData line, CloudworksGenerationContext clock, CloudworksModuleContexts contexts) {
        Map<String, CloudworksModuleBinding> result = new LinkedHashMap<>();
        // A null line yields an empty, still mutable map.
        if (line == null) {
            return result;
        }
        List<MachineNodeData> machines = new ArrayList<>(line.machines());
        // Node-id order fixes both the insertion order of the result and which machines an
        // auxiliary with maxTargets reaches first.
        machines.sort(Comparator.comparing(MachineNodeData::nodeId));
        // Caches each machine's environment and snapshot from the first pass so the auxiliary pass
        // reuses them instead of recomputing.
        Map<UUID, CloudworksGenerationContext> machineEnvironments = new HashMap<>();
        Map<UUID, MachineContextSnapshot> machineContexts = new HashMap<>();
        for (MachineNodeData node : machines) {
            CloudworksGenerationContext environment = CloudworksNodeEnvironment.generation(line, node, clock);
            MachineContextSnapshot machineContext = contexts.forMachine(node, environment);
            machineEnvironments.put(node.nodeId(), environment);
            machineContexts.put(node.nodeId(), machineContext);
            for (CloudworksModuleBinding binding : environmentSources(line, node, environment, machineContext)) {
                // A repeated key replaces the value but keeps the entry's original position in the
                // LinkedHashMap.
                result.put(binding.key(), binding);
            }
            for (CloudworksModuleBinding binding : machineEnvironmentBehavior(node, environment, machineContext)) {
                result.put(binding.key(), binding);
            }
        }
        // Auxiliaries are visited in the line's own order. Each one scans the sorted machines
        // independently.
        for (CloudworksAuxiliaryNodeData auxiliary : line.auxiliaries()) {
            CloudworksAuxiliaryNodeType type = CloudworksAuxiliaryNodeRegistry.byItem(auxiliary.type());
            if (type == null || !auxiliary.active()) {
                continue;
            }
            // Counts machines already given this auxiliary, for the maxTargets cap.
            int targeted = 0;
            for (MachineNodeData node : machines) {
                // Eligibility: the machine must be able to run and must be accepted by the
                // auxiliary type. LINKED auxiliaries also require the machine to be in their
                // linked targets.
                if (!node.active() || node.waitingBlueprint() != null || node.machineCount() <= 0L || !type.accepts(node.machine()) || type.targeting()
                      == CloudworksAuxiliaryNodeType.Targeting.LINKED && !auxiliary.linkedTargets().contains(node.nodeId())) {
                    continue;
                }
                ModuleArea area = type.module().area();
                if (type.targeting() == CloudworksAuxiliaryNodeType.Targeting.AREA) {
                    // A positive range on the auxiliary overrides the type's default range.
                    int range = auxiliary.range() > 0 ? auxiliary.range() : type.range();
                    // Without a module area, the source is a square centred on the auxiliary
                    // node's centre and sized from twice the range. Otherwise the module area
                    // computes the bounds from the node height and range.
                    CloudworksAreaGeometry.Rect sourceArea = area == null
                          ? CloudworksAreaGeometry.square(auxiliary.x() + CloudworksDraftGeometry.WIDTH / 2.0D,
                          auxiliary.z() + CloudworksAreaGeometry.nodeHeight(type.ports().size()) / 2.0D, range * 2.0D)
                          : area.bounds(auxiliary.x(), auxiliary.z(), CloudworksAreaGeometry.nodeHeight(type.ports().size()), range);
                    CloudworksAreaGeometry.Rect machine = new CloudworksAreaGeometry.Rect(node.x(), node.z(), node.x() + CloudworksDraftGeometry.WIDTH,
                          node.z() + CloudworksAreaGeometry.nodeHeight(node.capabilities().slots().slots().size()));
                    if (!CloudworksAreaGeometry.exceeds(sourceArea, machine, area == null ? 0.5 : area.threshold())) {
                        continue;
                    }
                }
                // Post-increment example with maxTargets 2: the first two eligible machines pass
                // with targeted 0 and 1, and the third sees 2 >= 2 and ends the scan. A limit of
                // zero or less means no cap.
                if (type.maxTargets() > 0 && targeted++ >= type.maxTargets()) {
                    break;
                }
                Map<ResourceLocation, Long> upgrades = new LinkedHashMap<>();
                for (ResourceLocation upgrade : node.customUpgrades().ids()) {
                    upgrades.put(upgrade, node.customUpgrades().count(upgrade));
                }
                // Every machine here was cached in the first loop, so both lookups find an entry.
                CloudworksGenerationContext environment = machineEnvironments.get(node.nodeId());
                MachineContextSnapshot machineContext = machineContexts.get(node.nodeId());
                // basePower is the target machine's profile energy per tick, or 0.0 when it has no
                // profile.
                CloudworksModuleBinding binding = new CloudworksModuleBinding(
                      new MachineModuleHandle(type.module(), 1, 1, MachineModuleSource.AUXILIARY_NODE, auxiliary.nodeId(), node.nodeId(),
                            node.machine(), node.machineCount(), "", upgrades, environment).withMachineContext(machineContext), null,
                      node.capabilities().profile() == null ? 0.0D : node.capabilities().profile().energyPerTick());
                // Stores the binding tied to this line with an empty execution id, keyed before
                // that tie is applied.
                result.put(binding.key(), binding.forExecution(line.lineId(), ""));
            }
        }
        return result;
    }

    /**
     * The identity of a binding: source kind, source node, target machine node and module id,
     * joined with "|". Two bindings from the same source and module on the same machine collide
     * and overwrite each other in sourceBindings.
     */
    public String key() {
        return handle.getSource() + "|" + handle.getSourceNodeId() + "|" + handle.getMachineNodeId() + "|" + handle.getData().id();
    }

    /**
     * Same cost and power, with a handle bound to the given line and execution.
     */
    public CloudworksModuleBinding forExecution(UUID lineId, String executionId) {
        return new CloudworksModuleBinding(handle.forExecution(lineId, executionId), costResource, basePower);
    }

    /**
     * Product of the capacity multipliers of the capacity-affecting upgrades on this node. It is a
     * neutral 1.0 with no machines or no profile.
     */
    public static double capacityMultiplier(MachineNodeData node) {
        if (node.machineCount() <= 0L || node.capabilities().profile() == null) {
            return 1.0D;
        }
        Map<ResourceLocation, Long> upgrades = new LinkedHashMap<>();
        for (ResourceLocation upgrade : node.customUpgrades().ids()) {
            upgrades.put(upgrade, node.customUpgrades().count(upgrade));
        }
        double multiplier = 1.0D;
        for (CloudworksModuleBinding module : upgrades(node.nodeId(), node.machine(), node.machineCount(), upgrades,
              node.capabilities().profile().upgradePolicy(), new CloudworksGenerationContext(0, 1, 0, false))) {
            if (!module.handle.getCustomInstance().affectsCapacity()) {
                continue;
            }
            // Dry pre-work call with an empty recipe id and ordinal 0. Modules without a pre-work
            // callback return the neutral contribution.
            WorkContribution contribution = module.pre("", 0, node.capabilities().profile().totalTicks(), node.capabilities().profile().energyPerTick());
            // Capacity must hold without conditions, so a multiplier that comes with resource
            // costs is rejected.
            if (contribution.capacityMultiplier() != 1.0D && !contribution.costs().isEmpty()) {
                throw new IllegalArgumentException("Conditional resource costs cannot change configured energy capacity");
            }
            // For example, multipliers 1.5 and 2.0 combine to 3.0. The finiteness check after each
            // factor stops at the first step that overflows to infinity.
            multiplier *= contribution.capacityMultiplier();
            if (!Double.isFinite(multiplier)) {
                throw new IllegalArgumentException("Module energy capacity overflow");
            }
        }
        return multiplier;
    }

    /**
     * Sum of capacity additions from capacity-affecting upgrades, using the same fixed-context dry
     * run as capacityMultiplier. It is 0.0 with no machines or no profile.
     */
    public static double capacityAddition(MachineNodeData node) {
        if (node.machineCount() <= 0L || node.capabilities().profile() == null) {
            return 0.0D;
        }
        Map<ResourceLocation, Long> upgrades = new LinkedHashMap<>();
        for (ResourceLocation upgrade : node.customUpgrades().ids()) {
            upgrades.put(upgrade, node.customUpgrades().count(upgrade));
        }
        double addition = 0.0D;
        for (CloudworksModuleBinding module : upgrades(node.nodeId(), node.machine(), node.machineCount(), upgrades,
              node.capabilities().profile().upgradePolicy(), new CloudworksGenerationContext(0, 1, 0, false))) {
            if (!module.handle.getCustomInstance().affectsCapacity()) {
                continue;
            }
            WorkContribution contribution = module.pre("", 0, node.capabilities().profile().totalTicks(), node.capabilities().profile().energyPerTick());
            // A positive addition that comes with resource costs is rejected. A zero addition with
            // costs passes.
            if (contribution.capacityAddition() > 0.0D && !contribution.costs().isEmpty()) {
                throw new IllegalArgumentException("Conditional storage addition");
            }
            addition += contribution.capacityAddition();
        }
        // Checked once after summing, so any infinite or NaN term fails here.
        if (!Double.isFinite(addition)) {
            throw new IllegalArgumentException("Energy capacity addition overflow");
        }
        return addition;
    }

    /**
     * Builds one machine's snapshot by capturing contexts for the whole line each time it is
     * called.
     */
    public static MachineContextSnapshot context(ProductionLineData line, MachineNodeData node, CloudworksGenerationContext environment) {
        return CloudworksModuleContexts.capture(line).forMachine(node, environment);
    }

    /**
     * Builds the snapshot a module sees for one machine: connected channels, auxiliaries that
     * apply to it, shared machine data and its incident links. Null line or node gives an empty
     * snapshot.
     */
    static MachineContextSnapshot context(
          ProductionLineData line,
          MachineNodeData node,
          CloudworksGenerationContext environment,
          MachineContextSnapshot.MachineNodes machines,
          List<MachineContextSnapshot.Link> incidentLinks
    ) {
        if (line == null || node == null) {
            return MachineContextSnapshot.empty(environment);
        }
        Set<UUID> connected = new HashSet<>();
        List<MachineContextSnapshot.Link> links = new ArrayList<>();
        // Both ends of each incident link count as connected, so any channel on either end
        // qualifies.
        for (MachineContextSnapshot.Link link : incidentLinks) {
            connected.add(link.sourceNode());
            connected.add(link.targetNode());
            links.add(link);
        }
        List<MachineContextSnapshot.InputOutputNode> channels = new ArrayList<>();
        for (CloudworksChannelNode channel : line.channels()) {
            if (!connected.contains(channel.id())) {
                continue;
            }
            // Codec ids of the channel's resources, without duplicates, in order of first
            // appearance.
            Set<ResourceLocation> codecs = new LinkedHashSet<>();
            for (QIOResourceDescriptor resource : channel.resources().keySet()) {
                codecs.add(resource.getCodecId());
            }
            // The channel mode is stored by enum name.
            channels.add(new MachineContextSnapshot.InputOutputNode(channel.id(), channel.mode().name(), channel.archetypeId(), channel.enabled(), codecs));
        }
        List<MachineContextSnapshot.AuxiliaryNode> auxiliaries = new ArrayList<>();
        for (CloudworksAuxiliaryNodeData auxiliary : line.auxiliaries()) {
            CloudworksAuxiliaryNodeType type = CloudworksAuxiliaryNodeRegistry.byItem(auxiliary.type());
            if (type == null || !auxiliary.active() || !type.accepts(node.machine())) {
                continue;
            }
            // Non-LINKED auxiliaries apply to any accepted machine. LINKED ones apply only to
            // their linked targets.
            boolean applies = type.targeting() != CloudworksAuxiliaryNodeType.Targeting.LINKED || auxiliary.linkedTargets().contains(node.nodeId());
            if (!applies) {
                continue;
            }
            // Repeats the area test from sourceBindings so the snapshot lists the same area
            // auxiliaries that would bind.
            if (type.targeting() == CloudworksAuxiliaryNodeType.Targeting.AREA) {
                ModuleArea area = type.module().area();
                int range = auxiliary.range() > 0 ? auxiliary.range() : type.range();
                CloudworksAreaGeometry.Rect sourceArea = area == null
                      ? CloudworksAreaGeometry.square(auxiliary.x() + CloudworksDraftGeometry.WIDTH / 2.0D,
                      auxiliary.z() + CloudworksAreaGeometry.nodeHeight(type.ports().size()) / 2.0D, range * 2.0D)
                      : area.bounds(auxiliary.x(), auxiliary.z(), CloudworksAreaGeometry.nodeHeight(type.ports().size()), range);
                CloudworksAreaGeometry.Rect machine = new CloudworksAreaGeometry.Rect(node.x(), node.z(), node.x() + CloudworksDraftGeometry.WIDTH,
                      node.z() + CloudworksAreaGeometry.nodeHeight(node.capabilities().slots().slots().size()));
                if (!CloudworksAreaGeometry.exceeds(sourceArea, machine, area == null ? 0.5 : area.threshold())) {
                    continue;
                }
            }
            if (type.maxTargets() > 0) {
                // Only the first maxTargets eligible machines, in node id order, receive this auxiliary node
                int accepted = 0;
                boolean selected = false;
                // Repeats the sourceBindings eligibility scan over all machines in node-id order
                // to find this node's rank.
                List<MachineNodeData> candidates = new ArrayList<>(line.machines());
                candidates.sort(Comparator.comparing(MachineNodeData::nodeId));
                for (MachineNodeData candidate : candidates) {
                    if (!candidate.active() || candidate.waitingBlueprint() != null || candidate.machineCount() <= 0L || !type.accepts(candidate.machine()) || type.targeting()
                          == CloudworksAuxiliaryNodeType.Targeting.LINKED && !auxiliary.linkedTargets().contains(candidate.nodeId())) {
                        continue;
                    }
                    if (type.targeting() == CloudworksAuxiliaryNodeType.Targeting.AREA) {
                        ModuleArea area = type.module().area();
                        int range = auxiliary.range() > 0 ? auxiliary.range() : type.range();
                        CloudworksAreaGeometry.Rect sourceArea = area == null
                              ? CloudworksAreaGeometry.square(auxiliary.x() + CloudworksDraftGeometry.WIDTH / 2.0D,
                              auxiliary.z() + CloudworksAreaGeometry.nodeHeight(type.ports().size()) / 2.0D, range * 2.0D)
                              : area.bounds(auxiliary.x(), auxiliary.z(), CloudworksAreaGeometry.nodeHeight(type.ports().size()), range);
                        CloudworksAreaGeometry.Rect targetArea = new CloudworksAreaGeometry.Rect(candidate.x(), candidate.z(), candidate.x() + CloudworksDraftGeometry.WIDTH,
                              candidate.z() + CloudworksAreaGeometry.nodeHeight(candidate.capabilities().slots().slots().size()));
                        if (!CloudworksAreaGeometry.exceeds(sourceArea, targetArea, area == null ? 0.5 : area.threshold())) {
                            continue;
                        }
                    }
                    // Example with maxTargets 1: if this node is the second eligible machine,
                    // accepted is 1 when it is reached and 1 < 1 is false, so it is left out. If
                    // this node is not eligible at all, the scan ends with selected false.
                    if (candidate.nodeId().equals(node.nodeId())) {
                        selected = accepted < type.maxTargets();
                        break;
                    }
                    accepted++;
                }
                if (!selected) {
                    continue;
                }
            }
            // The flag before the final 1 records whether the auxiliary's input snapshot currently
            // holds anything.
            auxiliaries.add(new MachineContextSnapshot.AuxiliaryNode(
                  auxiliary.nodeId(), type.id(), true, !auxiliary.input().snapshot().isEmpty(), 1));
        }
        return MachineContextSnapshot.withSharedMachines(environment, auxiliaries, channels, machines, node.nodeId(), links);
    }

    /**
     * Uses the binding's own cost resource and the handle environment's clock tick.
     */
    public WorkContribution pre(String recipeId, int ordinal, int totalTicks, double energyPerTick) {
        return pre(recipeId, ordinal, totalTicks, energyPerTick, costResource);
    }

    public WorkContribution pre(String recipeId, int ordinal, int totalTicks, double energyPerTick, QIOResourceDescriptor resource) {
        return pre(recipeId, ordinal, totalTicks, energyPerTick, resource, handle.getEnvironment().clockTick());
    }

    /**
     * Returns the neutral contribution when the module has no pre-work callback. Otherwise it
     * builds a copy of the handle's environment at the given clock tick, keeping the other fields,
     * so a module can evaluate a scheduled tick. A null result throws NullPointerException with a
     * message.
     */
    public WorkContribution pre(String recipeId, int ordinal, int totalTicks, double energyPerTick, QIOResourceDescriptor resource, int clockTick) {
        if (!callbacks.preWork) {
            return WorkContribution.neutral();
        }
        CloudworksGenerationContext source = handle.getEnvironment();
        CloudworksGenerationContext scheduled = new CloudworksGenerationContext(
              source.simulatedHeight(), clockTick, source.lavaHeatCards(), source.environmentTypes());
        // The codec id is passed alongside the resource, or null when no resource is set.
        return Objects.requireNonNull(handle.getCustomInstance().onPreWork(handle.forContext(recipeId, scheduled),
              new PreWorkContext(recipeId, ordinal, totalTicks, energyPerTick, scheduled, resource == null ? null : resource.getCodecId(), resource)),
              "Module returned null work contribution");
    }

    /**
     * Modules without a candidate callback accept every recipe. A null decision throws.
     */
    public RecipeCandidateDecision candidate(RecipeCandidateContext context) {
        if (!callbacks.candidate) {
            return RecipeCandidateDecision.accept();
        }
        return Objects.requireNonNull(handle.getCustomInstance().onRecipeCandidate(
              handle.forContext(context.recipe().id(), context.environment()), context), "Module returned null candidate decision");
    }

    /**
     * Always calls the module, whatever hasPostWork says. The outputs are passed read-only, so the
     * module must return its own list, and a null return throws.
     */
    public List<MachineOutput> post(PostWorkContext context, List<MachineOutput> outputs) {
        return Objects.requireNonNull(handle.getCustomInstance().onPostWork(handle.forContext(context.recipeId(), context.environment()), context,
              Collections.unmodifiableList(outputs)), "Module returned null outputs");
    }

    public boolean discardsChance() {
        return handle.getCustomInstance().discardsChanceOnOverflow();
    }

    /**
     * The module receives the handle unchanged, with its counts.
     */
    public void added(ModuleChangeContext context) {
        handle.getCustomInstance().onAdded(handle, context);
    }

    public void removed(ModuleChangeContext context) {
        // Upgrade handles keep their counts on removal. Every other source reports counts of zero.
        MachineModuleHandle<?> removed = handle.getSource() == MachineModuleSource.UPGRADE ? handle : handle.withCounts(0, 0);
        handle.getCustomInstance().onRemoved(removed, context);
    }

    /**
     * Forwarded only when the module declares a start callback. The handle is narrowed to the
     * recipe and the context's environment.
     */
    public void started(WorkStartedContext context) {
        if (!callbacks.started) {
            return;
        }
        handle.getCustomInstance().onWorkStarted(handle.forContext(context.recipeId(), context.environment()), context);
    }

    /**
     * Forwarded only when the module declares a commit callback. The handle is narrowed to the
     * recipe alone, with no environment.
     */
    public void committed(WorkCommittedContext context) {
        if (!callbacks.committed) {
            return;
        }
        handle.getCustomInstance().onWorkCommitted(handle.forRecipe(context.recipeId()), context);
    }

    /**
     * Forwarded only when the module declares a cancel callback, with the handle narrowed the same
     * way as on commit.
     */
    public void cancelled(WorkCancelledContext context) {
        if (!callbacks.cancelled) {
            return;
        }
        handle.getCustomInstance().onWorkCancelled(handle.forRecipe(context.recipeId()), context);
    }
}
