/*
 * Compiles a detached snapshot of a player's cloud factory into flat, index-addressed arrays, and
 * rebuilds the player's runtime stores (inventories, machines, operations, channels, links,
 * energy, thermal state and cost remainders) to match it. The constructor runs in a fixed order:
 * it assigns dense codec ids, deduplicates machine types by machine key, then walks each line's
 * nodes, channels and auxiliaries, recording per-line index ranges. After that it sorts modules,
 * checks reservations, compiles links in topological order, registers slot groups and marks
 * channel connectivity. The stores are cleared first, so the stores and the per-node and per-line
 * arrays here describe this one snapshot. Most inconsistencies in the snapshot raise
 * IllegalArgumentException during construction.
 */
package mekanism.cloudworks.common.runtime;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;
import mekanism.cloudworks.api.node.CloudworksAuxiliaryNodeType;
import mekanism.cloudworks.api.node.CloudworksPortDefinition;
import mekanism.cloudworks.api.transfer.CloudworksWarehouseCaps;
import mekanism.cloudworks.api.work.PostWorkCapacitySnapshot;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.CloudworksResourceCredit;
import mekanism.cloudworks.common.registry.CloudworksAuxiliaryNodeRegistry;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.service.CloudworksDetachedState;
import mekanism.cloudworks.common.service.CloudworksModuleBinding;
import mekanism.cloudworks.common.service.CloudworksOutputMultiplier;
import mekanism.cloudworks.common.service.CloudworksQuantities;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetype;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;

import net.minecraft.util.ResourceLocation;

public final class CloudworksRuntimeProgram {
    /**
     * Shared zero-length arrays given to every node with no generation outputs and no saved
     * generation remainders, so those nodes allocate nothing.
     */
    private static final int[] NO_RESOURCES = new int[0];
    private static final double[] NO_RATES = new double[0];
    /**
     * Resource-store inventory ids of the three cloud-wide inventories, created in this order from
     * the snapshot right after the stores are cleared.
     */
    final int receiving, transfer, sending;
    final long receivingCapacity, transferCapacity, sendingCapacity;
    /**
     * workRate is at least 1; codecCount is the size of the dense codec id space; infuseCodec is
     * -1 when no "cloudworks:infuse" codec was collected.
     */
    final int workRate, outputMultiplierUnits, codecCount, infuseCodec, initialClock;
    /**
     * Indexed by resource id, the position in the constructor's resources list: codec id,
     * warehouse cap, and the conversion target and units taken from the snapshot's resource rules.
     */
    final int[] resourceCodec, conversionTarget, conversionUnits;
    final long[] resourceCap;
    /**
     * Deduplicated machine types, indexed by type id in order of first appearance of each machine
     * key.
     */
    final MachineType[] types;
    /**
     * Indexed by machine index. physicalRoot points a branch at the node it shares inventories
     * with; physicalEnd is only written for roots and marks one past the last index of that root's
     * group; thermalOwner stays -1 for roots without a thermal plan.
     */
    final int[] baseTicks, threads, nodeBufferMultiplier, physicalRoot, physicalEnd, thermalOwner;
    final String[] branchNames, completionMachineKeys;
    final long[] completionMachineCounts;
    /**
     * Per-node upgrade maps copied from the snapshot and wrapped read-only, so later edits to the
     * snapshot do not reach them.
     */
    final Map<ResourceLocation, Long>[] completionUpgrades;
    final List<CloudworksModuleBinding>[] modules;
    /**
     * Only the bindings of modules that have post-work, kept in the same sorted order as modules;
     * empty nodes share Collections.emptyList().
     */
    final List<CloudworksModuleBinding>[] postWorkModules;
    /**
     * Null for nodes with no post-work module; otherwise a snapshot shared by every node of the
     * same type and scaled machine count.
     */
    final PostWorkCapacitySnapshot[] postWorkCapacities;
    final boolean[] hasPreWork, hasRecipeCandidate, hasWorkStarted, hasWorkCommitted;
    final CloudworksGenerationContext[] environmentContexts;
    final boolean[] completionDiscardsChance;
    final List<QIOResourceDescriptor> resourceDescriptors;
    /**
     * Parallel per-node arrays: generationResources lists resource ids, generationRates the units
     * per energy for each, and generationCodecRates the same rates summed per codec.
     */
    final int[][] generationResources;
    final double[][] generationRates, generationCodecRates;
    final double[] generationTotalRates;
    final double[] machineLoad;
    final CloudworksGenerationPlan[] generationPlans;
    final boolean[] executable, generator, supported;
    final boolean[] recipeEnergy;
    final double[] timeMultiplier, energyMultiplier, secondaryChanceMultiplier, secondaryInputMultiplier;
    final boolean[] environmentReady;
    final boolean[] configuredUpgrades;
    /**
     * Per-line energy flow flags, copied from each line of the snapshot.
     */
    final boolean[] receivingToLine, lineToSending;
    /**
     * Per-line half-open ranges of machine, channel and link indices in the runtime stores, each
     * recorded as the store size before and after that line is added.
     */
    final int[] machineStart, machineEnd, channelStart, channelEnd, linkStart, linkEnd;
    final boolean receivingToCloud, receivingToLines, cloudToSending, linesToSending;
    final int initialCursor;
    final long[] nodeOutputSeeds;
    /**
     * Maps an auxiliary node id to its inventory id; auxiliaryCapacities is keyed by that
     * inventory id, not by the auxiliary id.
     */
    final Map<UUID, Integer> auxiliaryInventories;
    final Map<Integer, Long> auxiliaryCapacities;
    /**
     * Per machine type: the catalog's processing recipes and, separately, its fuel recipes.
     */
    final CloudworksRuntimeRecipe[][] recipes, fuels;
    /**
     * conditionalCandidates is set when any recipe of the type needs an environment axis or
     * belongs to a selection group; decayTypes when the type's recipes are decay contracts.
     */
    final boolean[] conditionalCandidates, decayTypes;
    final CloudworksRuntimeHeatFuel[] heat;
    /**
     * Per node, the recipe whose processing credit is tracked; creditKeys is creditPrefixes plus
     * that recipe's id, so branches of one node keep separate credits.
     */
    final CloudworksRuntimeRecipe[] creditProcesses;
    final String[] creditKeys, creditPrefixes, costNodeKeys;
    final CloudworksThermalPlan[] thermalPlans;
    /**
     * thermalNodes lists nodes with a thermal plan and a nonzero machine count; thermalLinks lists
     * link indices in the heat phase.
     */
    final int[] thermalNodes, thermalLinks, thermalSolarCount;
    final double[] thermalEnvironmentHeat, thermalDissipation;
    /**
     * Codec string to dense id, ids assigned in insertion order; the LinkedHashMap keeps that
     * order when building codec capacities.
     */
    private final Map<String, Integer> codecIds = new LinkedHashMap<>();
    /**
     * Link ids in the same order links are added to the link store, handed to the runtime once
     * every line is compiled.
     */
    private final List<UUID> compiledLinkIds = new ArrayList<>();

