/*
 * Assembles one client-bound CloudworksGuiData snapshot from a CloudworksGuiSource. The snapshot
 * holds a page of up to 32 line summaries, cloud totals capped by config limits, an optional
 * machine cache, optional warehouse and recycle resource lists, the choice list, and the node and
 * link graph of one selected line. build rejects a disabled cloud first and then reads each
 * section from the source in turn. graph turns machine, auxiliary and channel data into client
 * nodes with derived state strings, and the remaining helpers convert resource maps and stacks
 * into summaries or QIO entries. All members are static and share no state, so each call reads the
 * source afresh.
 */
package mekanism.cloudworks.common.service;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksAreaGeometry;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.node.CloudworksAuxiliaryNodeType;
import mekanism.cloudworks.api.node.CloudworksPortDefinition;
import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.data.CloudworksAuxiliaryNodeData;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.data.CloudworksExecutionState;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.data.CloudworksThermalState;
import mekanism.cloudworks.common.data.CloudworksUpgradeSet;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.data.ProductionLineLink;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.network.data.node.AuxiliaryNode;
import mekanism.cloudworks.common.network.data.node.ChannelNode;
import mekanism.cloudworks.common.network.data.node.MachineNode;
import mekanism.cloudworks.common.network.data.node.Node;
import mekanism.cloudworks.common.registry.CloudworksAuxiliaryNodeRegistry;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetype;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeStore;
import mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry;
import mekanism.common.content.qio.QIOAmount;
import mekanism.common.content.qio.QIOResourceEntry;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * Builds the client copy of the cloud, graph, cache, choice and warehouse sections.
 */
public final class CloudworksGuiDataBuilder {
    private CloudworksGuiDataBuilder() {
    }

    /**
     * Shorthand for the full overload with includeCatalog set to true, so the custom upgrade
     * catalog is always sent.
     */
    public static CloudworksGuiData build(CloudworksGuiSource source, int offset, UUID graphLineId, int cacheType,
          boolean includeWarehouses, boolean includeRecycle, List<QIOResourceDescriptor> choices,
          int resourceOffset, int resourceTotal, UUID resourceContext) {
        return build(source, offset, graphLineId, cacheType, includeWarehouses, includeRecycle, choices,
              resourceOffset, resourceTotal, resourceContext, true);
    }

