/*
 * Builds the per-machine resource rules used at the execution boundary from a set of production
 * lines. It first keeps one capability record per distinct machine key and notes whether any input
 * slot takes the infuse codec. It then freezes each adapter's recipes through the symbols cache to
 * map output symbol ids to the ports they may leave by, adding ports from recorded operations and
 * from environment generation plans. Next it maps each input or configuration port to the symbol
 * ids recipes accept there. Last, it derives item-to-infuse conversions when infusion is used and
 * packs everything into ResourceRules.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksInfuseResourceCodec;
import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.common.data.CloudworksOperation;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.recipe.CloudworksFrozenRecipeView;
import mekanism.cloudworks.common.recipe.CloudworksRecipeBatch;
import mekanism.cloudworks.common.registry.CloudworksMachineAdapters;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;

/** Inspects installed machine adapters and environment snapshots to create execution-boundary resource rules. */
public final class CloudworksNodeResourceRules {
    private CloudworksNodeResourceRules() {
    }

    /**
     * Creates native resource rules without environment generation outputs.
     */
    public static CloudworksDetachedState.ResourceRules prepare(List<ProductionLineData> lines, CloudworksResourceSymbols symbols) {
        // An empty generation map means no node or branch contributes generation ports.
        return prepare(lines, symbols, Collections.emptyMap());
    }

