/*
 * Turns captured production lines into a read-only lookup of processing recipes, fuel recipes,
 * generation plans, heat fuels and refusal reasons, with every resource reduced to an integer id
 * from the symbol table. The public prepare overloads funnel into the package-private one. That
 * one walks each node that is not frozen by a missing mod, and each of its branches, and collects
 * the adapters of each distinct key only once. It then registers output and credit resources with
 * the symbols and converts each frozen entry into a CloudworksRuntimeRecipe of parallel arrays.
 * The accessors only read the finished maps; the symbol table is the one thing prepare mutates.
 */
package mekanism.cloudworks.common.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.recipe.CloudworksAsyncRecipeAdmission;
import mekanism.cloudworks.common.recipe.CloudworksFrozenRecipeView;
import mekanism.cloudworks.common.recipe.CloudworksRecipeBatch;
import mekanism.cloudworks.common.registry.CloudworksMachineAdapters;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.service.CloudworksDetachedState;
import mekanism.cloudworks.common.service.CloudworksNativeContracts;
import mekanism.cloudworks.common.service.CloudworksResourceSymbols;

public final class CloudworksRuntimeCatalog {

    /**
     * Returned for nodes without a plan, so generation(node) never yields null.
     */
    private static final CloudworksGenerationPlan ZERO_GENERATION = CloudworksGenerationPlan.constant(0D);
    /**
     * Keyed by machine key string or by "key|branch=id"; this map holds entries with no
     * per-operation energy, and fuels holds the rest.
     */
    private final Map<String, List<CloudworksRuntimeRecipe>> recipes;
    private final Map<String, List<CloudworksRuntimeRecipe>> fuels;
    private final Map<UUID, CloudworksGenerationPlan> generation;
    /**
     * Key to refusal reason, filled only for keys that produced no entries at all and are not heat
     * types.
     */
    private final Map<String, String> unsupported;
    private final List<String> codecs;
    private final long seed;
    private final Map<String, CloudworksRuntimeHeatFuel> heat;
    /**
     * Each resource output named by any generation plan, mapped to its symbol id.
     */
    private final Map<QIOResourceDescriptor, Integer> generationResources;

    private CloudworksRuntimeCatalog(Map<String, List<CloudworksRuntimeRecipe>> recipes,
          Map<String, List<CloudworksRuntimeRecipe>> fuels,
          Map<UUID, CloudworksGenerationPlan> generation, Map<String, String> unsupported,
          List<String> codecs,
          long seed, Map<String, CloudworksRuntimeHeatFuel> heat,
          Map<QIOResourceDescriptor, Integer> generationResources) {
        // The maps are built locally in prepare and not kept elsewhere, so wrapping is enough; the
        // codec list comes from the symbol table and is copied instead.
        this.recipes = Collections.unmodifiableMap(recipes);
        this.fuels = Collections.unmodifiableMap(fuels);
        this.generation = Collections.unmodifiableMap(generation);
        this.unsupported = Collections.unmodifiableMap(unsupported);
        this.codecs = Collections.unmodifiableList(new ArrayList<>(codecs));
        this.seed = seed;
        this.heat = Collections.unmodifiableMap(heat);
        this.generationResources = Collections.unmodifiableMap(generationResources);
    }

    /**
     * Passes no heat fuel, so preparation throws if any machine or branch has a FUELWOOD or
     * HEAT_GENERATOR thermal plan.
     */
    public static CloudworksRuntimeCatalog prepare(CloudworksDetachedState.Capture capture,
          CloudworksResourceSymbols symbols, List<ProductionLineData> lines) {
        return prepare(capture, symbols, lines, null);
    }

    public static CloudworksRuntimeCatalog prepare(CloudworksDetachedState.Capture capture,
          CloudworksResourceSymbols symbols, List<ProductionLineData> lines,
          CloudworksRuntimeHeatFuel frozenHeatFuel) {
        // Generation plans are derived from the capture's origin snapshot and its view's
        // generation context.
        return prepare(capture, symbols, lines, frozenHeatFuel,
              CloudworksNativeContracts.generationPlans(capture.originSnapshot(),
                    capture.view().generationContext));
    }