    public static CloudworksGuiData build(CloudworksGuiSource source, int offset, UUID graphLineId, int cacheType,
          boolean includeWarehouses, boolean includeRecycle, List<QIOResourceDescriptor> choices,
          int resourceOffset, int resourceTotal, UUID resourceContext, boolean includeCatalog) {
        CloudworksData cloud = source.cloud(includeWarehouses);
        if (!cloud.enabled()) {
            // The check runs before any paging or section building, so a disabled cloud produces
            // no partial data; the message is a translation key, not readable text.
            throw new IllegalStateException("cloudworks.error.disabled");
        }
        int totalLines = cloud.lineIds().size();
        // Clamps the requested offset into [0, totalLines - 1]; when there are no lines the inner
        // max keeps the upper bound at 0 instead of -1.
        int normalisedOffset = Math.max(0, Math.min(offset, Math.max(0, totalLines - 1)));
        normalisedOffset = (normalisedOffset / 32) * 32;
        List<CloudworksGuiData.Line> pageLines = new ArrayList<>();
        for (int index = normalisedOffset; index < Math.min(totalLines, normalisedOffset + 32); index++) {
            UUID lineId = cloud.lineIds().get(index);
            pageLines.add(source.overview(lineId));
        }
        CloudworksConfig.Settings settings = CloudworksConfig.settings();
        // Unlocked lines, work rate, machine node count and output multiplier units are each
        // capped at their configured maxima, and the raw maxima travel alongside them; the catalog
        // is null when includeCatalog is false.
        CloudworksGuiData.Overview overview = new CloudworksGuiData.Overview(normalisedOffset, totalLines,
              Math.min(cloud.unlockedLines(), settings.maxLines), settings.maxLines,
              Math.min(cloud.workRate(), settings.maxWorkRate), source.revision(), cloud.energy(), cloud.maxEnergy(),
              cloud.unlimitedEnergy(), cloud.receivingEnergy(), cloud.sendingEnergy(),
              cloud.energyFlowReceivingToCloud(), cloud.energyFlowCloudToSending(),
              cloud.upgradePool(true), cloud.upgradePool(false), source.clockTick(), pageLines,
              Math.min(cloud.maxMachineNodes(), settings.maxMachineNodes),
              cloud.offlineProcessingUnlocked(), cloud.receivingEnergyCapacity(),
              cloud.sendingEnergyCapacity(), settings.offlineProcessingEnabled,
              settings.maxMachineNodes, settings.maxMachinesPerNode, cloud.recycleToTransfer(),
              specialResources(source, graphLineId),
              Math.min(cloud.outputMultiplierUnits(), settings.maxOutputMultiplierUnits), source.team,
              includeCatalog ? customPoolView(cloud) : null, effectLevelView(cloud))
              .withNetherSourceUsage(source.netherSourceUsage(graphLineId));
        // Names are added in the same order as choices, so index i of choiceNames labels index i
        // of choices in the Choices section.
        List<String> choiceNames = new ArrayList<>();
        for (QIOResourceDescriptor choice : choices) {
            choiceNames.add(CloudworksEditorData.resourceName(choice));
        }
        // Any cacheType of -1 or higher builds a projection and passes the value through, while
        // anything below -1 sends the shared EMPTY cache.
        CloudworksGuiData.MachineCache machineCache = cacheType >= -1
              ? CloudworksMachineCacheProjection.build(source.machines(), source.lines(), cacheType)
              : CloudworksGuiData.MachineCache.EMPTY;
        // The three warehouse snapshots are only converted when requested, otherwise EMPTY is
        // sent.
        CloudworksGuiData.Warehouses warehouses = includeWarehouses
              ? new CloudworksGuiData.Warehouses(resources(cloud.receiving().snapshot()),
                    resources(cloud.transfer().snapshot()), resources(cloud.sending().snapshot()))
              : CloudworksGuiData.Warehouses.EMPTY;
        // A null graphLineId goes through graph(null, ...) and returns Graph.EMPTY; the node limit
        // is the same capped value used in the overview.
        CloudworksGuiData.Graph graph = graph(graphLineId == null ? null : source.line(graphLineId),
              Math.min(cloud.maxMachineNodes(), settings.maxMachineNodes), source.specialNodes());
        // The null check covers the empty graph, and shortages are only worked out when at least
        // one configured machine has a non-null waiting entry.
        if (graph.configuration != null && graph.configuration.machines.stream()
              .anyMatch(node -> node.waiting != null)) {
            CloudworksBlueprintShortages.apply(graph.configuration, source.machines(), source.lines());
        }
        // When recycle is not requested, the recycle list is an immutable empty list rather than a
        // converted snapshot.
        return new CloudworksGuiData(overview, graph, machineCache,
              new CloudworksGuiData.Choices(resourceOffset, resourceTotal, choiceNames, choices, resourceContext),
              warehouses, includeRecycle ? resources(source.recycle().entries()) : Collections.emptyList());
    }

    /**
     * Projects the cloud's effect levels for the client.
     */
    private static List<CloudworksGuiData.EffectLevel> effectLevelView(CloudworksData cloud) {
        // One entry per id, in the order cloudEffects().ids() yields them, pairing the id string
        // with its current level.
        List<CloudworksGuiData.EffectLevel> levels = new ArrayList<>();
        for (ResourceLocation id : cloud.cloudEffects().ids()) {
            levels.add(new CloudworksGuiData.EffectLevel(id.toString(), cloud.cloudEffects().level(id)));
        }
        return levels;
    }