    /**
     * catalog supplies recipes, heat fuels, generation plans, the unsupported-machine map and the
     * seed; resources supplies the resource list whose positions serve as resource ids in every
     * array here.
     */
    CloudworksRuntimeProgram(CloudworksDetachedState.View view, CloudworksRuntimeCatalog catalog, List<String> resources,
          CloudworksPlayerRuntime runtime) {
        CloudworksRuntimeResourceStore resourceStore = runtime.resources();
        CloudworksRuntimeMachineStore machines = runtime.machines();
        CloudworksRuntimeChannelStore channels = runtime.channels();
        // Clearing every store first means the ids handed out below are the only contents of those
        // stores, which the per-node and per-line arrays sized from this snapshot rely on.
        resourceStore.clear();
        machines.clear();
        channels.clear();
        runtime.links().clear();
        runtime.energy().clear();
        runtime.costRemainders().clear();
        receiving = inventory(resourceStore, view.receiving);
        transfer = inventory(resourceStore, view.transfer);
        sending = inventory(resourceStore, view.sending);
        receivingCapacity = view.receiving.capacity;
        transferCapacity = view.transfer.capacity;
        sendingCapacity = view.sending.capacity;
        // The copy taken here is wrapped read-only, so later changes to view.resourceDescriptors
        // do not show up in this program.
        resourceDescriptors = Collections.unmodifiableList(new ArrayList<>(view.resourceDescriptors));
        auxiliaryInventories = new LinkedHashMap<>();
        auxiliaryCapacities = new LinkedHashMap<>();
        workRate = Math.max(1, view.workRate);
        outputMultiplierUnits = view.outputMultiplierUnits;
        initialClock = view.generationContext.clockTick();
        // This first pass only collects codec strings, so codecCount is complete before any
        // MachineType sizes its arrays. Link ports count as codecs only when they contain a colon,
        // so plain port names such as "heat_output" stay out of the codec space.
        for (CloudworksDetachedState.Line line : view.lines) {
            for (CloudworksDetachedState.Node node : line.nodes)
                for (CloudworksDetachedState.Slot slot : node.slots) codec(slot.codec);
            for (CloudworksDetachedState.Link link : line.links) {
                if (link.sourcePort.contains(":")) codec(link.sourcePort);
                if (link.targetPort.contains(":")) codec(link.targetPort);
            }
            for (CloudworksDetachedState.Channel channel : line.channels) {
                CloudworksSpecialNodeArchetype archetype = specialArchetype(channel.archetypeId);
                // Special channels with explicit ports contribute their port codecs here too, so
                // channel links can later resolve those codecs to ids.
                if (archetype != null && archetype.explicitPorts())
                    for (CloudworksPortDefinition port : archetype.ports()) codec(port.codec().toString());
            }
        }
        resourceCodec = new int[resources.size()];
        resourceCap = new long[resources.size()];
        conversionTarget = new int[resources.size()];
        conversionUnits = new int[resources.size()];
        // Resource codecs are registered after slot and link codecs, so a codec seen only on a
        // resource still gets an id, after all the others.
        for (int i = 0; i < resources.size(); i++) {
            resourceCodec[i] = codec(catalog.codec(i));
            resourceCap[i] = CloudworksWarehouseCaps.capOf(resources.get(i), view.warehouseItemTypeCap);
            conversionTarget[i] = view.resourceRules.conversionTarget(i);
            conversionUnits[i] = view.resourceRules.conversionUnits(i);
        }
        codecCount = codecIds.size();
        // An infuse codec that no slot, link, channel or resource uses yields -1.
        infuseCodec = codecIds.getOrDefault("cloudworks:infuse", -1);
        // The first node seen with a given machine key defines that type's ports and accepted
        // resources; later nodes with the same key reuse that type id.
        Map<String, Integer> machineIndex = new LinkedHashMap<>();
        List<MachineType> machineTypes = new ArrayList<>();
        List<CloudworksDetachedState.Node> nodes = new ArrayList<>();
        for (CloudworksDetachedState.Line line : view.lines) {
            for (CloudworksDetachedState.Node node : line.nodes) {
                if (!machineIndex.containsKey(node.machineKey)) {
                    machineIndex.put(node.machineKey, machineTypes.size());
                    // MachineType reads codecCount, resourceCodec and codecIds from this instance,
                    // so it must be built after those are complete, which is why type collection
                    // runs only now.
                    machineTypes.add(new MachineType(node, view.resourceRules));
                }
                nodes.add(node);
            }
        }
        types = machineTypes.toArray(new MachineType[0]);
        recipes = new CloudworksRuntimeRecipe[types.length][];
        conditionalCandidates = new boolean[types.length];
        decayTypes = new boolean[types.length];
        fuels = new CloudworksRuntimeRecipe[types.length][];
        heat = new CloudworksRuntimeHeatFuel[types.length];
        boolean[] typeRecipeEnergy = new boolean[types.length];
        // machineIndex iterates in type-id order, so each entry's value is the slot in the
        // per-type arrays that the catalog results are written to.
        for (Map.Entry<String, Integer> entry : machineIndex.entrySet()) {
            heat[entry.getValue()] = catalog.heat(entry.getKey());
            recipes[entry.getValue()] = catalog.recipes(entry.getKey(), false).toArray(new CloudworksRuntimeRecipe[0]);
            fuels[entry.getValue()] = catalog.recipes(entry.getKey(), true).toArray(new CloudworksRuntimeRecipe[0]);
            for (CloudworksRuntimeRecipe recipe : recipes[entry.getValue()])
                conditionalCandidates[entry.getValue()] |= recipe.requiredEnvironmentAxis != null || !recipe.selectionGroup.isEmpty();
            for (CloudworksRuntimeRecipe recipe : recipes[entry.getValue()]) decayTypes[entry.getValue()] |= recipe.decayAmount >= 0L;
            for (CloudworksRuntimeRecipe recipe : recipes[entry.getValue()])
                if (recipe.extraEnergyPerTick > 0D) typeRecipeEnergy[entry.getValue()] = true;
            // A type is a decay type if any recipe has decayAmount of at least 0. Every other
            // recipe of that type must then also be a decay recipe: for example, one recipe with
            // decayAmount 5 and one with -1 throws.
            if (decayTypes[entry.getValue()]) for (CloudworksRuntimeRecipe recipe : recipes[entry.getValue()])
                if (recipe.decayAmount < 0L)
                    throw new IllegalArgumentException("Mixed decay and processing contracts");
            // For types with a heat plan, recipe-filtered input ports are narrowed further. A port
            // on the lava resource's codec accepts only lava, and only when the type's thermal
            // kind is HEAT_GENERATOR. A port on the item-stack codec accepts only the plan's fuel
            // resources.
            CloudworksRuntimeHeatFuel heatPlan = heat[entry.getValue()];
            if (heatPlan != null) {
                MachineType type = types[entry.getValue()];
                int fluid = resourceCodec[heatPlan.lava];
                // When no item-stack codec was collected this is -1, which never equals a port
                // codec because MachineType rejects ports with unknown codecs, so only the fluid
                // branch can apply.
                int item = codecIds.getOrDefault(QIOResourceCodecs.ITEM_STACK_ID.toString(), -1);
                boolean[] fuel = new boolean[resourceCodec.length];
                for (CloudworksRuntimeHeatFuel.Fuel f : heatPlan.fuels) fuel[f.resource] = true;
                for (int p = 0; p < type.portNames.length; p++)
                    if (type.input[p] && type.recipeFilteredInput[p]) {
                        if (type.portCodec[p] == fluid) for (int r = 0; r < resourceCodec.length; r++)
                            type.accepted[p][r] = type.thermalKind == CloudworksThermalPlan.Kind.HEAT_GENERATOR && r == heatPlan.lava;
                        else if (type.portCodec[p] == item) for (int r = 0; r < resourceCodec.length; r++)
                            type.accepted[p][r] = fuel[r];
                    }
            }
        }
        baseTicks = new int[nodes.size()];
        creditProcesses = new CloudworksRuntimeRecipe[nodes.size()];
        creditKeys = new String[nodes.size()];
        creditPrefixes = new String[nodes.size()];
        costNodeKeys = new String[nodes.size()];
        threads = new int[nodes.size()];
        nodeBufferMultiplier = new int[nodes.size()];
        physicalRoot = new int[nodes.size()];
        physicalEnd = new int[nodes.size()];
        thermalOwner = new int[nodes.size()];
        branchNames = new String[nodes.size()];
        completionMachineKeys = new String[nodes.size()];
        completionMachineCounts = new long[nodes.size()];
        completionUpgrades = new Map[nodes.size()];
        modules = new List[nodes.size()];
        postWorkModules = new List[nodes.size()];
        postWorkCapacities = new PostWorkCapacitySnapshot[nodes.size()];
        hasPreWork = new boolean[nodes.size()];
        hasRecipeCandidate = new boolean[nodes.size()];
        hasWorkStarted = new boolean[nodes.size()];
        hasWorkCommitted = new boolean[nodes.size()];
        environmentContexts = new CloudworksGenerationContext[nodes.size()];
        completionDiscardsChance = new boolean[nodes.size()];
        generationResources = new int[nodes.size()][];
        generationRates = new double[nodes.size()][];
        generationCodecRates = new double[nodes.size()][];
        generationTotalRates = new double[nodes.size()];
        // -1 marks a root that has no thermal owner, which compileLinks uses to drop heat links.
        Arrays.fill(thermalOwner, -1);
        machineLoad = new double[nodes.size()];
        nodeOutputSeeds = new long[nodes.size()];
        generationPlans = new CloudworksGenerationPlan[nodes.size()];
        executable = new boolean[nodes.size()];
        generator = new boolean[nodes.size()];
        supported = new boolean[nodes.size()];
        recipeEnergy = new boolean[nodes.size()];
        int lines = view.lines.size();
        timeMultiplier = new double[nodes.size()];
        energyMultiplier = new double[nodes.size()];
        secondaryChanceMultiplier = new double[nodes.size()];
        secondaryInputMultiplier = new double[nodes.size()];
        environmentReady = new boolean[nodes.size()];
        configuredUpgrades = new boolean[nodes.size()];
        receivingToLine = new boolean[lines];
        lineToSending = new boolean[lines];
        machineStart = new int[lines];
        machineEnd = new int[lines];
        channelStart = new int[lines];
        channelEnd = new int[lines];
        linkStart = new int[lines];
        linkEnd = new int[lines];
        // The operation store is sized to one entry per node before any node is bound, and the
        // machine store is linked to it.
        runtime.operations().resize(nodes.size());
        runtime.machines().bindOperations(runtime.operations());
        boolean any = false;
        IntArrayList thermal = new IntArrayList();
        // Nodes whose snapshot carries a thermal plan but whose machine count is 0 are left out;
        // the thermal store is sized with a flag saying whether any thermal node exists.
        for (int i = 0; i < nodes.size(); i++)
            if (nodes.get(i).thermal != null && nodes.get(i).machineCount > 0L) thermal.add(i);
        thermalNodes = thermal.toIntArray();
        any = thermalNodes.length > 0;
        runtime.thermal().resize(nodes.size(), any);
        thermalPlans = new CloudworksThermalPlan[nodes.size()];
        thermalEnvironmentHeat = new double[nodes.size()];
        thermalDissipation = new double[nodes.size()];
        thermalSolarCount = new int[nodes.size()];
        Map<UUID, Integer> machineIds = new HashMap<>();
        Map<UUID, Integer> channelIds = new HashMap<>();
        Map<UUID, Integer> auxIds = new HashMap<>();
        runtime.energy().setCloud(view.energy, view.maxEnergy, view.unlimitedEnergy);
        runtime.energy().setRelays(view.receivingEnergy,view.sendingEnergy,view.receivingCapacity,view.sendingCapacity);
        // Lines are compiled in snapshot order, and each line's nodes, channels and auxiliaries
        // are added as one block so the start/end ranges below stay contiguous.
        for (int li = 0; li < lines; li++) {
            CloudworksDetachedState.Line line = view.lines.get(li);
            runtime.energy().addLine(line.energy, line.maxEnergy);
            receivingToLine[li] = line.energyFlowReceivingToLine;
            lineToSending[li] = line.energyFlowLineToSending;
            machineStart[li] = machines.size();
            for (CloudworksDetachedState.Node node : line.nodes) {
                int type = machineIndex.get(node.machineKey);
                int physical = machines.add(type, node.machineCount, node.active, Math.max(1, node.totalTicks));
                // A node with an empty branchId is its own root. A branch looks up its root by
                // physicalNode in machineIds, so the root must already have been added, in this
                // line or an earlier one; otherwise unboxing the null lookup fails.
                int root = node.branchId.isEmpty() ? physical : machineIds.get(node.physicalNode);
                physicalRoot[physical] = root;
                // Each node added for a root moves that root's end one past itself, so root
                // through physicalEnd[root]-1 spans the root and the branches added after it.
                physicalEnd[root] = physical + 1;
                branchNames[physical] = node.branchId;
                runtime.operations().bindPhysicalRoot(physical, root);
                completionMachineKeys[physical] = node.machineKey;
                completionMachineCounts[physical] = node.machineCount;
                completionUpgrades[physical] = Collections.unmodifiableMap(
                    new HashMap<>(node.customUpgrades));
                MachineExecutionProfile staticProfile = CloudworksRegistries.profile(node.machineStack);
                // Upgrade bindings come first and environment modules are appended; each binding
                // is then rebound to this line and branch, replacing the list entry in place.
                modules[physical] = new ArrayList<>(CloudworksModuleBinding.upgrades(node.physicalNode,
                    node.machineStack, node.machineCount, node.customUpgrades,
                    staticProfile == null ? MachineUpgradePolicy.NONE : staticProfile.upgradePolicy(),
                    node.environment, node.machineContext));
                modules[physical].addAll(node.environmentModules);
                for (int i = 0; i < modules[physical].size(); i++)
                    modules[physical].set(i, modules[physical].get(i).forExecution(line.id, node.branchId));
                // Cost remainders from every node are merged into one runtime map; a later node
                // with the same key overwrites an earlier one.
                runtime.costRemainders().putAll(node.moduleCostRemainders);
                environmentContexts[physical] = node.environment;
                completionDiscardsChance[physical] = modules[physical].stream()
                    .anyMatch(CloudworksModuleBinding::discardsChance);
                machines.restoreOutputSequence(physical, node.outputSequence);
                // The seed mixes the catalog seed with both halves of the owner and node UUIDs;
                // rotating the low halves by 11 and 37 keeps equal high and low halves from
                // cancelling under XOR.
                nodeOutputSeeds[physical] = CloudworksOutputMultiplier.mix(catalog.seed()
                    ^ view.owner.getMostSignificantBits()
                    ^ Long.rotateLeft(view.owner.getLeastSignificantBits(), 11)
                    ^ node.id.getMostSignificantBits()
                    ^ Long.rotateLeft(node.id.getLeastSignificantBits(), 37));
                // put returns the earlier index when a node id repeats, which raises the error
                // after the duplicate has already been added to the machine store.
                if (machineIds.put(node.id, physical) != null)
                    throw new IllegalArgumentException("Duplicate runtime machine");
                // Only roots create input and output inventories; branches bind to their root's,
                // so a root and its branches work from the same resources.
                int inputId = root == physical ? inventory(resourceStore, node.inputs) : machines.input(root);
                int outputId = root == physical ? inventory(resourceStore, node.outputs) : machines.output(root);
                machines.bind(physical, li, inputId, outputId);
                // A type is configurable if any of its ports has the CONFIGURATION role; templates
                // saved for a node of a non-configurable type are rejected rather than dropped.
                boolean configurable = false;
                for (boolean value : types[type].configuration) configurable |= value;
                if (configurable)
                    machines.bindConfiguration(physical, root == physical ? inventory(resourceStore, node.templates)
                        : machines.configuration(root));
                else if (!node.templates.isEmpty())
                    throw new IllegalArgumentException("Template without configuration port");
                // Saved progress is clamped below the total: progress 50 with totalTicks 40
                // becomes 39. totalTicks 0 gives a total of 1 and progress at most 0.
                machines.setProgress(physical, Math.min(node.progress, Math.max(0, node.totalTicks - 1)),
                    Math.max(1, node.totalTicks));
                machines.setState(physical,state(node.state));
                baseTicks[physical] = node.baseTicks;
                threads[physical] = Math.max(1, node.threads);
            // machines.line returns the line index bound just above, so this reads the current
            // line's buffer multiplier.
            nodeBufferMultiplier[physical] = view.lines.get(machines.line(physical)).nodeBufferMultiplier;
                executable[physical] = node.executable;
                recipeEnergy[physical] = typeRecipeEnergy[type];
                costNodeKeys[physical] = node.physicalNode.toString();
                creditPrefixes[physical] = node.branchId + "|";
                // Recipes are scanned before fuels. A recipe takes part when its energyPerInput is
                // not at most 0 or it has prepaid fuel units.
                for (CloudworksRuntimeRecipe[] family : new CloudworksRuntimeRecipe[][]{recipes[type],
                        fuels[type]})
                    for (CloudworksRuntimeRecipe recipe : family)
                        if (!(recipe.energyPerInput <= 0D) || recipe.prepaidFuelUnits > 0L) {
                            // The first such recipe is the default. Any later one with a positive
                            // saved credit under this branch's prefix replaces it, so the last
                            // recipe with a positive credit wins.
                            if (creditProcesses[physical] == null) creditProcesses[physical] = recipe;
                            CloudworksResourceCredit compatible = node.processCredits
                                .get(creditPrefixes[physical] + recipe.recipeId);
                            if (compatible != null && compatible.units > 0D)
                                creditProcesses[physical] = recipe;
                        }
                if (creditProcesses[physical] != null) {
                    creditKeys[physical] = creditPrefixes[physical] + creditProcesses[physical].recipeId;
                    CloudworksResourceCredit compatible = node.processCredits.get(creditKeys[physical]);
                    // A saved credit must still name the same resource descriptor as the chosen
                    // recipe's credit resource; otherwise construction fails instead of carrying
                    // units over to another resource.
                    if (compatible != null) {
                        if (!resourceDescriptors
                            .get(creditProcesses[physical].creditResource).equals(compatible.resource))
                            throw new IllegalArgumentException("Processing credit resource changed");
                        machines.processCredit(physical, compatible.units);
                    }
                }
                timeMultiplier[physical] = node.timeMultiplier;
                energyMultiplier[physical] = node.energyMultiplier;
                secondaryChanceMultiplier[physical] = node.secondaryChanceMultiplier;
                secondaryInputMultiplier[physical] = node.secondaryInputMultiplier;
                environmentReady[physical] = node.environmentReady;
                configuredUpgrades[physical] = node.configuredUpgrades;
                // Load is energy per tick times machine count, threads and work rate: 10 per tick,
                // 4 machines, 2 threads and work rate 1 give 80. An overflow to infinity, NaN, or
                // a negative result throws.
                machineLoad[physical] = node.energyPerTick * node.machineCount * threads[physical] * workRate;
                if (!Double.isFinite(machineLoad[physical]) || machineLoad[physical] < 0D)
                    throw new IllegalArgumentException("Runtime machine load overflow");
                generationPlans[physical] = catalog.generation(node.id);
                // Nodes with neither generation outputs nor saved remainders get the shared empty
                // arrays and an empty remainder configuration.
                if (generationPlans[physical].resourceOutputs().isEmpty() && node.generationRemainders.isEmpty()) {
                    generationResources[physical] = NO_RESOURCES;
                    generationRates[physical] = generationCodecRates[physical] = NO_RATES;
                    machines.configureGenerationRemainders(physical, NO_RATES);
                } else {
                    Map<Integer, Double> rates = new LinkedHashMap<>();
                    for (CloudworksGenerationPlan.ResourceOutput output : generationPlans[physical].resourceOutputs())
                        rates.put(catalog.generationResource(output.resource()), output.unitsPerEnergy());
                    // Resources that only have a saved remainder are added with rate 0, so their
                    // remainders are restored even when the plan no longer produces them.
                    for (Integer resource : node.generationRemainders.keySet()) rates.putIfAbsent(resource, 0D);
                    // More than 64 distinct generation resources on one node are rejected.
                    if (rates.size() > 64) throw new IllegalArgumentException("Too many generation resource types");
                    generationResources[physical] = new int[rates.size()];
                    generationRates[physical] = new double[rates.size()];
                    generationCodecRates[physical] = rates.isEmpty() ? new double[0] : new double[codecCount];
                    double[] configuredRemainders = new double[rates.size()];
                    int outputIndex = 0;
                    for (Map.Entry<Integer, Double> output : rates.entrySet()) {
                        generationResources[physical][outputIndex] = output.getKey();
                        generationRates[physical][outputIndex] = output.getValue();
                        configuredRemainders[outputIndex++] = node.generationRemainders
                            .getOrDefault(output.getKey(), 0D);
                        // Rates are also summed per codec and in total: outputs of 0.5 and 0.25 on
                        // two resources with the same codec add 0.75 to that codec and 0.75 to the
                        // total. A non-finite running total throws.
                        generationCodecRates[physical][resourceCodec[output.getKey()]] += output.getValue();
                        generationTotalRates[physical] += output.getValue();
                        if (!Double.isFinite(generationTotalRates[physical]))
                            throw new IllegalArgumentException("Generation rate overflow");
                    }
                    machines.configureGenerationRemainders(physical, configuredRemainders);
                }
                // A node counts as a generator if the catalog says so or its type has any fuel
                // recipe.
                generator[physical] = catalog.generator(node.id) || fuels[type].length > 0;
                supported[physical] = !catalog.unsupported().containsKey(node.machineKey);
                // A zero machine count drops the thermal plan, but the thermal state is still
                // restored for this index with the null plan.
                thermalPlans[physical] = node.machineCount == 0L ? null : node.thermal;
                runtime.thermal().restore(physical, thermalPlans[physical], node.machineCount,
                    node.thermalState);
                if (thermalPlans[physical] != null) {
                    // Only one node per physical root may carry a thermal plan; a second owner of
                    // the same root is rejected.
                    if (thermalOwner[root] >= 0) throw new IllegalArgumentException("Multiple thermal owners of one node");
                    thermalOwner[root] = physical;
                }
                // Environment heat, dissipation and solar count are copied whenever the snapshot
                // has a thermal plan, even if the count zeroed the plan above.
                if (node.thermal != null) {
                    thermalEnvironmentHeat[physical] = node.environmentHeat;
                    thermalDissipation[physical] = node.thermal.transfer;
                    thermalSolarCount[physical] = node.thermal.solarPanels;
                }
                // The primary operation falls back to one less than the node's output sequence,
                // floored at 0, when the operation itself has no saved sequence; saved processing
                // batches carry their own sequence.
                if (node.operation != null)
                    restoreOperation(runtime, physical, node.operation, node.progress, node.state,
                        Math.max(0L, node.outputSequence - 1L));
                for (CloudworksDetachedState.ProcessingBatch saved : node.processingBatches)
                    restoreOperation(runtime, physical, saved.operation, saved.progress, saved.state, saved.sequence);
                // Selection is reset after all operations of this node are restored.
                runtime.operations().resetSelection(physical);
            }
            machineEnd[li] = machines.size();
            channelStart[li] = channels.size();
            for (CloudworksDetachedState.Channel channel : line.channels) {
                // A special channel's direction must match its mode: archetypes that are sources
                // need RECEIVE_INPUT (mode 0), and every other archetype needs some other mode.
                if (!channel.archetypeId.isEmpty() && CloudworksSpecialNodeArchetypes
                    .require(channel.archetypeId).source() != (mode(channel.mode) == 0)) throw new IllegalArgumentException("Special node direction mismatch");
                // Each channel gets its own buffer and manifest inventories; its ports are fixed
                // here from the archetype or from the links that touch it.
                int physical = channels.add(li, mode(channel.mode), channel.archetypeId, channel.enabled, channel.buffer.capacity,
                    inventory(resourceStore, channel.buffer), inventory(resourceStore, channel.manifest),
                    channelPorts(channel, line));
                if (channelIds.put(channel.id, physical) != null) throw new IllegalArgumentException("Duplicate runtime channel");
            }
            channelEnd[li] = channels.size();
            for (CloudworksDetachedState.Auxiliary auxiliary : line.auxiliaries) {
                int inventory = inventory(resourceStore, auxiliary.input);
                auxiliaryInventories.put(auxiliary.id, inventory);
                auxiliaryCapacities.put(inventory, auxiliary.input.capacity);
                runtime.costRemainders().putAll(auxiliary.costRemainders);
                // Effects whose target is not a machine of this or an earlier line are skipped.
                // For a root, the effect is bound to the root and each of its branches, using each
                // branch's own name.
                for (Map.Entry<UUID, CloudworksModuleBinding> effect : auxiliary.effects.entrySet()) {
                    Integer target = machineIds.get(effect.getKey());
                    if (target == null) continue;
                    for (int node = target; node < physicalEnd[target]; node++) {
                        modules[node].add(effect.getValue().forExecution(line.id, branchNames[node]));
                        completionDiscardsChance[node] |= effect.getValue().discardsChance();
                    }
                }
            }
            // auxIds is filled only after the line's auxiliaries are all created, and compileLinks
            // uses it to resolve link targets.
            for (CloudworksDetachedState.Auxiliary auxiliary : line.auxiliaries)
                auxIds.put(auxiliary.id, auxiliaryInventories.get(auxiliary.id));
        }
        // Snapshots are cached by machine type and scaled count, so nodes of the same type and
        // size share one snapshot instead of rebuilding the codec map.
        PostWorkCapacitySnapshot capacityBase = new PostWorkCapacitySnapshot(resourceDescriptors, Collections.emptyMap());
        Map<Integer, Map<Long, PostWorkCapacitySnapshot>> capacityCache = new HashMap<>();
        for (int node = 0; node < machines.size(); node++) {
            // Modules are ordered by post-work priority, then data id, then source node id with
            // null sources first, so the run order does not depend on the order in which modules
            // were bound.
            modules[node].sort(Comparator.comparingInt((CloudworksModuleBinding module) -> module.handle.getCustomInstance().postWorkPriority())
                .thenComparing(module -> module.handle.getData().id())
                .thenComparing(module -> module.handle.getSourceNodeId(), Comparator.nullsFirst(Comparator.naturalOrder())));
            List<CloudworksModuleBinding> bindings = new ArrayList<>();
            // Post-work bindings are collected in sorted order, and the four callback flags become
            // true when any module of the node has that callback.
            for (CloudworksModuleBinding binding : modules[node]) {
                if (binding.hasPostWork) bindings.add(binding);
                hasPreWork[node] |= binding.callbacks.preWork;
                hasRecipeCandidate[node] |= binding.callbacks.candidate;
                hasWorkStarted[node] |= binding.callbacks.started;
                hasWorkCommitted[node] |= binding.callbacks.committed;
            }
            postWorkModules[node] = bindings.isEmpty() ? Collections.emptyList()
                : Collections.unmodifiableList(bindings);
            if (!bindings.isEmpty()) {
                int type = machines.machineType(node);
                // Capacity scales each codec's per-machine output capacity by machine count times
                // the line buffer multiplier, using the limiting multiply from
                // CloudworksQuantities.
                long nodeCount = CloudworksQuantities.multiplyLimit(machines.machineCount(node),
                    nodeBufferMultiplier[node]);
                Map<Long, PostWorkCapacitySnapshot> byCount = capacityCache.computeIfAbsent(type, ignored -> new HashMap<>());
                PostWorkCapacitySnapshot snapshot = byCount.get(nodeCount);
                if (snapshot == null) {
                    Map<ResourceLocation, Long> codecs = new LinkedHashMap<>();
                    for (Map.Entry<String, Integer> codec : codecIds.entrySet())
                        codecs.put(new ResourceLocation(codec.getKey()),
                            CloudworksQuantities.multiplyLimit(types[type].outputCapacity[codec.getValue()],
                                nodeCount));
                    snapshot = capacityBase.withCodecCapacities(codecs);
                    byCount.put(nodeCount, snapshot);
                }
                postWorkCapacities[node] = snapshot;
            }
            // Reservations are checked once per root, over the batches of the root and all its
            // branches, because they share the root's input inventory.
            if (physicalRoot[node] == node) verifyReservations(resourceStore, machines.input(node), runtime.operations(), node, physicalEnd[node]);
        }
        // Links are compiled only after every line's machines, channels and auxiliaries exist, so
        // ids from any line can be resolved.
        for (int li = 0; li < lines; li++) {
            linkStart[li] = runtime.links().size();
            compileLinks(li, view.lines.get(li), machineIds, channelIds, auxIds, runtime);
            linkEnd[li] = runtime.links().size();
        }
        IntArrayList thermalLinkIndices = new IntArrayList();
        for (int transfer = 0; transfer < runtime.links().size(); transfer++) {
            if (runtime.links().phase(transfer) == CloudworksRuntimeLinkStore.HEAT) thermalLinkIndices.add(transfer);
        }
        thermalLinks = thermalLinkIndices.toIntArray();
        // Group ids form one space: 0 to codecCount-1 are codecs, and codecCount+p is port p of
        // the type. Each resource's group list starts with its own codec id, followed by the ports
        // that accept it.
        int[][] singleInventoryCodec = new int[resourceCodec.length][];
        for (int resource = 0; resource < resourceCodec.length; resource++) singleInventoryCodec[resource] = new int[]{resourceCodec[resource]};
        int[][][] externalGroups = new int[types.length][][];
        int[][][] configurationGroups = new int[types.length][][];
        int[][][] thermalOutputGroups = new int[types.length][][];
        for (int type = 0; type < types.length; type++) {
            MachineType info = types[type];
            externalGroups[type] = new int[resourceCodec.length][];
            configurationGroups[type] = new int[resourceCodec.length][];
            // Only thermal types get per-port output groups; other types register outputs with the
            // codec-only groups.
            if (info.thermal) thermalOutputGroups[type] = new int[resourceCodec.length][];
            for (int resource = 0; resource < resourceCodec.length; resource++) {
                IntArrayList externals = new IntArrayList(), configuration = new IntArrayList();
                externals.add(resourceCodec[resource]); configuration.add(resourceCodec[resource]);
                for (int port = 0; port < info.portNames.length; port++)
                    if (info.input[port] && info.accepted[port][resource]) {
                        // Accepting input ports go to the configuration groups if they are
                        // configuration ports, and to the external input groups otherwise.
                        if (info.configuration[port]) configuration.add(codecCount + port);
                        else externals.add(codecCount + port);
                    }
                externalGroups[type][resource] = externals.toIntArray();
                configurationGroups[type][resource] = configuration.toIntArray();
                if (!info.thermal) continue;
                IntArrayList thermalOutputs = new IntArrayList();
                thermalOutputs.add(resourceCodec[resource]);
                for (int port = 0; port < info.portNames.length; port++)
                    if (!info.input[port] && info.accepted[port][resource])
                        thermalOutputs.add(codecCount + port);
                thermalOutputGroups[type][resource] = thermalOutputs.toIntArray();
            }
        }
        // Groups are registered only on roots, because branches use the root's inventories.
        for (int node = 0; node < machines.size(); node++) {
            if (physicalRoot[node] != node) continue;
            int type = machines.machineType(node);
            resourceStore.registerGroups(machines.input(node),
                codecCount + types[type].portNames.length, externalGroups[type]);
            resourceStore.registerGroups(machines.output(node),
                types[type].thermal ? codecCount + types[type].portNames.length : codecCount,
                types[type].thermal ? thermalOutputGroups[type] : singleInventoryCodec);
            if (machines.configuration(node) >= 0)
                resourceStore.registerGroups(machines.configuration(node),
                    codecCount + types[type].portNames.length, configurationGroups[type]);
        }
        // compiledLinkIds gains one id for each link added, so position i names link i in the link
        // store.
        runtime.setLinkIds(compiledLinkIds.toArray(new UUID[0]));
        // A channel is connected when every resource in its manifest has at least one link of
        // phase 0 or 1 leaving it on that resource's codec that accepts the resource. An empty
        // manifest leaves the channel connected.
        for (int channel = 0; channel < channels.size(); channel++) {
            boolean connected = true;
            for (int slot = resourceStore.first(channels.manifest(channel)); slot >= 0;
                 slot = resourceStore.next(slot)) {
                int resource = resourceStore.resource(slot);
                boolean reachable = false;
                for (int link = 0; link < runtime.links().size(); link++) {
                    byte phase = runtime.links().phase(link);
                    // Only links leaving a channel towards another channel (0) or a machine (1) count.
                    if ((phase != CloudworksRuntimeLinkStore.CHANNEL_INPUT && phase != CloudworksRuntimeLinkStore.CHANNEL_TO_MACHINE)
                        || runtime.links().source(link) != channel
                        || runtime.links().sourcePort(link) != resourceCodec[resource]
                        || !runtime.links().accepts(link, resource)) continue;
                    reachable = true;
                    break;
                }
                if (!reachable) {
                    connected = false;
                    break;
                }
            }
            channels.setConnected(channel, connected);
        }
        receivingToCloud = view.energyFlowReceivingToCloud;
        receivingToLines = view.energyFlowReceivingToLines;
        cloudToSending = view.energyFlowCloudToSending;
        linesToSending = view.energyFlowLinesToSending;
        // The receiving cursor is wrapped into the line range: cursor -1 with 3 lines gives 2, and
        // with no lines the cursor is 0.
        initialCursor = lines == 0 ? 0 : Math.floorMod(view.receivingCursor, lines);
    }