    static CloudworksRuntimeCatalog prepare(CloudworksDetachedState.Capture capture,
          CloudworksResourceSymbols symbols, List<ProductionLineData> lines,
          CloudworksRuntimeHeatFuel frozenHeatFuel,
          Map<UUID, CloudworksGenerationPlan> generation) {
        Map<String, FrozenMachine> views = new LinkedHashMap<>();
        Set<String> heatTypes = new LinkedHashSet<>();
        for (ProductionLineData line : lines) {
            for (MachineNodeData node : line.machines()) {
                // Nodes frozen by a missing mod add no keys, heat types or recipes.
                if (node.frozenByMissingMod()) {
                    continue;
                }
                MachineNodeData.MachineCapabilities machine = node.capabilities();
                if (machine.thermal() != null && (
                      machine.thermal().kind == CloudworksThermalPlan.Kind.FUELWOOD
                            || machine.thermal().kind ==
                               CloudworksThermalPlan.Kind.HEAT_GENERATOR)) {
                    heatTypes.add(machine.keyString());
                }
                // Many nodes can share one machine key; only the first one seen is collected, and
                // the rest reuse its view.
                if (!views.containsKey(machine.keyString())) {
                    views.put(machine.keyString(), collect(machine, symbols));
                }
                for (CloudworksNodeMechanisms.Branch branch : machine.branches()) {
                    // Branches get their own key, e.g. machine key "m" with branch id 2 becomes
                    // "m|branch=2", so their recipes never mix with the machine's own.
                    String key = machine.keyString() + "|branch=" + branch.id;
                    if (!views.containsKey(key)) {
                        views.put(key, collect(key, branch.adapters, symbols));
                    }
                    if (branch.thermal != null && (
                          branch.thermal.kind == CloudworksThermalPlan.Kind.FUELWOOD
                                || branch.thermal.kind ==
                                   CloudworksThermalPlan.Kind.HEAT_GENERATOR)) {
                        heatTypes.add(key);
                    }
                }
            }
        }
        // If two plans output the same resource, the later put stores the id again for that same
        // descriptor.
        Map<QIOResourceDescriptor, Integer> generationResources = new LinkedHashMap<>();
        for (CloudworksGenerationPlan plan : generation.values()) {
            for (CloudworksGenerationPlan.ResourceOutput output : plan.resourceOutputs()) {
                generationResources.put(output.resource(), symbols.id(output.resource()));
            }
        }
        // Only the side effect of assigning ids is wanted here, so return values are ignored;
        // every credit and output resource of every collected entry is registered before any
        // recipe is converted.
        for (FrozenMachine view : views.values()) {
            for (CloudworksFrozenRecipeView.Entry entry : view.entries) {
                if (entry.definition() != null && entry.definition().creditResource() != null) {
                    symbols.id(entry.definition().creditResource());
                }
                for (CloudworksResourceStack output : entry.outputTemplate()) {
                    symbols.id(output.descriptor());
                }
                for (CloudworksRecipeBatch.ChanceOutput output : entry.chanceOutputTemplate()) {
                    symbols.id(output.descriptor());
                }
                for (CloudworksResourceStack output : entry.choiceOutputTemplate()) {
                    symbols.id(output.descriptor());
                }
            }
        }
        Map<String, CloudworksRuntimeHeatFuel> heat = new LinkedHashMap<>();
        if (!heatTypes.isEmpty()) {
            // Heat fuel must arrive already frozen; it is required only when at least one heat
            // type was found.
            if (frozenHeatFuel == null) {
                throw new IllegalStateException("Heat fuel contract was not pre-frozen on the server thread");
            }
            CloudworksRuntimeHeatFuel plan = frozenHeatFuel;
            // Every heat type shares the same frozen fuel plan.
            for (String type : heatTypes) {
                heat.put(type, plan);
            }
        }
        Map<String, List<CloudworksRuntimeRecipe>> recipes = new LinkedHashMap<>();
        Map<String, List<CloudworksRuntimeRecipe>> fuels = new LinkedHashMap<>();
        Map<String, String> unsupported = new LinkedHashMap<>();
        for (Map.Entry<String, FrozenMachine> machine : views.entrySet()) {
            List<CloudworksRuntimeRecipe> processing = new ArrayList<>();
            List<CloudworksRuntimeRecipe> fuel = new ArrayList<>();
            for (CloudworksFrozenRecipeView.Entry entry : machine.getValue().entries) {
                CloudworksRuntimeRecipe recipe = freeze(entry, symbols);
                // The definition is attached after freezing, so freeze itself reads it only
                // through the entry.
                recipe.definition = entry.definition();
                // Positive per-operation energy marks an entry as fuel; zero or negative energy
                // makes it processing.
                if (entry.energyPerOperation() > 0D) {
                    fuel.add(recipe);
                } else {
                    processing.add(recipe);
                }
            }
            long continuous = processing.stream().filter(candidate -> candidate.energyPerInput > 0D)
                  .count();
            // Power-driven recipes must have the key to themselves: with 3 processing entries of
            // which 2 draw energy per input, or with 3 of 3 plus one fuel entry, this throws.
            if (continuous > 0L && (continuous != processing.size() || !fuel.isEmpty())) {
                throw new IllegalArgumentException(
                      "Power-driven and ordinary processing contracts cannot share an execution entry");
            }
            // Both lists are stored for every key, even when empty, so recipes(type, fuel) finds
            // the key.
            recipes.put(machine.getKey(), Collections.unmodifiableList(processing));
            fuels.put(machine.getKey(), Collections.unmodifiableList(fuel));
            // A refusal counts only when nothing froze for the key and the key is not served by
            // heat fuel instead.
            if (processing.isEmpty() && fuel.isEmpty() && machine.getValue().refusal != null &&
                !heat.containsKey(machine.getKey())) {
                unsupported.put(machine.getKey(), machine.getValue().refusal);
            }
        }
        return new CloudworksRuntimeCatalog(recipes, fuels, generation, unsupported,
              symbols.codecs(),
              capture.originSnapshot().transactionSeed(), heat, generationResources);
    }