    /**
     * Cloud custom pool plus display-only entries for every registered custom machine module with an item.
     * Preview entries are never added to the cloud's own pool.
     */
    private static List<CloudworksGuiData.CustomUpgrade> customPoolView(CloudworksData cloud) {
        // LinkedHashSet keeps the registry snapshot order and drops duplicate ids.
        Set<ResourceLocation> preview = new LinkedHashSet<>();
        for (MachineModuleType type : CloudworksMachineModuleRegistry
              .snapshot().values()) {
            // Only modules for the CUSTOM slot whose item stack is not empty are previewed.
            if (type.slot() == MachineModuleType.Slot.CUSTOM
                  && !type.item().func_190926_b()) {
                preview.add(type.id());
            }
        }
        return joinPool(cloud.customUpgradePool(), preview);
    }

    /** No preview types. */
    private static List<CloudworksGuiData.CustomUpgrade> joinPool(CloudworksUpgradeSet pool) {
        return joinPool(pool, Collections.emptySet());
    }

    /**
     * Merges the pool with preview ids. Each output entry takes its count from pool.count, so
     * preview-only ids show whatever count the pool reports for an id it does not hold. For
     * example, pool {a: 2} with preview {b, a} gives [a: 2, b: pool.count(b)].
     */
    private static List<CloudworksGuiData.CustomUpgrade> joinPool(CloudworksUpgradeSet pool,
          Set<ResourceLocation> preview) {
        List<CloudworksGuiData.CustomUpgrade> custom = new ArrayList<>();
        // Pool order first, then any preview ids not already in the pool.
        Set<ResourceLocation> order = new LinkedHashSet<>();
        pool.ids().forEach(order::add);
        order.addAll(preview);
        for (ResourceLocation id : order) {
            custom.add(new CloudworksGuiData.CustomUpgrade(id.toString(), pool.count(id)));
        }
        return custom;
    }