    // Link phases: 0 channel to channel from an input channel, 1 channel to machine, 2 machine to machine,
    // 3 machine to channel, 4 other channel to channel, 5 heat transfer, 6 channel to auxiliary.
    private void compileLinks(int line, CloudworksDetachedState.Line snapshot, Map<UUID,Integer> machines,
                              Map<UUID,Integer> channels, Map<UUID,Integer> auxiliaries, CloudworksPlayerRuntime runtime) {
        // Kahn's topological sort over this line's machine nodes. Only enabled, non-heat links
        // whose two ends are both nodes of this line add edges. The LinkedHashMap makes nodes with
        // no incoming links start in snapshot order.
        Map<UUID, Integer> indegree = new LinkedHashMap<>();
        Map<UUID, Integer> rank = new HashMap<>();
        Map<UUID, List<UUID>> adjacency = new HashMap<>();
        for (CloudworksDetachedState.Node node : snapshot.nodes) indegree.put(node.id,0);
        for (CloudworksDetachedState.Link link : snapshot.links) if (link.enabled && !thermalLink(link, machines)
            && indegree.containsKey(link.source) && indegree.containsKey(link.target)) {
            indegree.merge(link.target,1,Integer::sum);
            adjacency.computeIfAbsent(link.source,ignored -> new ArrayList<>()).add(link.target);
        }
        List<UUID> order = new ArrayList<>();
        indegree.forEach((id,degree) -> {if (degree == 0) order.add(id);});
        for (int index = 0; index < order.size(); index++) {
            UUID source = order.get(index); rank.put(source,index);
            for (UUID target : adjacency.getOrDefault(source,Collections.emptyList()))
                if (indegree.merge(target,-1,Integer::sum) == 0) order.add(target);
        }
        // If some node never reaches indegree 0, a cycle exists among machine links and the line
        // is rejected.
        if (order.size() != snapshot.nodes.size()) throw new IllegalArgumentException("Cyclic runtime topology");
        List<CloudworksDetachedState.Link> sorted = new ArrayList<>(snapshot.links);
        // Links are ordered by their source's topological rank, with sources that are not nodes,
        // such as channels, at -1 and so first; within a rank, higher priority comes first.
        // Because the sort is stable, ties keep snapshot order.
        sorted.sort(Comparator.comparingInt((CloudworksDetachedState.Link link) -> rank.getOrDefault(link.source,-1))
            .thenComparing(Comparator.comparingInt((CloudworksDetachedState.Link link) -> link.priority).reversed()));
        for (CloudworksDetachedState.Link link : sorted) {
            if (!link.enabled) continue;
            Integer fromMachine = machines.get(link.source), toMachine = machines.get(link.target);
            Integer fromChannel = channels.get(link.source), toChannel = channels.get(link.target);
            Integer toAuxiliary = auxiliaries.get(link.target);
            byte phase; int from, to, sourcePort, targetPort;
            // Port lookups return -1 when no port of that name and direction exists, which the
            // missing-port check below turns into an error.
            if (fromMachine != null && toMachine != null) { phase = CloudworksRuntimeLinkStore.MACHINE_TO_MACHINE;
                from = fromMachine; to = toMachine;
                sourcePort = types[runtime.machines().machineType(from)].port(link.sourcePort,false);
                targetPort = types[runtime.machines().machineType(to)].port(link.targetPort,true);
                // A heat link is moved to the thermal owners of both ends' roots; it is skipped,
                // without error and without a link id, when either root has no owner.
                if (thermalLink(link, machines)) { phase = CloudworksRuntimeLinkStore.HEAT;
                    from = thermalOwner[physicalRoot[from]]; to = thermalOwner[physicalRoot[to]];
                    if (from < 0 || to < 0) continue;
                } }
            else if (fromChannel != null && toMachine != null) { phase = CloudworksRuntimeLinkStore.CHANNEL_TO_MACHINE; from = fromChannel; to = toMachine;
                CloudworksPortDefinition source = channelPort(runtime.channels(), from, link.sourcePort);
                if (!source.canOutput()) throw new IllegalArgumentException("Invalid channel source");
                // A channel port's codec not among the collected codecs gives -1, which the
                // missing-port check rejects.
                sourcePort = codecIds.getOrDefault(source.codec().toString(),-1);
                targetPort = types[runtime.machines().machineType(to)].port(link.targetPort,true); }
            else if (fromMachine != null && toChannel != null) { phase = CloudworksRuntimeLinkStore.MACHINE_TO_CHANNEL; from = fromMachine; to = toChannel;
                CloudworksPortDefinition target = channelPort(runtime.channels(), to, link.targetPort);
                if (!target.canInput()) throw new IllegalArgumentException("Invalid channel target");
                sourcePort = types[runtime.machines().machineType(from)].port(link.sourcePort,false);
                targetPort = codecIds.getOrDefault(target.codec().toString(),-1); }
            else if (fromChannel != null && toChannel != null) {
                byte fromMode = runtime.channels().mode(fromChannel), toMode = runtime.channels().mode(toChannel);
                CloudworksPortDefinition source = channelPort(runtime.channels(), fromChannel, link.sourcePort);
                CloudworksPortDefinition target = channelPort(runtime.channels(), toChannel, link.targetPort);
            if (!source.canOutput() || !target.canInput() || !source.codec().equals(target.codec())) throw new IllegalArgumentException("Invalid runtime channel link");
                // A channel-to-channel link is phase 0 when it leaves a receive or transfer input
                // channel, and phase 4 otherwise; both ends must use the same codec.
                phase = fromMode == CloudworksRuntimeChannelStore.RECEIVE_INPUT || fromMode == CloudworksRuntimeChannelStore.TRANSFER_INPUT ? CloudworksRuntimeLinkStore.CHANNEL_INPUT : CloudworksRuntimeLinkStore.CHANNEL_OUTPUT;
                from = fromChannel; to = toChannel; sourcePort = codecIds.getOrDefault(source.codec().toString(),-1);
                targetPort = codecIds.getOrDefault(target.codec().toString(),-1);
                if (sourcePort != targetPort) throw new IllegalArgumentException("Mismatched runtime channel ports");
            } else if (fromChannel != null && toAuxiliary != null) {
                CloudworksPortDefinition source = channelPort(runtime.channels(), fromChannel, link.sourcePort);
                // Auxiliary targets resolve their port through the auxiliary's registered type;
                // both ends share one codec, so the target port id is the source port id.
                CloudworksPortDefinition target = auxiliaryPort(snapshot, link.target, link.targetPort);
                if (!source.canOutput() || !target.canInput() || !source.codec().equals(target.codec())) throw new IllegalArgumentException("Invalid auxiliary input link");
                phase = CloudworksRuntimeLinkStore.AUXILIARY_INPUT; from = fromChannel; to = toAuxiliary;
                sourcePort = codecIds.getOrDefault(source.codec().toString(),-1);
                targetPort = sourcePort;
            } else throw new IllegalArgumentException("Missing runtime link endpoint");
            if (sourcePort < 0 || targetPort < 0) throw new IllegalArgumentException("Missing runtime port");
            // Filter resource ids become a plain int array; the ratio and its remainder are passed
            // to the link store as saved.
            runtime.links().add(line,phase,from,to,sourcePort,targetPort,
                link.filterResourceIds.stream().mapToInt(Integer::intValue).toArray(),
                link.ratio, link.ratioRemainder);
            compiledLinkIds.add(link.id);
        }
    }