    private static FrozenMachine collect(MachineNodeData.MachineCapabilities machine,
          CloudworksResourceSymbols symbols) {
        return collect(machine.keyString(), machine.adapters(), symbols);
    }

    /**
     * Concatenates the frozen entries of each adapter in adapter order; when an adapter cannot be
     * frozen, its rejection reason replaces any earlier one, so the last refusal wins.
     */
    private static FrozenMachine collect(String key, List<CloudworksMachineAdapter> adapters,
          CloudworksResourceSymbols symbols) {
        List<CloudworksFrozenRecipeView.Entry> entries = new ArrayList<>();
        String refusal = null;
        for (CloudworksMachineAdapter adapter : adapters) {
            // The cache key combines the machine key, the adapter class and its registration id,
            // so the same adapter under another key is frozen separately.
            Optional<CloudworksFrozenRecipeView> view = symbols.cachedFreeze(
                  key + ":" + adapter.getClass().getName() + "#" +
                  CloudworksMachineAdapters.registrationId(adapter), adapter);
            if (view.isPresent()) {
                entries.addAll(view.get().entries());
            } else {
                refusal = CloudworksAsyncRecipeAdmission.rejectionReason(adapter);
            }
        }
        return new FrozenMachine(entries, refusal);
    }

    private static CloudworksRuntimeRecipe freeze(CloudworksFrozenRecipeView.Entry entry,
          CloudworksResourceSymbols symbols) {
        // For continuous or prepaid contracts, the first input's single resource is registered;
        // this cast requires the first input to be an Ingredient.
        if (entry.definition() != null &&
            (entry.definition().energyPerInput() > 0D || entry.definition().prepaidFuelUnits() > 0L)) {
            QIOResourceDescriptor primary = ((CloudworksRecipeSpec.Ingredient) entry.definition().inputs().get(0))
                  .matcher().singleResource();
            if (primary != null) {
                symbols.id(primary);
            }
        }
        List<CloudworksResourceStack> output = entry.outputTemplate();
        int[] ids = new int[output.size()];
        long[] amounts = new long[ids.length];
        boolean[] scalable = new boolean[ids.length];
        // Fixed outputs become three parallel arrays indexed alike: symbol id, amount and whether
        // the output scales.
        for (int index = 0; index < ids.length; index++) {
            ids[index] = symbols.id(output.get(index).descriptor());
            amounts[index] = output.get(index).amount();
            scalable[index] = entry.scalableOutput(index);
        }
        List<CloudworksRecipeBatch.ChanceOutput> chance = entry.chanceOutputTemplate();
        int[] chanceIds = new int[chance.size()];
        long[] chanceAmounts = new long[chance.size()];
        double[] chances = new double[chance.size()];
        for (int index = 0; index < chance.size(); index++) {
            chanceIds[index] = symbols.id(chance.get(index).descriptor());
            chanceAmounts[index] = chance.get(index).amount();
            chances[index] = chance.get(index).chance();
        }
        long[] demands = new long[entry.inputCount()];
        boolean[] gasInputs = new boolean[demands.length];
        int[][] matches = new int[demands.length][];
        for (int ingredient = 0; ingredient < demands.length; ingredient++) {
            demands[ingredient] = entry.inputAmount(ingredient);
            // An ingredient is flagged as gas when its codec id equals the gas stack codec.
            gasInputs[ingredient] = QIOResourceCodecs.GAS_STACK_ID.equals(entry.inputCodec(ingredient));
            matches[ingredient] = symbols.matchingResources(entry, ingredient,
                  entry.inputMatcher(ingredient));
        }
        List<CloudworksResourceStack> choices = entry.choiceOutputTemplate();
        int[] choiceIds = new int[choices.size()];
        // An exclusive pool must share one amount and one codec: amounts 4 and 4 pass, 4 and 2
        // throw; an empty pool gives choiceAmount 0.
        long choiceAmount = choices.isEmpty() ? 0L : choices.get(0).amount();
        for (int index = 0; index < choices.size(); index++) {
            if (choices.get(index).amount() != choiceAmount) {
                throw new IllegalArgumentException("Exclusive output candidates have different quantities");
            }
            if (!choices.get(index).descriptor().getCodecId()
                  .equals(choices.get(0).descriptor().getCodecId())) {
                throw new IllegalArgumentException("Exclusive output pool spans different codecs");
            }
            choiceIds[index] = symbols.id(choices.get(index).descriptor());
        }
        int[][] configuration = new int[entry.configurationCount()][];
        for (int index = 0; index < configuration.length; index++) {
            // Configuration slots are numbered after the inputs, so with 2 inputs configuration
            // slot 0 is matched as slot 2.
            configuration[index] = symbols.matchingResources(entry, entry.inputCount() + index,
                  entry.configurationMatcher(index));
        }
        // Entries without a definition keep the recipe's own defaults for every field set below.
        CloudworksRuntimeRecipe result = new CloudworksRuntimeRecipe(demands, matches, ids, amounts,
              chanceIds, chanceAmounts, chances, entry.fixedDuration(), entry.energyPerOperation(),
              choiceIds, choiceAmount, entry.sunlightRequired(), configuration,
              entry.decayAmount(), entry.extraEnergyPerTick(), gasInputs, scalable,
              entry.outputMultiplierEnabled(), entry.outputSeed(), entry.recipeIdentity());
        if (entry.definition() != null) {
            result.operationsPerCycle = entry.definition().operationsPerCycle();
        }
        if (entry.definition() != null) {
            result.requiredEnvironmentAxis = entry.definition().requiredEnvironmentAxis();
            result.selectionGroup = entry.definition().selectionGroup();
            result.selectionPriority = entry.definition().selectionPriority();
            result.energyPerInput = entry.definition().energyPerInput();
            result.unitsPerOutput = entry.definition().unitsPerOutput();
            // Set when either secondary gas or secondary fluid inputs are enabled.
            result.secondaryGasInputs = entry.definition().secondaryGasInputs() ||
                                        entry.definition().secondaryFluidInputs();
            result.nativeSecondaryMode = entry.definition().nativeSecondaryMode();
            result.secondaryInputs = new boolean[demands.length];
            // An ingredient is secondary only when its codec matches a secondary kind the
            // definition enables, e.g. a fluid input with only secondary gas enabled stays
            // primary.
            for (int ingredient = 0; ingredient < demands.length; ingredient++) {
                result.secondaryInputs[ingredient] =
                      (entry.definition().secondaryGasInputs() &&
                       QIOResourceCodecs.GAS_STACK_ID.equals(entry.inputCodec(ingredient))) ||
                      (entry.definition().secondaryFluidInputs() &&
                       QIOResourceCodecs.FLUID_STACK_ID.equals(entry.inputCodec(ingredient)));
            }
            result.prepaidFuelUnits = entry.definition().prepaidFuelUnits();
            if (entry.definition().creditResource() != null) {
                result.creditResource = symbols.id(entry.definition().creditResource());
            }
            if (result.energyPerInput > 0D || result.prepaidFuelUnits > 0L) {
                // Continuous and prepaid contracts need at least one input and may not have chance
                // outputs.
                if (demands.length < 1 || chanceIds.length != 0) {
                    throw new IllegalArgumentException(
                          "Continuous resource contract must have an exact primary input");
                }
                // A power-driven recipe must be one input matching exactly one resource, producing
                // one fixed output, with no configuration, no choice pool and no per-operation
                // energy.
                if (result.energyPerInput > 0D && (
                      demands.length != 1 || configuration.length != 0 ||
                      matches[0].length != 1 ||
                      ids.length != 1 || choiceIds.length != 0 ||
                      entry.energyPerOperation() > 0D)) {
                    throw new IllegalArgumentException("Invalid power-driven output");
                }
                if (result.energyPerInput > 0D) {
                    // The credit becomes the single resource the input matches, replacing any
                    // credit resource set from the definition above.
                    result.creditResource = matches[0][0];
                }
            }
        }
        return result;
    }