    /**
     * Converts one production line into client nodes and links, or returns Graph.EMPTY for a null
     * line. It also fills the line's configuration, its custom upgrade view with waiting-mechanism
     * previews, and the node limit.
     */
    private static CloudworksGuiData.Graph graph(ProductionLineData line, int lineNodeLimit,
          CloudworksSpecialNodeStore.Snapshot specialResources) {
        if (line == null) {
            return CloudworksGuiData.Graph.EMPTY;
        }
        List<Node> nodes = new ArrayList<>();
        for (MachineNodeData machine : line.machines()) {
            List<CloudworksGuiData.Port> ports = new ArrayList<>();
            MachineSlotLayout slots = machine.capabilities().slots();
            if (slots != null) {
                for (MachineSlotLayout.Slot slot : slots.slots()) {
                    ports.add(new CloudworksGuiData.Port(slot.id(), slot.codecId().toString(),
                          slot.role() == MachineSlotLayout.PortRole.OUTPUT));
                }
            }
            // Precedence is: missing mod freeze, then waiting blueprint, then machine off, then
            // line stopped, and only then the machine's own state string.
            String state = machine.frozenByMissingMod() ? "FROZEN_MISSING_MOD"
                  : machine.waitingBlueprint() != null ? "WAITING_BLUEPRINT"
                  : !machine.active() ? "OFF"
                  : !line.enabled() ? "LINE_STOPPED" : machine.state();
            // This check runs after the precedence chain, so an unaccepted recipe type replaces
            // any earlier state, including FROZEN_MISSING_MOD.
            if (!CloudworksRegistries.acceptsRecipeType(machine.machine(), machine.recipeType())) {
                state = "RECIPE_TYPE_UNAVAILABLE";
            }
            List<CloudworksGuiData.ExecutionBranch> branches = new ArrayList<>();
            // When the machine has no thermal state of its own, the loop below takes the first
            // non-null thermal found among the branch executions.
            CloudworksThermalState graphThermal = machine.thermalState();
            for (CloudworksNodeMechanisms.Branch branch : machine.capabilities().branches()) {
                CloudworksExecutionState execution = machine.executionBranches()
                      .get(branch.id);
                // A branch with no execution record reads READY and reports progress 0 out of
                // duration 1; off and line-stopped take precedence over both.
                String branchState = !machine.active() ? "OFF"
                      : !line.enabled() ? "LINE_STOPPED"
                      : execution == null ? "READY" : execution.state;
                branches.add(new CloudworksGuiData.ExecutionBranch(branch.id, branchState,
                      execution == null ? 0 : execution.progress,
                      execution == null ? 1 : execution.duration));
                if (graphThermal == null && execution != null) {
                    graphThermal = execution.thermal;
                }
                // Once any branch is RUNNING or GENERATING, the node shows that branch state
                // unless it already shows one of them. The first such branch wins and overrides
                // every earlier state string, including RECIPE_TYPE_UNAVAILABLE.
                if (!"RUNNING".equals(state) && !"GENERATING".equals(state)
                      && ("RUNNING".equals(branchState) || "GENERATING".equals(branchState))) {
                    state = branchState;
                }
            }
            // The long machine count is capped at Integer.MAX_VALUE before the int cast, so a huge
            // count cannot wrap negative.
            nodes.add(new MachineNode(machine.nodeId(), state, machineIdentity(machine.machine()),
                  machine.x(), machine.z(), (int) Math.min(Integer.MAX_VALUE, machine.machineCount()),
                  machine.progress(), machine.totalTicks(), machine.active(), summaries(machine.inputs()),
                  summaries(machine.outputs()), summaries(machine.templates()), ports, graphThermal, branches));
        }
        for (CloudworksAuxiliaryNodeData auxiliary : line.auxiliaries()) {
            // An auxiliary whose type is not found in the registry still appears, with no ports
            // and an empty type id string.
            CloudworksAuxiliaryNodeType type = CloudworksAuxiliaryNodeRegistry.byItem(auxiliary.type());
            List<CloudworksGuiData.Port> ports = new ArrayList<>();
            if (type != null) {
                for (CloudworksPortDefinition port : type.ports()) {
                    ports.add(new CloudworksGuiData.Port(port.id(), port.codec().toString(), port.outputAnchor()));
                }
            }
            List<CloudworksGuiData.ResourceSummary> summaries = new ArrayList<>();
            for (Map.Entry<QIOResourceDescriptor, Long> entry : auxiliary.input().snapshot().entrySet()) {
                summaries.add(new CloudworksGuiData.ResourceSummary(
                      CloudworksEditorData.resourceName(entry.getKey()), entry.getValue(), entry.getKey()));
            }
            // Auxiliary nodes only ever report OFF, LINE_STOPPED or READY.
            nodes.add(new AuxiliaryNode(auxiliary.nodeId(), !auxiliary.active() ? "OFF"
                  : !line.enabled() ? "LINE_STOPPED" : "READY", type == null ? "" : type.id().toString(),
                  auxiliary.x(), auxiliary.z(), auxiliary.active(), summaries, ports));
        }
        // Nether sources count hits on thermal targets, other environment sources on environment targets.
        List<CloudworksAreaGeometry.Target> thermalTargets =
              CloudworksNodeEnvironment.targets(line);
        List<CloudworksAreaGeometry.Target> biomeTargets =
              CloudworksNodeEnvironment.environmentTargets(line);
        for (CloudworksChannelNode channel : line.channels()) {
            // Buffer states apply only after the blueprint, enabled and line checks; a buffer
            // counts as full once its total reaches or passes capacity.
            String channelState = channel.waitingBlueprint() != null ? "WAITING_BLUEPRINT"
                  : !channel.enabled() ? "OFF" : !line.enabled() ? "LINE_STOPPED"
                  : channel.buffer().total() == 0L ? "BUFFER_EMPTY"
                  : channel.buffer().total() >= channel.buffer().capacity() ? "BUFFER_FULL" : "BUFFERED";
            // An empty archetype id means the channel has no special archetype.
            CloudworksSpecialNodeArchetype specialArchetype = channel.archetypeId().isEmpty()
                  ? null : CloudworksSpecialNodeArchetypes.get(channel.archetypeId());
            // Only the first key of the channel's resource map is used as its special resource.
            QIOResourceDescriptor specialResource = channel.resources().keySet().stream().findFirst().orElse(null);
            // Environment sources ignore their buffer entirely. A channel with a special archetype
            // but no resource becomes SPECIAL_RESOURCE_REQUIRED, and one whose resource is absent
            // from the store snapshot becomes SPECIAL_RESOURCE_UNAVAILABLE; both replace even
            // WAITING_BLUEPRINT or OFF.
            if (CloudworksNodeEnvironment.source(channel.archetypeId())) {
                channelState = channel.waitingBlueprint() != null ? "WAITING_BLUEPRINT"
                      : !channel.enabled() ? "OFF" : !line.enabled() ? "LINE_STOPPED" : "READY";
            } else if (specialArchetype != null && specialResource == null) {
                channelState = "SPECIAL_RESOURCE_REQUIRED";
            } else if (specialArchetype != null && !specialResources.resources.containsKey(specialResource)) {
                channelState = "SPECIAL_RESOURCE_UNAVAILABLE";
            }
            // Special channels show the store's output amount for their resource instead of their
            // buffer contents.
            List<CloudworksGuiData.ResourceSummary> contents = channel.special()
                  ? specialContents(specialResource, specialResources)
                  : summaries(channel.buffer().snapshot());
            // Hits stay 0 unless the channel is an enabled environment source with no pending
            // blueprint. Otherwise its bounds are built from x, z and the fixed source height,
            // then counted against thermal targets for nether sources or against environment
            // targets for all other sources.
            int environmentHits = !CloudworksNodeEnvironment.source(channel.archetypeId()) || !channel.enabled()
                  || channel.waitingBlueprint() != null ? 0
                  : CloudworksNodeEnvironment.hits(CloudworksNodeEnvironment.bounds(channel.x(), channel.z(),
                        CloudworksDraftGeometry.ENVIRONMENT_SOURCE_HEIGHT),
                        CloudworksNodeEnvironment.netherSource(channel.archetypeId())
                              ? thermalTargets : biomeTargets);
            nodes.add(new ChannelNode(channel.id(), channelState, channel.archetypeId(), channel.x(),
                  channel.z(), channel.enabled(), contents, environmentHits));
        }
        List<CloudworksGuiData.Link> links = new ArrayList<>();
        for (ProductionLineLink link : line.links()) {
            List<String> filters = new ArrayList<>();
            // Filter descriptors are sent as display names only.
            for (QIOResourceDescriptor filter : link.resourceFilters()) {
                filters.add(CloudworksEditorData.resourceName(filter));
            }
            links.add(new CloudworksGuiData.Link(link.linkId(), link.sourceNode(), link.sourcePort(),
                  link.targetNode(), link.targetPort(), link.enabled(), link.priority(), link.ratio(), filters));
        }
        CloudworksGuiData.Graph graph = new CloudworksGuiData.Graph(line.lineId(), line.name(), line.enabled(),
              line.explicitRouting(), line.energy(), line.maxEnergy(), line.speedUpgrades(), line.energyUpgrades(),
              nodes, links);
        // The configuration is captured before maxNodes is set below, so the limit overwrites
        // whatever value capture leaves there.
        graph.configuration = CloudworksLineConfiguration.capture(line);
        // Mechanisms that machine nodes are waiting for show as preview entries in the line's custom pool.
        Set<ResourceLocation> preview = new LinkedHashSet<>();
        for (MachineNodeData machine : line.machines()) {
            // A machine's waiting mechanism string may name several mechanisms; split separates
            // them, and each piece is parsed as a ResourceLocation.
            for (String mechanism : CloudworksNodeMechanisms.split(machine.waitingMechanism())) {
                preview.add(new ResourceLocation(mechanism));
            }
        }
        graph.customUpgrades = joinPool(line.customUpgradePool(), preview);
        // The node limit travels inside the configuration.
        graph.configuration.maxNodes = lineNodeLimit;
        return graph;
    }