    /**
     * Creates native resource rules from persistent routes and snapped recipes.
     */
    public static CloudworksDetachedState.ResourceRules prepare(List<ProductionLineData> lines, CloudworksResourceSymbols symbols,
          Map<UUID, CloudworksGenerationPlan> generation) {
        // Keyed by capability key with putIfAbsent, so the first node seen for a key supplies the
        // slots and adapters for every node sharing that key; the linked map keeps line order, so
        // later stages iterate deterministically.
        Map<String, MachineNodeData.MachineCapabilities> machines = new LinkedHashMap<>();
        boolean usesInfusion = false;
        for (ProductionLineData line : lines) {
            for (MachineNodeData node : line.machines()) {
                MachineNodeData.MachineCapabilities capabilities = node.capabilities();
                machines.putIfAbsent(capabilities.keyString(), capabilities);
                // Machines without a slot layout cannot set usesInfusion, which only gates whether
                // item-to-infuse conversions are built below.
                if (capabilities.slots() != null) {
                    for (MachineSlotLayout.Slot slot : capabilities.slots().slots()) {
                        if (slot.role() == MachineSlotLayout.PortRole.INPUT && slot.codecId().equals(CloudworksInfuseResourceCodec.ID)) {
                            usesInfusion = true;
                        }
                    }
                }
            }
        }
        Map<String, Map<Integer, Set<String>>> affinity = new LinkedHashMap<>();
        Map<String, List<CloudworksFrozenRecipeView.Entry>> entriesByMachine = new LinkedHashMap<>();
        for (MachineNodeData.MachineCapabilities capabilities : machines.values()) {
            List<CloudworksFrozenRecipeView.Entry> entries = new ArrayList<>();
            for (CloudworksMachineAdapter adapter : capabilities.allAdapters()) {
                // The cache key joins the machine key, the adapter class and its registration id,
                // so one adapter frozen for two machine keys is cached under two entries; an empty
                // result adds no entries.
                symbols.cachedFreeze(capabilities.keyString() + ':' + adapter.getClass().getName() + '#' +
                      CloudworksMachineAdapters.registrationId(adapter), adapter).ifPresent(frozen -> entries.addAll(frozen.entries()));
            }
            Map<Integer, Set<String>> ports = new LinkedHashMap<>();
            for (CloudworksFrozenRecipeView.Entry entry : entries) {
                for (int i = 0; i < entry.outputTemplate().size(); i++) {
                    CloudworksResourceStack output = entry.outputTemplate().get(i);
                    String port = entry.outputPort(i);
                    // An empty port means the recipe leaves the output unrouted; it is still
                    // recorded under "". A named port must resolve to an OUTPUT slot of the same
                    // codec, otherwise the whole prepare call throws, including when the machine
                    // has no slot layout.
                    if (!port.isEmpty()) {
                        MachineSlotLayout.Slot slot = capabilities.slots() == null ? null : capabilities.slots().find(port);
                        if (slot == null || slot.role() != MachineSlotLayout.PortRole.OUTPUT ||
                              !slot.codecId().equals(output.descriptor().getCodecId())) {
                            throw new IllegalArgumentException("Recipe output references an incompatible port: " + port);
                        }
                    }
                    ports.computeIfAbsent(symbols.id(output.descriptor()), ignored -> new HashSet<>()).add(port);
                }
                // Chance outputs are recorded under their own port without the slot check above,
                // and choice outputs are always recorded as unrouted.
                for (CloudworksRecipeBatch.ChanceOutput chance : entry.chanceOutputTemplate()) {
                    ports.computeIfAbsent(symbols.id(chance.descriptor()), ignored -> new HashSet<>()).add(chance.port());
                }
                for (CloudworksResourceStack choice : entry.choiceOutputTemplate()) {
                    ports.computeIfAbsent(symbols.id(choice.descriptor()), ignored -> new HashSet<>()).add("");
                }
            }
            for (ProductionLineData line : lines) {
                for (MachineNodeData node : line.machines()) {
                    // For every node sharing this key that has operations, each operation output
                    // is mapped to every OUTPUT slot of its codec; for example, an output whose
                    // codec matches two output slots adds both slot ids. Nodes whose execution
                    // layout is null are skipped.
                    if (capabilities.keyString().equals(node.capabilities().keyString()) && node.hasOperations()) {
                        MachineSlotLayout layout = CloudworksNodeMechanisms.executionSlots(node);
                        if (layout == null) {
                            continue;
                        }
                        for (CloudworksOperation operation : node.allOperations()) {
                            for (CloudworksResourceStack output : operation.outputs()) {
                                for (MachineSlotLayout.Slot slot : layout.slots()) {
                                    if (slot.role() == MachineSlotLayout.PortRole.OUTPUT && slot.codecId().equals(output.descriptor().getCodecId())) {
                                        ports.computeIfAbsent(symbols.id(output.descriptor()), ignored -> new HashSet<>()).add(slot.id());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            affinity.put(capabilities.keyString(), ports);
            entriesByMachine.put(capabilities.keyString(), entries);
        }
        for (ProductionLineData line : lines) {
            for (MachineNodeData node : line.machines()) {
                // This lookup cannot miss, because every node's key was added to affinity in the
                // loop above; generation plans are looked up by node id and by each branch's
                // derived id.
                Map<Integer, Set<String>> ports = affinity.get(node.capabilities().keyString());
                addGenerationPorts(ports, generation.get(node.nodeId()), symbols);
                for (CloudworksNodeMechanisms.Branch branch : node.capabilities().branches()) {
                    addGenerationPorts(ports, generation.get(CloudworksNodeMechanisms.branchId(node.nodeId(), branch.id)), symbols);
                }
            }
        }
        // Shape is machine key, then port id, then the set of accepted symbol ids.
        Map<String, Map<String, Set<Integer>>> configuration = new LinkedHashMap<>();
        // The code treats a descriptor's index in this list as its symbol id when filling the
        // accepted sets below.
        List<QIOResourceDescriptor> known = symbols.descriptors();
        entriesByMachine.forEach((key, entries) -> {
            Map<String, Set<Integer>> ports = new LinkedHashMap<>();
            MachineSlotLayout layout = machines.get(key).slots();
            // Ports that any recipe of this machine names explicitly, used below to keep unnamed
            // inputs off slots reserved for named ones.
            Set<String> explicitInputs = new HashSet<>();
            for (CloudworksFrozenRecipeView.Entry entry : entries) {
                for (int i = 0; i < entry.inputCount(); i++) {
                    if (!entry.inputPort(i).isEmpty()) {
                        explicitInputs.add(entry.inputPort(i));
                    }
                }
            }
            // Recipe-filtered input slots are listed up front with an empty accepted set, so they
            // appear in the rules even when no recipe input matches them; this is skipped for
            // machines with a thermal capability.
            if (layout != null && machines.get(key).thermal() == null) {
                for (MachineSlotLayout.Slot slot : layout.slots()) {
                    if (slot.role() == MachineSlotLayout.PortRole.INPUT && slot.recipeFilteredInput()) {
                        ports.put(slot.id(), new HashSet<>());
                    }
                }
            }
            for (CloudworksFrozenRecipeView.Entry entry : entries) {
                for (int i = 0; i < entry.inputCount(); i++) {
                    String port = entry.inputPort(i);
                    // For an unnamed input, sized becomes true when some INPUT slot of the same
                    // codec is not named by any recipe. Then explicitly named filtered slots are
                    // skipped; otherwise every filtered input slot is used. Each chosen slot
                    // accepts only known descriptors of its own codec that the matcher passes.
                    // Example: filtered item slots A (named) and B (unnamed) give sized true, so
                    // only B gains ids; with only A present, A gains them.
                    if (port.isEmpty()) {
                        boolean sized = false;
                        if (layout != null) {
                            for (MachineSlotLayout.Slot slot : layout.slots()) {
                                if (slot.role() == MachineSlotLayout.PortRole.INPUT &&
                                      slot.codecId().equals(entry.inputCodec(i)) && !explicitInputs.contains(slot.id())) {
                                    sized = true;
                                }
                            }
                        }
                        if (layout != null) {
                            for (MachineSlotLayout.Slot slot : layout.slots()) {
                                if (slot.role() == MachineSlotLayout.PortRole.INPUT && slot.recipeFilteredInput() &&
                                      (!sized || !explicitInputs.contains(slot.id()))) {
                                    Set<Integer> accepted = ports.computeIfAbsent(slot.id(), ignored -> new HashSet<>());
                                    for (int id = 0; id < known.size(); id++) {
                                        if (slot.codecId().equals(known.get(id).getCodecId()) && entry.inputMatcher(i).test(known.get(id))) {
                                            accepted.add(id);
                                        }
                                    }
                                }
                            }
                        }
                        // Unnamed inputs never fall through to the named-port handling.
                        continue;
                    }
                    // A named port missing from the layout, or one that is recipe-filtered,
                    // accepts every known descriptor the matcher passes, with no codec check; a
                    // named slot that is not recipe-filtered gets no accepted set here.
                    MachineSlotLayout.Slot slot = layout == null ? null : layout.find(port);
                    if (slot == null || slot.recipeFilteredInput()) {
                        Set<Integer> accepted = ports.computeIfAbsent(port, ignored -> new HashSet<>());
                        for (int id = 0; id < known.size(); id++) {
                            if (entry.inputMatcher(i).test(known.get(id))) {
                                accepted.add(id);
                            }
                        }
                    }
                }
            }
            // Configuration ports follow the same rule as named inputs.
            for (CloudworksFrozenRecipeView.Entry entry : entries) {
                for (int i = 0; i < entry.configurationCount(); i++) {
                    MachineSlotLayout.Slot slot = layout == null ? null : layout.find(entry.configurationPort(i));
                    if (slot == null || slot.recipeFilteredInput()) {
                        Set<Integer> accepted = ports.computeIfAbsent(entry.configurationPort(i), ignored -> new HashSet<>());
                        for (int id = 0; id < known.size(); id++) {
                            if (entry.configurationMatcher(i).test(known.get(id))) {
                                accepted.add(id);
                            }
                        }
                    }
                }
            }
            configuration.put(key, ports);
        });
        Map<Integer, CloudworksDetachedState.Conversion> conversions = new LinkedHashMap<>();
        // Only when some input slot takes the infuse codec: each item-stack descriptor with an
        // infusion contract maps from its symbol id to the id of its infuse output and the amount
        // it yields.
        if (usesInfusion) {
            List<QIOResourceDescriptor> resources = symbols.descriptors();
            for (int i = 0; i < resources.size(); i++) {
                QIOResourceDescriptor resource = resources.get(i);
                if (QIOResourceCodecs.ITEM_STACK_ID.equals(resource.getCodecId())) {
                    CloudworksNativeContracts.Infusion infusion = CloudworksNativeContracts.infusion(resource);
                    if (infusion != null) {
                        int output = symbols.id(infusion.output);
                        conversions.put(i, new CloudworksDetachedState.Conversion(output, infusion.amount));
                    }
                }
            }
        }
        // Collects every codec index whose name equals the infuse codec id; a codec's position in
        // the codecs list is its type number.
        Set<Integer> infuseTypes = new HashSet<>();
        List<String> codecs = symbols.codecs();
        for (int i = 0; i < codecs.size(); i++) {
            if (CloudworksInfuseResourceCodec.ID.toString().equals(codecs.get(i))) {
                infuseTypes.add(i);
            }
        }
        return new CloudworksDetachedState.ResourceRules(conversions, infuseTypes, affinity, configuration);
    }

    /**
     * A null plan adds nothing; otherwise each generated resource adds its port under the
     * resource's symbol id, in the same map the recipe outputs filled.
     */
    private static void addGenerationPorts(Map<Integer, Set<String>> affinity,
          CloudworksGenerationPlan plan, CloudworksResourceSymbols symbols) {
        if (plan == null) {
            return;
        }
        for (CloudworksGenerationPlan.ResourceOutput output : plan.resourceOutputs()) {
            affinity.computeIfAbsent(symbols.id(output.resource()), ignored -> new HashSet<>()).add(output.port());
        }
    }
}