    List<CloudworksRuntimeRecipe> recipes(String type, boolean fuel) {
        // Unknown types yield an empty list rather than null.
        return (fuel ? fuels : recipes).getOrDefault(type, java.util.Collections.emptyList());
    }

    CloudworksGenerationPlan generation(UUID node) {
        return generation.getOrDefault(node, ZERO_GENERATION);
    }

    /**
     * True only for nodes that have an explicit plan, unlike generation(node), which falls back to
     * zero.
     */
    boolean generator(UUID node) {
        return generation.containsKey(node);
    }

    int generationResource(QIOResourceDescriptor resource) {
        // The resource must be one of the generation outputs registered in prepare; otherwise the
        // null lookup result cannot be unboxed.
        return generationResources.get(resource);
    }

    Map<String, String> unsupported() {
        return unsupported;
    }

    String codec(int resource) {
        // Indexed by symbol id, as read from the symbol table at the end of prepare.
        return codecs.get(resource);
    }

    long seed() {
        return seed;
    }

    CloudworksRuntimeHeatFuel heat(String type) {
        // Null for any type that is not a heat type.
        return heat.get(type);
    }

    /**
     * Frozen entries for one key, plus the last adapter refusal seen while collecting them.
     */
    private static final class FrozenMachine {

        final List<CloudworksFrozenRecipeView.Entry> entries;
        final String refusal;

        FrozenMachine(List<CloudworksFrozenRecipeView.Entry> entries, String refusal) {
            this.entries = entries;
            this.refusal = refusal;
        }
    }
}
