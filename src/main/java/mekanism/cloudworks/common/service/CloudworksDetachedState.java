/*
 * Converts a player's cloud snapshot and its production lines into a tree of immutable, id-based
 * value objects that a detached simulation can read without touching live data. The public capture
 * methods all funnel into one private capture, which (for runtime captures) first validates every
 * line and moves excess line energy into the cloud storage, then projects each line through
 * project into nodes, channels, auxiliaries and links. Resource descriptors are replaced
 * everywhere by integer ids from CloudworksResourceSymbols, and Capture keeps the symbols so ids
 * can be turned back into descriptors. ResourceRules carries the per-machine port rules that the
 * simulation queries while routing and converting resources.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksAreaGeometry;
import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineContextSnapshot;
import mekanism.cloudworks.api.module.MachineModuleHandle;
import mekanism.cloudworks.api.module.MachineModuleSource;
import mekanism.cloudworks.api.module.ModuleArea;
import mekanism.cloudworks.api.node.CloudworksAuxiliaryNodeType;
import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.data.CloudworksAuxiliaryNodeData;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.data.CloudworksExecutionState;
import mekanism.cloudworks.common.data.CloudworksInventory;
import mekanism.cloudworks.common.data.CloudworksOperation;
import mekanism.cloudworks.common.data.CloudworksProcessingBatches;
import mekanism.cloudworks.common.data.CloudworksResourceCredit;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.data.CloudworksThermalState;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.data.ProductionLineLink;
import mekanism.cloudworks.common.integration.CloudworksGasUpgrade;
import mekanism.cloudworks.common.registry.CloudworksAuxiliaryNodeRegistry;
import mekanism.cloudworks.common.registry.CloudworksMachineAdapters;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeStore;
import mekanism.cloudworks.common.upgrade.CloudworksUpgradeEffects;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class CloudworksDetachedState {
    private CloudworksDetachedState() {
    }

    /**
     * Non-runtime capture with a default generation context; no capacity derivation or energy
     * redistribution happens, so the snapshot is not mutated by this path.
     */
    public static Capture capture(CloudworksPlayerDataManager.VirtualSnapshot snapshot, CloudworksResourceSymbols symbols) {
        return capture(snapshot, symbols, new CloudworksGenerationContext(0, 1, 0, false));
    }

    public static Capture capture(CloudworksPlayerDataManager.VirtualSnapshot snapshot, CloudworksResourceSymbols symbols, CloudworksGenerationContext generationContext) {
        return capture(snapshot, symbols, generationContext, false);
    }

    /**
     * Runtime variant: passes deriveCapacity as true, so every line's topology is validated and
     * excess line energy is pushed into the cloud before projection.
     */
    public static Capture captureRuntime(CloudworksPlayerDataManager.VirtualSnapshot snapshot, CloudworksResourceSymbols symbols, CloudworksGenerationContext generationContext) {
        return capture(snapshot, symbols, generationContext, true);
    }

    /**
     * Runtime capture over a caller-chosen list of lines instead of snapshot.lines(); the same
     * owner, routing and enabled checks apply to every line given.
     */
    public static Capture captureRuntime(CloudworksPlayerDataManager.VirtualSnapshot snapshot, CloudworksResourceSymbols symbols,
          CloudworksGenerationContext context, List<ProductionLineData> lines) {
        return capture(snapshot, symbols, context, true, lines);
    }

    /**
     * Runtime capture that also feeds per-line generation plans to
     * CloudworksNodeResourceRules.prepare; the other overloads pass an empty map there.
     */
    public static Capture captureRuntime(CloudworksPlayerDataManager.VirtualSnapshot snapshot, CloudworksResourceSymbols symbols,
          CloudworksGenerationContext context, List<ProductionLineData> lines, Map<UUID, CloudworksGenerationPlan> generation) {
        return capture(snapshot, symbols, context, true, lines, generation);
    }

    private static Capture capture(CloudworksPlayerDataManager.VirtualSnapshot snapshot, CloudworksResourceSymbols symbols,
          CloudworksGenerationContext generationContext, boolean deriveCapacity) {
        return capture(snapshot, symbols, generationContext, deriveCapacity, snapshot.lines());
    }

    private static Capture capture(CloudworksPlayerDataManager.VirtualSnapshot snapshot, CloudworksResourceSymbols symbols,
          CloudworksGenerationContext generationContext, boolean deriveCapacity, List<ProductionLineData> lines) {
        return capture(snapshot, symbols, generationContext, deriveCapacity, lines, Collections.emptyMap());
    }

    /**
     * Core capture. When deriveCapacity is set, it mutates the lines and the cloud in the snapshot
     * before projecting, so the returned Capture's origin snapshot reflects the redistributed
     * energy.
     */
    private static Capture capture(CloudworksPlayerDataManager.VirtualSnapshot snapshot, CloudworksResourceSymbols symbols,
          CloudworksGenerationContext generationContext, boolean deriveCapacity, List<ProductionLineData> lines,
          Map<UUID, CloudworksGenerationPlan> generation) {
        Objects.requireNonNull(snapshot);
        Objects.requireNonNull(symbols);
        CloudworksData cloud = snapshot.cloud();
        if (deriveCapacity) {
            // Energy above each line's upgraded capacity is moved back into the cloud storage
            double excess = 0D;
            double[] capacities = new double[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                ProductionLineData line = lines.get(i);
                CloudworksTopologyValidator.Result topology = CloudworksTopologyValidator.validate(line);
                if (!topology.valid()) {
                    throw new IllegalArgumentException("Invalid Runtime topology: " + topology.reason());
                }
                // Capacities are cached so the later setEnergy pass uses exactly the values the
                // excess was computed from.
                capacities[i] = line.upgradedEnergyCapacity();
                excess += Math.max(0D, line.energy() - capacities[i]);
            }
            // The cloud must have room for all excess before anything changes. Example: one line
            // holding 1500 with capacity 1000 gives excess 500; a cloud at 9600 of 10000 has room
            // 400, so this throws. Non-finite excess, such as from an infinite line energy, is
            // also rejected; an unlimited cloud skips the check.
            if (!cloud.unlimitedEnergy() && (!Double.isFinite(excess) || excess > cloud.maxEnergy() - cloud.energy())) {
                throw new IllegalStateException("cloudworks.error.energy_not_empty");
            }
            // Ownership, explicit routing and enabled state are all checked before any line's
            // energy is touched, so a bad line leaves every earlier line unchanged.
            for (ProductionLineData line : lines) {
                if (!cloud.owner().equals(line.owner()) || !line.explicitRouting() || !line.enabled()) {
                    throw new IllegalArgumentException("Invalid detached line");
                }
            }
            for (int i = 0; i < lines.size(); i++) {
                // Re-sets each line's current energy against its cached upgraded capacity; the
                // amount above that capacity is the excess already counted in the first pass.
                lines.get(i).setEnergy(lines.get(i).energy(), capacities[i]);
            }
            // With unlimited cloud energy the excess is not added anywhere; only a limited cloud
            // receives it.
            if (!cloud.unlimitedEnergy()) {
                cloud.setEnergy(cloud.energy() + excess, cloud.maxEnergy(), false);
            }
        }
        // Every descriptor lookup below goes through this one wrapper, so all inventories, stacks,
        // manifests and filters share the same id space as the View's descriptor lists.
        Dictionary dictionary = new Dictionary(symbols);
        List<Line> projected = new ArrayList<>(lines.size());
        for (ProductionLineData line : lines) {
            // Repeats the line checks because non-runtime captures skip the block above; any line
            // failing them aborts the whole capture with no View built.
            if (!cloud.owner().equals(line.owner()) || !line.explicitRouting() || !line.enabled()) {
                throw new IllegalArgumentException("Invalid detached line");
            }
            projected.add(project(line, dictionary, snapshot.specialNodes(), generationContext));
        }
        Inventory receiving = inventory(cloud.receiving(), dictionary);
        Inventory transfer = inventory(cloud.transfer(), dictionary);
        Inventory sending = inventory(cloud.sending(), dictionary);
        // Port and conversion rules are derived from the unprojected lines plus the generation
        // plans, not from the projected nodes.
        ResourceRules resourceRules = CloudworksNodeResourceRules.prepare(lines, symbols, generation);
        // Work rate and output multiplier are clamped to the configured maxima; every other cloud
        // field is copied as is.
        View view = new View(cloud.owner(), cloud.enabled(), cloud.offlineProcessingUnlocked(), cloud.energy(), cloud.maxEnergy(),
              cloud.unlimitedEnergy(), Math.min(cloud.workRate(), CloudworksConfig.settings().maxWorkRate),
              Math.min(cloud.outputMultiplierUnits(), CloudworksConfig.settings().maxOutputMultiplierUnits),
              cloud.receivingCursor(), cloud.transferCursor(), cloud.receivingEnergy(), cloud.sendingEnergy(),
              cloud.receivingEnergyCapacity(), cloud.sendingEnergyCapacity(), cloud.effectiveWarehouseItemCap(),
              cloud.energyFlowReceivingToCloud(), cloud.energyFlowReceivingToLines(),
              cloud.energyFlowCloudToSending(), cloud.energyFlowLinesToSending(), receiving, transfer, sending,
              cloud.lineIds(), projected, symbols.generation(), symbols.descriptors(), symbols.codecs(),
              symbols.families(), resourceRules, generationContext);
        return new Capture(view, symbols, snapshot);
    }

    /**
     * Turns a live inventory into an id-keyed Inventory, keeping snapshot order. Descriptors that
     * map to the same id are summed, and Math.addExact throws ArithmeticException if that sum
     * overflows a long.
     */
    private static Inventory inventory(CloudworksInventory source, Dictionary dictionary) {
        Map<Integer, Long> quantities = new LinkedHashMap<>();
        source.snapshot().forEach((resource, amount) -> quantities.merge(dictionary.id(resource), amount, Math::addExact));
        return new Inventory(source.capacity(), quantities);
    }

    /**
     * Keeps stack order and converts each descriptor to its id; the result is unmodifiable and is
     * shared between a physical node and its branch nodes.
     */
    private static List<Stack> stacks(List<CloudworksResourceStack> source, Dictionary dictionary) {
        List<Stack> result = new ArrayList<>(source.size());
        for (CloudworksResourceStack stack : source) {
            result.add(new Stack(dictionary.id(stack.descriptor()), stack.amount(), stack.reserved()));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Projects one line. Nodes are built first because auxiliaries search them for targets; nodes
     * frozen by a missing mod are left out of the node list and any link touching them is dropped.
     */
    private static Line project(ProductionLineData source, Dictionary dictionary, CloudworksSpecialNodeStore.Snapshot specialNodes,
          CloudworksGenerationContext generationContext) {
        List<Node> nodes = new ArrayList<>();
        CloudworksUpgradeEffects.Context upgradeContext = CloudworksUpgradeEffects.context(source);
        List<CloudworksAreaGeometry.Rect> heatSources = CloudworksNodeEnvironment.sources(source);
        // Collected up front so the link pass at the end can skip links whose either end is
        // frozen.
        Set<UUID> frozenNodes = new HashSet<>();
        for (MachineNodeData node : source.machines()) {
            if (node.frozenByMissingMod()) {
                frozenNodes.add(node.nodeId());
            }
        }
        // Module contexts are captured once per line and then looked up per machine with that
        // machine's own environment.
        CloudworksModuleContexts moduleContexts = CloudworksModuleContexts.capture(source);
        for (MachineNodeData node : source.machines()) {
            if (node.frozenByMissingMod()) {
                continue;
            }
            MachineNodeData.MachineCapabilities capabilities = node.capabilities();
            MachineExecutionProfile profile = capabilities.profile();
            CloudworksUpgradeEffects upgrades = upgradeContext.forNode(node);
            // Each node gets its own generation context derived from the line's environment and
            // the capture-wide context; module bindings and heat use this per-node value.
            CloudworksGenerationContext nodeEnvironment = CloudworksNodeEnvironment.generation(source, node, generationContext);
            MachineContextSnapshot machineContext = moduleContexts.forMachine(node, nodeEnvironment);
            // Environment bindings are the line's environment sources for this node followed by
            // the machine's own environment behaviour, in that order.
            List<CloudworksModuleBinding> machineEnvironmentModules = new ArrayList<>(
                  CloudworksModuleBinding.environmentSources(source, node, nodeEnvironment, machineContext));
            machineEnvironmentModules.addAll(CloudworksModuleBinding.machineEnvironmentBehavior(
                  node, nodeEnvironment, machineContext));
            CloudworksOperation operation = node.operation();
            MachineSlotLayout layout = CloudworksNodeMechanisms.executionSlots(node);
            List<Slot> slots = new ArrayList<>();
            // A node with no execution slot layout gets an empty slot list, which leaves
            // inputRoom, convertInfuse and allowsOutput with no slots to match.
            if (layout != null) {
                for (MachineSlotLayout.Slot slot : layout.slots()) {
                    slots.add(new Slot(slot.id(), slot.codecId().toString(), slot.role().name(), slot.capacity(), slot.multipleConnections(),
                          slot.recipeFilteredInput()));
                }
            }
            Operation running = projectOperation(operation, dictionary);
            String machineKey = capabilities.keyString();
            // Copies upgrade counts into an insertion-ordered map so the Node holds a snapshot
            // rather than the live upgrade container.
            Map<ResourceLocation, Long> customUpgrades = new LinkedHashMap<>();
            for (ResourceLocation id : node.customUpgrades().ids()) {
                customUpgrades.put(id, node.customUpgrades().count(id));
            }
            // Canvas height comes from the capability slot count (zero when there is no slot set)
            // and feeds the heat calculation from nearby heat sources.
            int canvasHeight = CloudworksAreaGeometry.nodeHeight(capabilities.slots() == null ? 0 : capabilities.slots().slots().size());
            // The physical node uses its own id as physicalNode, an empty branch id and machineKey
            // as rulesKey. With no execution profile, threads and energy figures are zero and base
            // ticks is one.
            Node projected = new Node(node.nodeId(), machineKey, node.machine(), node.x(), node.z(), node.machineCount(), node.active(), node.progress(),
                  node.totalTicks(), node.state(), profile == null ? 0 : profile.threads(),
                  profile == null ? 0D : upgrades.energyPerTick(profile.energyPerTick()),
                  profile == null ? 0D : upgrades.capacity(profile.energyCapacity()), profile == null ? 1 : profile.totalTicks(),
                  capabilities.executable(), upgrades.timeMultiplier(), upgrades.energyPerTick(1D),
                  upgrades.secondaryChanceMultiplier(), upgrades.configured(), slots, stacks(node.inputs(), dictionary),
                  stacks(node.outputs(), dictionary), stacks(node.templates(), dictionary), running, capabilities.thermal(),
                  node.thermalState(), node.outputSequence(), node.nodeId(), "", machineKey, customUpgrades,
                  remainders(node.generationRemainders(), dictionary),
                  CloudworksNodeEnvironment.heat(node, capabilities.thermal(), heatSources, canvasHeight), nodeEnvironment,
                  machineContext, machineEnvironmentModules, node.moduleCostRemainders(),
                  processingBatches(node, "", dictionary), node.processCredits(),
                  CloudworksGasUpgrade.multiplier(node, upgrades.timeMultiplier()),
                  !CloudworksMachineAdapters.getAll(node.machine()).stream().anyMatch(CloudworksMachineAdapter::requiresEnvironmentNode)
                  || nodeEnvironment.hasEnvironment(CloudworksGenerationContext.ENVIRONMENT_NODE_COVERAGE));
            nodes.add(projected);
            // Each execution branch becomes its own node sharing the physical node's stacks
            for (CloudworksNodeMechanisms.Branch branch : capabilities.branches()) {
                // A branch with no saved execution state projects as idle: progress 0, duration 1,
                // state "OFF", no operation and no thermal state.
                CloudworksExecutionState state = node.executionBranches().get(branch.id);
                CloudworksOperation promise = state == null ? null : state.operation;
                Operation branchOperation = projectOperation(promise, dictionary);
                MachineExecutionProfile branchProfile = branch.profile;
                // Branch ids come from CloudworksNodeMechanisms.branchId, and the machine key gets
                // a "|branch=" suffix while rulesKey stays the plain machine key, so output-port
                // rules still resolve by machine. Branch nodes are always marked executable and
                // reuse the physical node's slots, stacks, modules and readiness.
                nodes.add(new Node(CloudworksNodeMechanisms.branchId(node.nodeId(), branch.id), machineKey + "|branch=" + branch.id, node.machine(),
                      node.x(), node.z(), node.machineCount(), node.active(), state == null ? 0 : state.progress,
                      state == null ? 1 : state.duration, state == null ? "OFF" : state.state, branchProfile.threads(),
                      upgrades.energyPerTick(branchProfile.energyPerTick()), upgrades.capacity(branchProfile.energyCapacity()),
                      branchProfile.totalTicks(), true, upgrades.timeMultiplier(), upgrades.energyPerTick(1D),
                      upgrades.secondaryChanceMultiplier(), upgrades.configured(), slots, projected.inputs, projected.outputs,
                      projected.templates, branchOperation, branch.thermal, state == null ? null : state.thermal,
                      state == null ? 0 : state.outputSequence, node.nodeId(), branch.id, machineKey, customUpgrades,
                      state == null ? Collections.emptyMap() : remainders(state.generationRemainders, dictionary),
                      CloudworksNodeEnvironment.heat(node, branch.thermal, heatSources, canvasHeight),
                      nodeEnvironment, machineContext, projected.environmentModules, projected.moduleCostRemainders,
                      processingBatches(node, branch.id, dictionary), node.processCredits(),
                      projected.secondaryInputMultiplier, projected.environmentReady));
            }
        }
        List<Channel> channels = new ArrayList<>();
        for (CloudworksChannelNode channel : source.channels()) {
            // The manifest maps resource id to amount; it stays empty when a channel is an
            // environment source.
            Map<Integer, Long> manifest = new LinkedHashMap<>();
            boolean enabled = channel.enabled();
            // Environment-source channels are always projected disabled.
            if (CloudworksNodeEnvironment.source(channel.archetypeId())) {
                enabled = false;
            } else if (channel.special()) {
                // A special channel stays enabled only with exactly one resource and a matching
                // entry in the special-node store; its manifest amount is the store's output
                // amount, not the channel's own amount.
                enabled &= channel.resources().size() == 1;
                for (QIOResourceDescriptor resource : channel.resources().keySet()) {
                    CloudworksSpecialNodeStore.Entry entry = specialNodes.resources.get(resource);
                    if (entry == null) {
                        enabled = false;
                        continue;
                    }
                    manifest.put(dictionary.id(resource), entry.rules.outputAmount);
                }
            } else {
                // Ordinary channels copy their resource amounts, summing ids that collide with
                // addExact.
                channel.resources().forEach((resource, amount) -> manifest.merge(dictionary.id(resource), amount, Math::addExact));
            }
            // Special channels keep their buffer capacity but are projected with empty contents.
            Inventory buffer = channel.special() ? new Inventory(channel.buffer().capacity(), Collections.emptyMap())
                  : inventory(channel.buffer(), dictionary);
            channels.add(new Channel(channel.id(), channel.mode().name(), channel.archetypeId(), enabled, manifest, buffer));
        }
        List<Auxiliary> auxiliaries = new ArrayList<>();
        for (CloudworksAuxiliaryNodeData auxiliary : source.auxiliaries()) {
            // Auxiliary nodes whose item has no registered type are dropped from the projection
            // entirely.
            CloudworksAuxiliaryNodeType type = CloudworksAuxiliaryNodeRegistry.byItem(auxiliary.type());
            if (type == null) {
                continue;
            }
            List<Node> candidates = new ArrayList<>();
            // Candidate targets are searched among the already projected nodes, so frozen machines
            // can never be targeted.
            for (Node node : nodes) {
                MachineNodeData targetData = null;
                // Linear scan back to the source data to find the machine item for the type's
                // accepts check.
                for (MachineNodeData candidate : source.machines()) {
                    if (candidate.nodeId().equals(node.physicalNode)) {
                        targetData = candidate;
                        break;
                    }
                }
                // Branch nodes are excluded so each machine is targeted once; LINKED types
                // additionally require the machine to be in the auxiliary's linked targets.
                if (!node.branchId.isEmpty() || targetData == null || !type.accepts(targetData.machine()) || (
                      type.targeting() == CloudworksAuxiliaryNodeType.Targeting.LINKED && !auxiliary.linkedTargets().contains(node.physicalNode))) {
                    continue;
                }
                // Non-area targeting needs no geometry; only AREA types go on to the range test.
                if (type.targeting() != CloudworksAuxiliaryNodeType.Targeting.AREA) {
                    candidates.add(node);
                    continue;
                }
                // A positive per-auxiliary range overrides the type's default range.
                int radius = auxiliary.range() > 0 ? auxiliary.range() : type.range();
                ModuleArea area = type.module().area();
                // Without a module area the bounds are a square of side twice the radius, centred
                // on the auxiliary's node footprint; otherwise the module area computes the bounds
                // from the node position, height and radius.
                CloudworksAreaGeometry.Rect bounds = area == null
                      ? CloudworksAreaGeometry.square(auxiliary.x() + CloudworksDraftGeometry.WIDTH / 2D,
                      auxiliary.z() + CloudworksAreaGeometry.nodeHeight(type.ports().size()) / 2D, radius * 2D)
                      : area.bounds(auxiliary.x(), auxiliary.z(), CloudworksAreaGeometry.nodeHeight(type.ports().size()), radius);
                // The machine's footprint is its position plus the draft width and a height from
                // its slot count; it becomes a target when the overlap test against the bounds
                // passes, using a default threshold of 0.5 without a module area.
                if (CloudworksAreaGeometry.exceeds(bounds, new CloudworksAreaGeometry.Rect(node.x, node.z, node.x + CloudworksDraftGeometry.WIDTH,
                      node.z + CloudworksAreaGeometry.nodeHeight(node.slots.size())), area == null ? 0.5D : area.threshold())) {
                    candidates.add(node);
                }
            }
            // Sorting by node id makes target selection deterministic before the maxTargets cut.
            candidates.sort(Comparator.comparing(node -> node.id));
            // A maxTargets of zero or less means no limit; otherwise only the first targets in id
            // order are kept.
            if (type.maxTargets() > 0 && candidates.size() > type.maxTargets()) {
                candidates = new ArrayList<>(candidates.subList(0, type.maxTargets()));
            }
            Map<UUID, CloudworksModuleBinding> effects = new LinkedHashMap<>();
            // An inactive auxiliary is still projected, but with no effects on any machine.
            if (!auxiliary.active()) {
                candidates.clear();
            }
            for (Node node : candidates) {
                // The cost resource is the first fluid-stack descriptor in the auxiliary's input,
                // or null when it holds none.
                QIOResourceDescriptor costResource = auxiliary.input().snapshot().keySet().stream()
                      .filter(resource -> QIOResourceCodecs.FLUID_STACK_ID.equals(resource.getCodecId()))
                      .findFirst().orElse(null);
                // Effects are keyed by target node id; each binding carries the module at level
                // and count one, the target machine's identity, upgrades, environment and context,
                // plus the target's energy per tick.
                effects.put(node.id, new CloudworksModuleBinding(
                      new MachineModuleHandle<>(type.module(), 1, 1,
                            MachineModuleSource.AUXILIARY_NODE, auxiliary.nodeId(), node.physicalNode,
                            node.machineStack, node.machineCount, "", node.customUpgrades, node.environment)
                            .withMachineContext(node.machineContext),
                      costResource, node.energyPerTick));
            }
            auxiliaries.add(new Auxiliary(auxiliary.nodeId(), type.id().toString(), auxiliary.x(), auxiliary.z(), auxiliary.active(), inventory(auxiliary.input(), dictionary), effects, auxiliary.costRemainders()));
        }
        List<Link> links = new ArrayList<>();
        for (ProductionLineLink link : source.links()) {
            // Dropping these links keeps every remaining link pointing at nodes that exist in the
            // projection.
            if (frozenNodes.contains(link.sourceNode()) || frozenNodes.contains(link.targetNode())) {
                continue;
            }
            // Filters are turned into resource ids in their original order.
            List<Integer> filters = new ArrayList<>();
            for (QIOResourceDescriptor filter : link.resourceFilters()) {
                filters.add(dictionary.id(filter));
            }
            links.add(new Link(link.linkId(), link.sourceNode(), link.sourcePort(), link.targetNode(), link.targetPort(),
                  link.enabled(), link.priority(), link.ratio(), link.ratioRemainder(), filters));
        }
        return new Line(source.lineId(), source.runWhileOwnerOffline(), source.energy(), source.maxEnergy(), source.speedUpgrades(),
              source.energyUpgrades(), source.maxSpeedUpgrades(), source.maxEnergyUpgrades(), source.nodeBufferMultiplier(),
              source.energyFlowReceivingToLine(), source.energyFlowLineToSending(), nodes, channels, auxiliaries, links);
    }

    /**
     * Null stays null, so a node or branch with no running operation projects without one.
     */
    private static Operation projectOperation(CloudworksOperation operation, Dictionary dictionary) {
        return operation == null ? null : new Operation(operation.id(), operation.operations(), operation.duration(),
              stacks(operation.inputs(), dictionary), stacks(operation.outputs(), dictionary),
              stacks(operation.chanceOutputs(), dictionary), operation.extraEnergyPerTick(), operation.completionPrepared(),
              operation.recipeId(), operation.modulePower(), operation.lifecycleId(), operation.parallelUnits(),
              operation.outputSequence(), operation.requiredEnvironmentAxis());
    }

    /**
     * Collects the node's processing batches whose key starts with the branch prefix and orders
     * them by output sequence, so batches run in the order their output was sequenced.
     */
    private static List<ProcessingBatch> processingBatches(MachineNodeData node, String branch, Dictionary dictionary) {
        List<ProcessingBatch> result = new ArrayList<>();
        String prefix = CloudworksProcessingBatches.prefix(branch);
        node.processingBatches().forEach((key, value) -> {
            if (key.startsWith(prefix)) {
                result.add(new ProcessingBatch(value.progress, value.state, value.outputSequence,
                      projectOperation(value.operation, dictionary)));
            }
        });
        result.sort(Comparator.comparingLong(value -> value.sequence));
        return Collections.unmodifiableList(result);
    }

    /**
     * Remainder maps are converted to ids; unlike inventory, ids that collide overwrite rather
     * than sum, so the last one in iteration order wins.
     */
    private static Map<Integer, Double> remainders(Map<QIOResourceDescriptor, Double> values, Dictionary dictionary) {
        Map<Integer, Double> result = new LinkedHashMap<>();
        values.forEach((resource, amount) -> result.put(dictionary.id(resource), amount));
        return immutable(result);
    }

    /**
     * Insertion-ordered unmodifiable copy; later changes to the source map do not show through.
     */
    private static <K, V> Map<K, V> immutable(Map<K, V> source) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(source));
    }

    /**
     * Result of a capture: the projected view, the symbol table used for its ids, and the snapshot
     * it was taken from.
     */
    public static final class Capture {
        private final View view;
        private final CloudworksResourceSymbols symbols;
        private final CloudworksPlayerDataManager.VirtualSnapshot origin;

        private Capture(View view, CloudworksResourceSymbols symbols, CloudworksPlayerDataManager.VirtualSnapshot origin) {
            this.view = view;
            this.symbols = symbols;
            this.origin = origin;
        }

        public View view() {
            return view;
        }

        /**
         * Reverse lookup for ids found anywhere in the view, using the same symbols that assigned
         * them.
         */
        public QIOResourceDescriptor descriptor(int resourceId) {
            return symbols.descriptor(resourceId);
        }

        /**
         * The snapshot passed to capture; after a runtime capture it already holds the energy
         * moved from lines into the cloud.
         */
        public CloudworksPlayerDataManager.VirtualSnapshot originSnapshot() {
            return origin;
        }
    }

    /**
     * Thin wrapper so every projection step looks ids up through one object.
     */
    private static final class Dictionary {
        private final CloudworksResourceSymbols symbols;

        private Dictionary(CloudworksResourceSymbols symbols) {
            this.symbols = symbols;
        }

        private int id(QIOResourceDescriptor descriptor) {
            return symbols.id(descriptor);
        }
    }

    /**
     * Immutable cloud-level view: energy settings, the three cloud inventories, all line ids,
     * projected lines, resource symbol tables and the shared rules and context.
     */
    public static final class View {
        public final UUID owner;
        public final boolean enabled;
        public final boolean offlineProcessingUnlocked;
        public final boolean unlimitedEnergy;
        public final double energy;
        public final double maxEnergy;
        public final double receivingEnergy;
        public final double sendingEnergy;
        public final double receivingCapacity;
        public final double sendingCapacity;
        /**
         * Filled from the cloud's effective warehouse item cap.
         */
        public final long warehouseItemTypeCap;
        public final boolean energyFlowReceivingToCloud;
        public final boolean energyFlowReceivingToLines;
        public final boolean energyFlowCloudToSending;
        public final boolean energyFlowLinesToSending;
        public final int workRate;
        public final int outputMultiplierUnits;
        /**
         * Receiving and transfer cursors are copied unchanged from the cloud data.
         */
        public final int receivingCursor;
        public final int transferCursor;
        public final Inventory receiving;
        public final Inventory transfer;
        public final Inventory sending;
        /**
         * All line ids of the cloud, which can include lines not projected into lines below.
         */
        public final List<UUID> allLineIds;
        /**
         * Generation of the symbol table; the descriptor, codec and family lists are copied from
         * the same symbols.
         */
        public final long symbolGeneration;
        public final List<QIOResourceDescriptor> resourceDescriptors;
        public final List<String> resourceCodecs;
        public final List<String> resourceFamilies;
        public final List<Line> lines;
        public final ResourceRules resourceRules;
        public final CloudworksGenerationContext generationContext;

        private View(UUID owner, boolean enabled, boolean offlineProcessingUnlocked, double energy, double maxEnergy, boolean unlimitedEnergy,
              int workRate, int outputMultiplierUnits, int receivingCursor, int transferCursor,
              double receivingEnergy, double sendingEnergy, double receivingCapacity, double sendingCapacity, long warehouseItemTypeCap,
              boolean energyFlowReceivingToCloud, boolean energyFlowReceivingToLines, boolean energyFlowCloudToSending,
              boolean energyFlowLinesToSending, Inventory receiving, Inventory transfer, Inventory sending,
              List<UUID> allLineIds, List<Line> lines, long symbolGeneration,
              List<QIOResourceDescriptor> resourceDescriptors, List<String> resourceCodecs, List<String> resourceFamilies,
              ResourceRules resourceRules, CloudworksGenerationContext generationContext) {
            this.owner = owner;
            this.enabled = enabled;
            this.offlineProcessingUnlocked = offlineProcessingUnlocked;
            this.energy = energy;
            this.maxEnergy = maxEnergy;
            this.unlimitedEnergy = unlimitedEnergy;
            this.workRate = workRate;
            this.outputMultiplierUnits = outputMultiplierUnits;
            this.receivingCursor = receivingCursor;
            this.transferCursor = transferCursor;
            this.receivingEnergy = receivingEnergy;
            this.sendingEnergy = sendingEnergy;
            this.receivingCapacity = receivingCapacity;
            this.sendingCapacity = sendingCapacity;
            this.warehouseItemTypeCap = warehouseItemTypeCap;
            this.energyFlowReceivingToCloud = energyFlowReceivingToCloud;
            this.energyFlowReceivingToLines = energyFlowReceivingToLines;
            this.energyFlowCloudToSending = energyFlowCloudToSending;
            this.energyFlowLinesToSending = energyFlowLinesToSending;
            this.receiving = receiving;
            this.transfer = transfer;
            this.sending = sending;
            // Lists are copied into unmodifiable lists so the view cannot change through the
            // caller's originals.
            this.allLineIds = Collections.unmodifiableList(new ArrayList<>(allLineIds));
            this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
            this.symbolGeneration = symbolGeneration;
            this.resourceDescriptors = Collections.unmodifiableList(new ArrayList<>(resourceDescriptors));
            this.resourceCodecs = Collections.unmodifiableList(new ArrayList<>(resourceCodecs));
            this.resourceFamilies = Collections.unmodifiableList(new ArrayList<>(resourceFamilies));
            this.resourceRules = resourceRules;
            this.generationContext = generationContext;
        }
    }

    /**
     * Port acceptance, output routing and infuse conversion rules, all keyed by resource id.
     */
    public static final class ResourceRules {
        /**
         * Codec string that marks an input slot as an infuse slot in convertInfuse.
         */
        private static final String INFUSE_CODEC = "cloudworks:infuse";

        /**
         * Maps an input resource id to the infuse type it converts into and how many units each
         * item yields.
         */
        private final Map<Integer, Conversion> conversions;
        private final Set<Integer> infuseTypes;
        /**
         * Machine key to resource id to the output port names allowed for it; an empty port name
         * acts as a wildcard.
         */
        private final Map<String, Map<Integer, Set<String>>> outputPorts;
        /**
         * Machine key to input port name to the resource ids that port accepts.
         */
        private final Map<String, Map<String, Set<Integer>>> inputPorts;

        /**
         * Deep-copies both nested maps into unmodifiable sets and maps, so the caller's
         * collections can change afterwards without affecting these rules.
         */
        ResourceRules(Map<Integer, Conversion> conversions, Set<Integer> infuseTypes,
              Map<String, Map<Integer, Set<String>>> ports, Map<String, Map<String, Set<Integer>>> inputs) {
            this.conversions = immutable(conversions);
            this.infuseTypes = Collections.unmodifiableSet(new HashSet<>(infuseTypes));
            Map<String, Map<Integer, Set<String>>> copy = new LinkedHashMap<>();
            ports.forEach((machine, resources) -> {
                Map<Integer, Set<String>> resourceCopy = new LinkedHashMap<>();
                resources.forEach((id, names) -> resourceCopy.put(id, Collections.unmodifiableSet(new HashSet<>(names))));
                copy.put(machine, immutable(resourceCopy));
            });
            this.outputPorts = immutable(copy);
            Map<String, Map<String, Set<Integer>>> inputCopy = new LinkedHashMap<>();
            inputs.forEach((machine, rules) -> {
                Map<String, Set<Integer>> portCopy = new LinkedHashMap<>();
                rules.forEach((port, ids) -> portCopy.put(port, Collections.unmodifiableSet(new HashSet<>(ids))));
                inputCopy.put(machine, immutable(portCopy));
            });
            this.inputPorts = immutable(inputCopy);
        }

        /**
         * Room left in an input port, counting both what is waiting in available and what the node
         * has reserved. Example: a slot capacity of 64 and machine count 4 give 256; with 100
         * accepted in available and 50 reserved, room is 106.
         */
        public long inputRoom(Node node, String port, int resource, Map<Integer, Long> available) {
            // Rules are looked up by machineKey, which for branch nodes includes the branch
            // suffix.
            Set<Integer> accepted = inputPorts.getOrDefault(node.machineKey, Collections.emptyMap()).get(port);
            // The infuse item port accepts exactly the resources that have a conversion, whatever
            // the port table says.
            if (port.equals("infuse_item_input")) {
                accepted = conversions.keySet();
            }
            // A port with no rule is treated as unlimited.
            if (accepted == null) {
                return Long.MAX_VALUE;
            }
            if (!accepted.contains(resource)) {
                return 0;
            }
            long capacity = 0;
            // Capacity comes from the last INPUT slot with this port id, scaled by machine count;
            // with no such slot it stays 0 and the room is 0.
            for (Slot slot : node.slots) {
                if (slot.id.equals(port) && slot.role.equals("INPUT")) {
                    capacity = CloudworksQuantities.multiplyLimit(slot.capacity, node.machineCount);
                }
            }
            long stored = 0;
            // Stored counts every accepted resource, not only the one being asked about, so
            // different accepted resources share one port capacity.
            for (Map.Entry<Integer, Long> entry : available.entrySet()) {
                if (accepted.contains(entry.getKey())) {
                    stored = CloudworksQuantities.addLimit(stored, entry.getValue());
                }
            }
            for (Stack stack : node.inputs) {
                if (accepted.contains(stack.resourceId)) {
                    stored = CloudworksQuantities.addLimit(stored, stack.reserved);
                }
            }
            return Math.max(0, capacity - stored);
        }

        /**
         * Converts convertible items in available into infuse units in place, up to the free
         * infuse capacity of the node's input slots. Inactive nodes or empty conversion rules
         * leave available unchanged.
         */
        public void convertInfuse(Node node, Map<Integer, Long> available) {
            if (!node.active || conversions.isEmpty()) {
                return;
            }
            long capacity = 0;
            // Capacity is the sum over every infuse-codec INPUT slot, each scaled by machine
            // count.
            for (Slot slot : node.slots) {
                if ("INPUT".equals(slot.role) && INFUSE_CODEC.equals(slot.codec)) {
                    capacity = CloudworksQuantities.addLimit(capacity, CloudworksQuantities.multiplyLimit(slot.capacity, node.machineCount));
                }
            }
            if (capacity == 0) {
                return;
            }
            long stored = 0;
            Integer type = null;
            // Finds the single infuse type already present; if two different infuse types are
            // found across available and reserved stock, it returns without converting anything.
            for (Map.Entry<Integer, Long> entry : available.entrySet()) {
                if (entry.getValue() <= 0 || !infuseTypes.contains(entry.getKey())) {
                    continue;
                }
                if (type != null && !type.equals(entry.getKey())) {
                    return;
                }
                type = entry.getKey();
                stored = Math.addExact(stored, entry.getValue());
            }
            for (Stack stack : node.inputs) {
                if (stack.reserved <= 0 || !infuseTypes.contains(stack.resourceId)) {
                    continue;
                }
                // Reserved stock counts toward the same single-type rule and the same stored total
                // as available stock.
                if (type != null && type != stack.resourceId) {
                    return;
                }
                type = stack.resourceId;
                stored = Math.addExact(stored, stack.reserved);
            }
            // A full infuse buffer means there is nothing to convert.
            if (stored >= capacity) {
                return;
            }
            // Iterates over a copy because entries are removed and added to available inside the
            // loop.
            for (Map.Entry<Integer, Long> input : new ArrayList<>(available.entrySet())) {
                Conversion conversion = conversions.get(input.getKey());
                // Once a type is present or has been produced, only conversions to that same type
                // are applied.
                if (conversion == null || (type != null && type != conversion.target)) {
                    continue;
                }
                // Count is limited by the item stock and by whole units that fit. Example:
                // capacity 1000, stored 900, 10 units per item gives room for 10 items; with 25
                // items, 10 are consumed, 100 units produced and 15 items remain.
                long count = Math.min(input.getValue(), (capacity - stored) / conversion.units);
                if (count <= 0) {
                    continue;
                }
                long produced = Math.multiplyExact(count, (long) conversion.units);
                long remaining = input.getValue() - count;
                long targetAmount = Math.addExact(available.getOrDefault(conversion.target, 0L), produced);
                // An input used up completely is removed rather than kept at zero.
                if (remaining == 0) {
                    available.remove(input.getKey());
                } else {
                    available.put(input.getKey(), remaining);
                }
                available.put(conversion.target, targetAmount);
                stored += produced;
                // Locks the type so later inputs in this pass can only add to the same infuse
                // type.
                type = conversion.target;
            }
        }

        /**
         * Decides whether a resource may leave through a given output port of a node.
         */
        public boolean allowsOutput(Node node, int resource, String port, String codec) {
            int matchingPorts = 0;
            for (Slot slot : node.slots) {
                if ("OUTPUT".equals(slot.role) && slot.codec.equals(codec)) {
                    matchingPorts++;
                }
            }
            // With at most one output slot of this codec there is nothing to choose between, so
            // any resource is allowed.
            if (matchingPorts <= 1) {
                return true;
            }
            // Looked up by rulesKey so branch nodes share their machine's output rules; no rule,
            // an empty-name wildcard or a named match all allow the output.
            Set<String> ports = outputPorts.getOrDefault(node.rulesKey, Collections.emptyMap()).get(resource);
            return ports == null || ports.contains("") || ports.contains(port);
        }

        /**
         * Same acceptance rule as inputRoom without the capacity check: no rule accepts, and the
         * infuse item port accepts only convertible resources.
         */
        public boolean acceptsInput(String machineKey, String port, int resource) {
            Set<Integer> accepted = inputPorts.getOrDefault(machineKey, Collections.emptyMap()).get(port);
            if (port.equals("infuse_item_input")) {
                accepted = conversions.keySet();
            }
            return accepted == null || accepted.contains(resource);
        }

        /**
         * Returns the infuse type a resource converts into, or -1 when it has none.
         */
        public int conversionTarget(int resource) {
            Conversion conversion = conversions.get(resource);
            return conversion == null ? -1 : conversion.target;
        }

        /**
         * Returns units produced per item, or 0 when the resource has no conversion.
         */
        public int conversionUnits(int resource) {
            Conversion conversion = conversions.get(resource);
            return conversion == null ? 0 : conversion.units;
        }
    }

    /**
     * One infuse conversion: the target resource id and units yielded per consumed item.
     */
    static final class Conversion {
        private final int target;
        private final int units;

        Conversion(int target, int units) {
            this.target = target;
            this.units = units;
        }
    }

    /**
     * Capacity plus an unmodifiable, insertion-ordered map of resource id to amount.
     */
    public static final class Inventory {
        public final long capacity;
        public final Map<Integer, Long> contents;

        private Inventory(long capacity, Map<Integer, Long> contents) {
            this.capacity = capacity;
            this.contents = immutable(contents);
        }
    }

    /**
     * An id-based stack; reserved is the part counted by inputRoom and convertInfuse as already
     * held for the node.
     */
    public static final class Stack {
        public final int resourceId;
        public final long amount;
        public final long reserved;

        private Stack(int resourceId, long amount, long reserved) {
            this.resourceId = resourceId;
            this.amount = amount;
            this.reserved = reserved;
        }
    }

    /**
     * Immutable projection of one production line; its node, channel, auxiliary and link lists are
     * copied into unmodifiable lists.
     */
    public static final class Line {
        public final UUID id;
        public final boolean runWhileOwnerOffline;
        public final double energy;
        public final double maxEnergy;
        public final int speedUpgrades;
        public final int energyUpgrades;
        public final int maxSpeedUpgrades;
        public final int maxEnergyUpgrades;
        /**
         * Copied from the line's node buffer multiplier without change.
         */
        public final int nodeBufferMultiplier;
        public final boolean energyFlowReceivingToLine;
        public final boolean energyFlowLineToSending;
        public final List<Node> nodes;
        public final List<Channel> channels;
        public final List<Auxiliary> auxiliaries;
        public final List<Link> links;

        private Line(UUID id, boolean runWhileOwnerOffline, double energy, double maxEnergy, int speedUpgrades, int energyUpgrades,
              int maxSpeedUpgrades, int maxEnergyUpgrades, int nodeBufferMultiplier, boolean energyFlowReceivingToLine,
              boolean energyFlowLineToSending,
              List<Node> nodes, List<Channel> channels, List<Auxiliary> auxiliaries, List<Link> links) {
            this.id = id;
            this.runWhileOwnerOffline = runWhileOwnerOffline;
            this.energy = energy;
            this.maxEnergy = maxEnergy;
            this.speedUpgrades = speedUpgrades;
            this.energyUpgrades = energyUpgrades;
            this.maxSpeedUpgrades = maxSpeedUpgrades;
            this.maxEnergyUpgrades = maxEnergyUpgrades;
            this.nodeBufferMultiplier = nodeBufferMultiplier;
            this.energyFlowReceivingToLine = energyFlowReceivingToLine;
            this.energyFlowLineToSending = energyFlowLineToSending;
            this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
            this.channels = Collections.unmodifiableList(new ArrayList<>(channels));
            this.auxiliaries = Collections.unmodifiableList(new ArrayList<>(auxiliaries));
            this.links = Collections.unmodifiableList(new ArrayList<>(links));
        }
    }

    /**
     * A schedulable unit: either a physical machine (branchId empty, id equal to physicalNode) or
     * one execution branch of it with its own id.
     */
    public static final class Node {
        public final UUID id;
        public final UUID physicalNode;
        public final String branchId;
        /**
         * Plain machine key without any branch suffix, used for output-port rules.
         */
        public final String rulesKey;
        /**
         * Computed by CloudworksGasUpgrade from the node and its upgrade time multiplier; branches
         * copy the physical node's value.
         */
        public final double secondaryInputMultiplier;
        public final boolean environmentReady;
        public final String machineKey;
        public final long machineCount;
        /**
         * For branch nodes these progress and tick values come from the branch's execution state.
         */
        public final int progress;
        public final int totalTicks;
        public final int threads;
        /**
         * Ticks from the execution profile; 1 when the node has none.
         */
        public final int baseTicks;
        public final boolean active;
        public final boolean executable;
        public final String state;
        /**
         * Profile energy per tick after upgrades; 0 when the node has no profile.
         */
        public final double energyPerTick;
        public final double energyCapacity;
        public final double timeMultiplier;
        /**
         * Upgrade multiplier obtained by applying the energy upgrades to one unit per tick.
         */
        public final double energyMultiplier;
        public final double secondaryChanceMultiplier;
        public final boolean configuredUpgrades;
        public final List<Slot> slots;
        /**
         * Input, output and template lists are the same objects for a physical node and all its
         * branches.
         */
        public final List<Stack> inputs;
        public final List<Stack> outputs;
        public final List<Stack> templates;
        public final Operation operation;
        public final CloudworksThermalPlan thermal;
        public final CloudworksThermalState thermalState;
        /**
         * Heat the node receives from the line's heat sources given its position and thermal plan.
         */
        public final double environmentHeat;
        public final long outputSequence;
        public final Map<ResourceLocation, Long> customUpgrades;
        /**
         * Fractional generation left over per resource id; empty for a branch without saved state.
         */
        public final Map<Integer, Double> generationRemainders;
        public final CloudworksGenerationContext environment;
        public final MachineContextSnapshot machineContext;
        public final int x;
        public final int z;
        public final ItemStack machineStack;
        public final List<CloudworksModuleBinding> environmentModules;
        public final Map<String, Double> moduleCostRemainders;
        public final List<ProcessingBatch> processingBatches;
        public final Map<String, CloudworksResourceCredit> processCredits;

        private Node(UUID id, String machineKey, ItemStack machineStack, int x, int z,
              long machineCount, boolean active,
              int progress, int totalTicks, String state, int threads, double energyPerTick, double energyCapacity, int baseTicks,
              boolean executable, double timeMultiplier, double energyMultiplier, double secondaryChanceMultiplier,
              boolean configuredUpgrades, List<Slot> slots,
              List<Stack> inputs, List<Stack> outputs, List<Stack> templates, Operation operation,
              CloudworksThermalPlan thermal, CloudworksThermalState thermalState, long outputSequence,
              UUID physicalNode, String branchId, String rulesKey, Map<ResourceLocation, Long> customUpgrades,
              Map<Integer, Double> generationRemainders, double environmentHeat, CloudworksGenerationContext environment,
              MachineContextSnapshot machineContext, List<CloudworksModuleBinding> environmentModules,
              Map<String, Double> moduleCostRemainders, List<ProcessingBatch> processingBatches,
              Map<String, CloudworksResourceCredit> processCredits, double secondaryInputMultiplier,
              boolean environmentReady) {
            this.id = id;
            this.machineKey = machineKey;
            this.machineStack = machineStack.func_77946_l();
            this.machineStack.func_190920_e(1);
            this.x = x;
            this.z = z;
            this.machineCount = machineCount;
            this.active = active;
            this.progress = progress;
            this.totalTicks = totalTicks;
            this.state = state;
            this.threads = threads;
            this.energyPerTick = energyPerTick;
            this.energyCapacity = energyCapacity;
            this.baseTicks = baseTicks;
            this.executable = executable;
            this.timeMultiplier = timeMultiplier;
            this.energyMultiplier = energyMultiplier;
            this.secondaryChanceMultiplier = secondaryChanceMultiplier;
            this.configuredUpgrades = configuredUpgrades;
            this.slots = Collections.unmodifiableList(new ArrayList<>(slots));
            this.inputs = inputs;
            this.outputs = outputs;
            this.templates = templates;
            this.operation = operation;
            this.thermal = thermal;
            this.thermalState = thermalState;
            this.environmentHeat = environmentHeat;
            this.outputSequence = outputSequence;
            this.physicalNode = physicalNode;
            this.branchId = branchId;
            this.rulesKey = rulesKey;
            this.customUpgrades = Collections.unmodifiableMap(new LinkedHashMap<>(customUpgrades));
            this.generationRemainders = generationRemainders;
            this.environment = environment;
            // A null machine context makes construction throw NullPointerException.
            this.machineContext = Objects.requireNonNull(machineContext);
            this.environmentModules = Collections.unmodifiableList(new ArrayList<>(environmentModules));
            this.moduleCostRemainders = Collections.unmodifiableMap(new LinkedHashMap<>(moduleCostRemainders));
            this.processingBatches = processingBatches;
            this.processCredits = Collections.unmodifiableMap(new LinkedHashMap<>(processCredits));
            this.secondaryInputMultiplier = secondaryInputMultiplier;
            this.environmentReady = environmentReady;
        }
    }

    /**
     * Immutable projection of an auxiliary node with its per-target module effects.
     */
    public static final class Auxiliary {
        public final UUID id;
        public final String typeId;
        public final int x;
        public final int z;
        public final boolean active;
        public final Inventory input;
        /**
         * Keyed by target node id; empty when the auxiliary is inactive or found no targets.
         */
        public final Map<UUID, CloudworksModuleBinding> effects;
        public final Map<String, Double> costRemainders;

        private Auxiliary(UUID id, String typeId, int x, int z, boolean active, Inventory input,
              Map<UUID, CloudworksModuleBinding> effects, Map<String, Double> costRemainders) {
            this.id = id;
            this.typeId = typeId;
            this.x = x;
            this.z = z;
            this.active = active;
            this.input = input;
            this.effects = Collections.unmodifiableMap(new LinkedHashMap<>(effects));
            this.costRemainders = Collections.unmodifiableMap(new LinkedHashMap<>(costRemainders));
        }
    }

    /**
     * One execution slot; role holds the layout role's enum name such as INPUT or OUTPUT, and
     * codec the codec id as a string.
     */
    public static final class Slot {
        public final String id;
        public final String codec;
        public final String role;
        /**
         * Per-machine capacity; rules multiply it by the node's machine count.
         */
        public final int capacity;
        public final boolean multipleConnections;
        public final boolean recipeFilteredInput;

        private Slot(String id, String codec, String role, int capacity, boolean multipleConnections,
              boolean recipeFilteredInput) {
            this.id = id;
            this.codec = codec;
            this.role = role;
            this.capacity = capacity;
            this.multipleConnections = multipleConnections;
            this.recipeFilteredInput = recipeFilteredInput;
        }
    }

    /**
     * One pending batch of a node or branch, ordered by sequence within its list.
     */
    public static final class ProcessingBatch {
        public final int progress;
        public final String state;
        public final long sequence;
        public final Operation operation;

        private ProcessingBatch(int progress, String state, long sequence, Operation operation) {
            this.progress = progress;
            this.state = state;
            this.sequence = sequence;
            this.operation = operation;
        }
    }

    /**
     * Id-based copy of a running operation, with its input, output and chance-output stacks.
     */
    public static final class Operation {
        public final UUID id;
        public final int operations;
        public final int duration;
        public final double extraEnergyPerTick;
        public final boolean completionPrepared;
        public final String recipeId;
        public final double modulePower;
        public final long lifecycleId;
        public final int parallelUnits;
        public final long outputSequence;
        public final ResourceLocation requiredEnvironmentAxis;
        public final List<Stack> inputs;
        public final List<Stack> outputs;
        public final List<Stack> chanceOutputs;

        private Operation(UUID id, int operations, int duration, List<Stack> inputs, List<Stack> outputs,
              List<Stack> chanceOutputs, double extraEnergyPerTick, boolean completionPrepared,
              String recipeId, double modulePower, long lifecycleId, int parallelUnits, long outputSequence,
              ResourceLocation requiredEnvironmentAxis) {
            this.id = id;
            this.operations = operations;
            this.duration = duration;
            this.inputs = inputs;
            this.outputs = outputs;
            this.chanceOutputs = chanceOutputs;
            this.extraEnergyPerTick = extraEnergyPerTick;
            this.completionPrepared = completionPrepared;
            // A null recipe id is stored as an empty string so readers never see null.
            this.recipeId = recipeId == null ? "" : recipeId;
            this.modulePower = modulePower;
            this.lifecycleId = lifecycleId;
            this.parallelUnits = parallelUnits;
            this.outputSequence = outputSequence;
            this.requiredEnvironmentAxis = requiredEnvironmentAxis;
        }
    }

    /**
     * Projected channel; enabled already folds in the environment-source and special-node checks
     * made during projection.
     */
    public static final class Channel {
        public final UUID id;
        public final String mode;
        public final String archetypeId;
        public final boolean enabled;
        /**
         * Resource id to amount; for special channels the amount is the special-node output
         * amount.
         */
        public final Map<Integer, Long> manifest;
        public final Inventory buffer;

        private Channel(UUID id, String mode, String archetypeId, boolean enabled, Map<Integer, Long> manifest, Inventory buffer) {
            this.id = id;
            this.mode = mode;
            // A null archetype id is stored as an empty string.
            this.archetypeId = archetypeId == null ? "" : archetypeId;
            this.enabled = enabled;
            this.manifest = immutable(manifest);
            this.buffer = buffer;
        }
    }

    /**
     * Projected link between node ports, with resource filters as ids and ratio state copied from
     * the line data.
     */
    public static final class Link {
        public final UUID id;
        public final UUID source;
        public final UUID target;
        public final String sourcePort;
        public final String targetPort;
        public final boolean enabled;
        public final int priority;
        public final double ratio;
        /**
         * Copied unchanged from the link's ratio remainder.
         */
        public final double ratioRemainder;
        public final List<Integer> filterResourceIds;

        private Link(UUID id, UUID source, String sourcePort, UUID target, String targetPort, boolean enabled,
              int priority, double ratio, double ratioRemainder, List<Integer> filterResourceIds) {
            this.id = id;
            this.source = source;
            this.sourcePort = sourcePort;
            this.target = target;
            this.targetPort = targetPort;
            this.enabled = enabled;
            this.priority = priority;
            this.ratio = ratio;
            this.ratioRemainder = ratioRemainder;
            // Filter ids keep the link's filter order and cannot be changed afterwards.
            this.filterResourceIds = Collections.unmodifiableList(new ArrayList<>(filterResourceIds));
        }
    }
}