    /**
     * A new codec gets the current map size as its id, so ids are dense and follow first use: the
     * first three distinct codecs get 0, 1 and 2.
     */
    private int codec(String codec) {
        return codecIds.computeIfAbsent(codec, ignored -> codecIds.size());
    }

    private static CloudworksSpecialNodeArchetype specialArchetype(String id) {
        return id == null || id.isEmpty() ? null : CloudworksSpecialNodeArchetypes.get(id);
    }

    /**
     * Special archetypes with explicit ports use those ports. Otherwise the ports are the distinct
     * port names of every link in the line that touches this channel, enabled or not, in link
     * order, each built by the channel mode's port factory.
     */
    private static List<CloudworksPortDefinition> channelPorts(CloudworksDetachedState.Channel channel,
                                                               CloudworksDetachedState.Line line) {
        CloudworksSpecialNodeArchetype archetype = specialArchetype(channel.archetypeId);
        if (archetype != null && archetype.explicitPorts()) return archetype.ports();
        LinkedHashSet<String> codecs = new LinkedHashSet<>();
        for (CloudworksDetachedState.Link link : line.links) {
            if (channel.id.equals(link.source)) codecs.add(link.sourcePort);
            if (channel.id.equals(link.target)) codecs.add(link.targetPort);
        }
        List<CloudworksPortDefinition> ports = new ArrayList<>(codecs.size());
        for (String codec : codecs) ports.add(channelMode(mode(channel.mode)).port(codec));
        return ports;
    }