    /**
     * Keeps the stack order of the list, converting each stack to its display name, amount and
     * descriptor.
     */
    private static List<CloudworksGuiData.ResourceSummary> summaries(List<CloudworksResourceStack> resources) {
        List<CloudworksGuiData.ResourceSummary> summaries = new ArrayList<>();
        for (CloudworksResourceStack resource : resources) {
            summaries.add(new CloudworksGuiData.ResourceSummary(
                  CloudworksEditorData.resourceName(resource.descriptor()), resource.amount(), resource.descriptor()));
        }
        return summaries;
    }

    /**
     * Entry order follows the map's own iteration order.
     */
    private static List<CloudworksGuiData.ResourceSummary> summaries(Map<QIOResourceDescriptor, Long> resources) {
        List<CloudworksGuiData.ResourceSummary> summaries = new ArrayList<>();
        resources.forEach((descriptor, amount) -> summaries.add(new CloudworksGuiData.ResourceSummary(
              CloudworksEditorData.resourceName(descriptor), amount, descriptor)));
        return summaries;
    }

    /**
     * Returns the display stack item's registry name, or "unknown" when it has none, followed by
     * "@" and the stack's metadata value, for example "minecraft:furnace@0".
     */
    private static String machineIdentity(ItemStack item) {
        ItemStack display = CloudworksRegistries.identityKey(item).displayStack();
        ResourceLocation id = display.func_77973_b().getRegistryName();
        return (id == null ? "unknown" : id.toString()) + "@" + display.func_77960_j();
    }