    /**
     * Finds the auxiliary with the given id in this line and returns its registered type's port
     * with that id; an unregistered type is skipped, and no match throws.
     */
    private CloudworksPortDefinition auxiliaryPort(CloudworksDetachedState.Line line, UUID id, String port) {
        for (CloudworksDetachedState.Auxiliary auxiliary : line.auxiliaries) {
            if (!auxiliary.id.equals(id)) continue;
            CloudworksAuxiliaryNodeType type = CloudworksAuxiliaryNodeRegistry.get(auxiliary.typeId);
            if (type == null) continue;
            for (CloudworksPortDefinition candidate : type.ports()) if (candidate.id().equals(port)) return candidate;
        }
        throw new IllegalArgumentException("Unknown auxiliary port");
    }

    /**
     * A link is a heat link only when both ends are machines and it runs from a port named
     * "heat_output" to one named "heat_input".
     */
    private boolean thermalLink(CloudworksDetachedState.Link link, Map<UUID,Integer> machines) {
        Integer source=machines.get(link.source), target=machines.get(link.target);
        return source!=null&&target!=null&&link.sourcePort.equals("heat_output")&&
            link.targetPort.equals("heat_input");
    }

    private static int inventory(CloudworksRuntimeResourceStore store, CloudworksDetachedState.Inventory inventory) {
        return inventory(store, inventory.contents);
    }

    /**
     * Creates a new inventory and adds each saved amount; every call makes a fresh inventory id.
     */
    private static int inventory(CloudworksRuntimeResourceStore store, Map<Integer, Long> contents) {
        int id = store.createInventory();
        contents.forEach((resource, amount) -> store.add(id, resource, amount));
        return id;
    }

    /**
     * Each stack is added and then its reserved amount reserved; a reservation the store refuses
     * is rejected.
     */
    private static int inventory(CloudworksRuntimeResourceStore store, List<CloudworksDetachedState.Stack> contents) {
        int id = store.createInventory();
        for (CloudworksDetachedState.Stack stack : contents) {
            store.add(id, stack.resourceId, stack.amount);
            if (!store.reserve(id, stack.resourceId, stack.reserved))
                throw new IllegalArgumentException("Invalid runtime stack reservation");
        }
        return id;
    }

    /**
     * Merges stacks by resource, keeping first-seen order and summing with addExact, so two stacks
     * of 3 and 4 of one resource give one entry of 7. An overflowing sum raises
     * ArithmeticException.
     */
    private static CloudworksRuntimeRecipe.Allocation allocation(List<CloudworksDetachedState.Stack> stacks) {
        Map<Integer, Long> totals = new LinkedHashMap<>();
        for (CloudworksDetachedState.Stack stack : stacks) totals.merge(stack.resourceId, stack.amount, Math::addExact);
        int[] ids = new int[totals.size()]; long[] amounts = new long[ids.length]; int i=0;
        for (Map.Entry<Integer, Long> stack : totals.entrySet()) {
            ids[i] = stack.getKey(); amounts[i++] = stack.getValue();
        }
        return new CloudworksRuntimeRecipe.Allocation(ids, amounts);
    }