    private static List<CloudworksGuiData.SpecialResource> specialResources(CloudworksGuiSource source,
          UUID workingLineId) {
        // Usage is measured against the working line; entries with no recorded usage report 0.
        Map<QIOResourceDescriptor, Long> used = source.specialResourceUsage(workingLineId);
        List<CloudworksGuiData.SpecialResource> result = new ArrayList<>();
        for (CloudworksSpecialNodeStore.Entry entry : source.specialNodes().resources
              .values()) {
            // One entry per store resource, carrying its placement rules, node limit, current
            // usage and output amount.
            result.add(new CloudworksGuiData.SpecialResource(entry.descriptor, entry.rules.unlimitedPlacement,
                  entry.rules.nodeLimit, used.getOrDefault(entry.descriptor, 0L), entry.rules.outputAmount));
        }
        return result;
    }

    /**
     * Returns an empty list for a null descriptor or one missing from the store; otherwise it
     * returns a single summary whose amount is the rule's output amount.
     */
    static List<CloudworksGuiData.ResourceSummary> specialContents(QIOResourceDescriptor descriptor,
          CloudworksSpecialNodeStore.Snapshot specialResources) {
        if (descriptor == null) {
            return Collections.emptyList();
        }
        CloudworksSpecialNodeStore.Entry entry = specialResources.resources.get(descriptor);
        if (entry == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new CloudworksGuiData.ResourceSummary(
              CloudworksEditorData.resourceName(descriptor), entry.rules.outputAmount, descriptor));
    }

    /**
     * A null map yields an empty mutable list.
     */
    private static List<QIOResourceEntry> resources(Map<QIOResourceDescriptor, Long> source) {
        List<QIOResourceEntry> resources = new ArrayList<>();
        if (source == null) {
            return resources;
        }
        for (Map.Entry<QIOResourceDescriptor, Long> entry : source.entrySet()) {
            // The id is a name-based UUID of the descriptor's string form, so the same descriptor
            // gets the same id in every build.
            UUID id = UUID.nameUUIDFromBytes(entry.getKey().toString().getBytes(StandardCharsets.UTF_8));
            resources.add(QIOResourceEntry.of(id, entry.getKey(), QIOAmount.of(entry.getValue())));
        }
        return resources;
    }
}