    /**
     * Checks both directions. Each slot's reserved amount must equal the total reserved by batch
     * inputs of the root and its branches for that resource, and each reserved total must match
     * what the store reports for the inventory. Batches with null inputs reserve nothing.
     */
    private static void verifyReservations(CloudworksRuntimeResourceStore store, int inventory,
                                           CloudworksRuntimeOperationStore operations, int node, int physicalEnd) {
        java.util.HashMap<Integer,Long> reserved=new java.util.HashMap<>();
        for (int sibling=node;sibling<physicalEnd;sibling++) for (CloudworksRuntimeBatch batch:
            operations.batches(sibling)) { CloudworksRuntimeRecipe.Allocation inputs=batch.inputs;
            if (inputs == null) continue; for (int i=0;i<inputs.ids.length;i++)
                reserved.merge(inputs.ids[i],inputs.amounts[i],Math::addExact); }
        for (int slot=store.first(inventory);slot>=0;slot=store.next(slot))
            if (store.reservedAt(slot)!=reserved.getOrDefault(store.resource(slot),0L))
                throw new IllegalArgumentException("Runtime promise reservation mismatch");
        for (Map.Entry<Integer,Long> entry:reserved.entrySet())
            if (store.reserved(inventory,entry.getKey())!=entry.getValue())
                throw new IllegalArgumentException("Runtime promise reservation missing");
    }

    /**
     * Mode codes 0 to 3 in this order; compileLinks and the direction check rely on 0 being
     * RECEIVE_INPUT and 1 being TRANSFER_INPUT.
     */
    static byte mode(String mode) {
        return switch (mode) {
            case "RECEIVE_INPUT" -> 0;
            case "TRANSFER_INPUT" -> 1;
            case "TRANSFER_OUTPUT" -> 2;
            case "SEND_OUTPUT" -> 3;
            default -> throw new IllegalArgumentException("Unknown runtime channel mode");
        };
    }

    private static CloudworksPortDefinition channelPort(CloudworksRuntimeChannelStore channels, int channel, String id) {
        for (CloudworksPortDefinition port : channels.ports(channel))
            if (port.id().equals(id)) return port;
        throw new IllegalArgumentException("Unknown runtime channel port: "+id);
    }

    /**
     * The inverse of mode, mapping each code back to the channel node mode used to build ports.
     */
    private static CloudworksChannelNode.Mode channelMode(byte mode) {
        return switch (mode) {
            case 0 -> CloudworksChannelNode.Mode.RECEIVE_INPUT;
            case 1 -> CloudworksChannelNode.Mode.TRANSFER_INPUT;
            case 2 -> CloudworksChannelNode.Mode.TRANSFER_OUTPUT;
            case 3 -> CloudworksChannelNode.Mode.SEND_OUTPUT;
            default -> throw new IllegalArgumentException("Unknown runtime channel mode");
        };
    }

    /**
     * Any name not listed, including "READY", maps to 1, which state(byte) turns back into
     * "READY"; codes 20 to 23 appear out of numeric order but each name keeps one code.
     */
    public static byte state(String value) { return switch(value) { case "OFF"->0; case "RUNNING"->2;
        case "WAITING_INPUT"->3; case "WAITING_OUTPUT"->4; case "WAITING_POWER"->5; case "GENERATING"->6;
        case "WAITING_FUEL"->7; case "UNSUPPORTED_RECIPE"->8; case "WAITING_SUNLIGHT"->9;
        case "WAITING_WIND"->10; case "WAITING_HEAT"->11; case "NO_GENERATION"->12; case "NO_RECIPE"->13;
        case "INSUFFICIENT_INPUT"->14; case "NO_MATCHING_RECIPE"->15; case "MISSING_INPUT"->16;
        case "NO_MATCHING_FUEL"->17; case "INSUFFICIENT_FUEL"->18; case "WAITING_TEMPLATE"->19;
        case "WAITING_ENVIRONMENT"->23; case "DECAYING"->20; case "DECAY_BLOCKED"->21; case "WAITING_TIME"->22;
        default->1; }; }
    /**
     * The inverse of state(String) for codes 0 to 23; any other code throws instead of falling
     * back.
     */
    public static String state(byte value) { return switch(value) { case 0->"OFF"; case 1->"READY";
        case 2->"RUNNING"; case 3->"WAITING_INPUT"; case 4->"WAITING_OUTPUT"; case 5->"WAITING_POWER";
        case 6->"GENERATING"; case 7->"WAITING_FUEL"; case 8->"UNSUPPORTED_RECIPE";
        case 9->"WAITING_SUNLIGHT"; case 10->"WAITING_WIND"; case 11->"WAITING_HEAT";
        case 12->"NO_GENERATION"; case 13->"NO_RECIPE"; case 14->"INSUFFICIENT_INPUT";
        case 15->"NO_MATCHING_RECIPE"; case 16->"MISSING_INPUT"; case 17->"NO_MATCHING_FUEL";
        case 18->"INSUFFICIENT_FUEL"; case 19->"WAITING_TEMPLATE"; case 22->"WAITING_TIME";
        case 23->"WAITING_ENVIRONMENT"; case 20->"DECAYING"; case 21->"DECAY_BLOCKED";
        default->throw new IllegalArgumentException("Unknown runtime machine state"); }; }
    /**
     * Restores a saved operation into the operation store. Any selection is cleared first, then
     * the recipe state, inputs, outputs and chance outputs are restored.
     */
    private static void restoreOperation(CloudworksPlayerRuntime runtime, int index, CloudworksDetachedState.Operation operation,
                                         int presentationProgress, String presentationState, long fallbackSequence) {
        CloudworksRuntimeOperationStore operations = runtime.operations();
        operations.select(index, null);
        operations.restore(index, operation.operations, operation.duration, allocation(operation.inputs),
            allocation(operation.outputs), allocation(operation.chanceOutputs),
            operation.extraEnergyPerTick, operation.completionPrepared, operation.recipeId);
        operations.current(index).id = operation.id; operations.current(index).requiredEnvironmentAxis= operation.requiredEnvironmentAxis; operations.setModulePower(index, operation.modulePower);
        operations.setLifecycleId(index, operation.lifecycleId);
        // A saved output sequence of 0 or more is kept; a negative one is replaced by the caller's
        // fallback.
        operations.setParallelism(index,operation.parallelUnits,operation.outputSequence>=0L?operation.outputSequence:fallbackSequence);
        // Presentation progress is clamped to one less than the operation's duration and replaces
        // the progress set earlier from the node's totals.
        runtime.machines().setProgress(index, Math.min(presentationProgress,
            operation.duration - 1), operation.duration);
        runtime.machines().setState(index, state(presentationState));
    }

    /**
     * Port layout of one machine type, built from the slots of the first node with that key.
     * Capacities are summed per codec, and accepted[p][r] says whether port p takes resource r.
     */
    final class MachineType {
        final boolean thermal;
        final CloudworksThermalPlan.Kind thermalKind;
        final long[] inputCapacity;
        final long[] outputCapacity;
        final long[] configurationCapacity;
        final String[] portNames;
        final int[] portCodec;
        final long[] portCapacity;
        final boolean[] input, configuration, recipeFilteredInput;
        final boolean[][] accepted;

        MachineType(CloudworksDetachedState.Node node, CloudworksDetachedState.ResourceRules rules) {
            // A type counts as thermal when any slot uses the heat codec; thermalKind is null when
            // the defining node has no thermal plan.
            thermal = node.slots.stream().anyMatch(slot -> CloudworksThermalPlan.HEAT.toString()
                .equals(slot.codec));
            thermalKind=node.thermal==null?null:node.thermal.kind;
            inputCapacity = new long[codecCount]; outputCapacity = new long[codecCount];
            configurationCapacity = new long[codecCount]; portNames = new String[node.slots.size()];
            portCodec = new int[node.slots.size()]; portCapacity = new long[node.slots.size()];
            input = new boolean[node.slots.size()]; configuration = new boolean[node.slots.size()];
            recipeFilteredInput=new boolean[node.slots.size()];
            accepted = new boolean[node.slots.size()][];
            for (int i = 0; i < node.slots.size(); i++) {
                CloudworksDetachedState.Slot slot = node.slots.get(i);
                // Every slot codec was registered in the constructor's first pass, so -1 here
                // means a slot outside that pass.
                int codec = codecIds.getOrDefault(slot.codec,-1);
                if(codec<0) throw new IllegalArgumentException("Uncompiled runtime codec");
                portNames[i] = slot.id; portCodec[i] = codec; portCapacity[i]=slot.capacity;
                configuration[i] = "CONFIGURATION".equals(slot.role);
                recipeFilteredInput[i]=slot.recipeFilteredInput;
                // Configuration slots count as inputs for acceptance and grouping, but their
                // capacity goes to configurationCapacity rather than inputCapacity. Capacities for
                // one codec add up with the limiting add, e.g. two item slots of 64 give 128.
                input[i] = "INPUT".equals(slot.role) || configuration[i];
                boolean output = "OUTPUT".equals(slot.role);
                if (configuration[i]) configurationCapacity[codec] = CloudworksQuantities.addLimit(configurationCapacity[codec], slot.capacity);
                else if (input[i]) inputCapacity[codec] = CloudworksQuantities.addLimit(inputCapacity[codec], slot.capacity);
                if (output) outputCapacity[codec] = CloudworksQuantities.addLimit(outputCapacity[codec], slot.capacity);
                accepted[i] = new boolean[resourceCodec.length];
                // A port accepts a resource only when their codecs match and the resource rules
                // allow it: input rules for input and configuration ports, output rules for output
                // ports; ports of any other role accept nothing.
                for (int resource=0;resource<resourceCodec.length;resource++)
                    accepted[i][resource]=resourceCodec[resource]==codec&&
                        (input[i]?rules.acceptsInput(node.rulesKey,slot.id,resource)
                            :output&&rules.allowsOutput(node,resource,slot.id,slot.codec));
            }
        }

        /**
         * Matches by name and direction, so an input and an output port may share a name; -1 when
         * neither matches.
         */
        int port(String id, boolean inputPort) {
            for (int i=0;i<portNames.length;i++)
                if(portNames[i].equals(id)&&input[i]==inputPort) return i;
            return -1;
        }
    }
}
