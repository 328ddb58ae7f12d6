/*
 * Holds one recipe in a compact numeric form and answers two questions for it: how much of a
 * store's stock a batch of operations would take, and what that batch produces. Every constructor
 * leads to one validating constructor, which copies each array and works out the sorted set of
 * accepted resources. It also sets two flags that decide whether inputs can be filled greedily or
 * need the max-flow solver in Flow. The allocate family turns per-operation demands into an
 * Allocation of resource ids and amounts. The outputs methods build an Allocation from fixed,
 * chance and exclusive-choice results, drawing randomness either from a caller's generator or from
 * generators seeded per output, so the same seeds give the same results.
 */
package mekanism.cloudworks.common.runtime;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;
import java.util.SplittableRandom;

import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.common.service.CloudworksOutputMultiplier;
import mekanism.cloudworks.common.service.CloudworksQuantities;

import net.minecraft.util.ResourceLocation;

public final class CloudworksRuntimeRecipe {

    /**
     * Amount each ingredient takes per operation; the constructor rejects zero or less, so every
     * entry is positive.
     */
    final long[] demands;
    /**
     * For each ingredient, the resource ids that may satisfy it; one allocation can draw a single
     * ingredient from several of these ids at once.
     */
    final int[][] matches;
    final int[] outputIds;
    /**
     * chanceIds, chanceAmounts and chances are parallel arrays whose equal length the constructor
     * checks, with each chance kept within 0 to 1.
     */
    final int[] chanceIds;
    final long[] outputAmounts;
    final long[] chanceAmounts;
    final double[] chances;
    final int duration;
    final double fuelEnergy;
    /**
     * Exclusive outputs: each operation yields choiceAmount of exactly one of these ids, picked
     * uniformly; choiceAmount is zero exactly when this array is empty.
     */
    final int[] choiceIds;
    final long choiceAmount;
    /**
     * Fields without final are set after construction; when secondaryGasInputs is true,
     * allocateSecondary scales demands and secondaryInputs must hold one flag per ingredient.
     */
    boolean secondaryGasInputs;
    boolean[] secondaryInputs;
    int nativeSecondaryMode;
    final boolean sunlightRequired;
    /**
     * Groups of resource ids; configured requires at least one id from each group to be present in
     * the inventory.
     */
    final int[][] configuration;
    /**
     * -1 means no decay; zero or more is accepted only for a recipe with one ingredient and no
     * outputs, configuration, fuel energy or extra energy.
     */
    final long decayAmount;
    final double extraEnergyPerTick;
    final boolean[] gasInputs;
    final boolean[] scalableOutputs;
    final boolean scalableSecondary;
    /**
     * XORed with the node seed in the seeded outputs method, so different recipes on one node draw
     * from different random streams.
     */
    final long outputSeed;
    int operationsPerCycle = 1;
    final String recipeId;
    ResourceLocation requiredEnvironmentAxis;
    String selectionGroup = "";
    int selectionPriority;
    double energyPerInput;
    long unitsPerOutput;
    /**
     * Divisor in allocatePrepaid: how many units one charge of the first ingredient covers.
     */
    long prepaidFuelUnits;
    int creditResource = -1;
    CloudworksRecipeSpec definition;
    /**
     * Sorted, duplicate-free union of all matches; binary search on it maps a resource id to its
     * slot in allocation arrays and flow vertices.
     */
    private final int[] resources;
    /**
     * True when no resource id appears in two different ingredients, which lets allocate fill
     * ingredients one by one without the flow solver.
     */
    private final boolean independentIngredients;
    /**
     * True when no ingredient lists the same id twice; independentInputLimit needs this so summing
     * alternatives never counts one stock twice.
     */
    private final boolean uniqueMatches;

    /**
     * Each shorter constructor forwards to the next longer one, ending at the full one. The
     * defaults are: no choices, no sunlight requirement, no configuration, decay -1, zero extra
     * energy, no gas inputs, all outputs and secondaries scalable, seed 0 and an empty id.
     */
    public CloudworksRuntimeRecipe(
        long[] demands,
        int[][] matches,
        int[] outputIds,
        long[] outputAmounts,
        int[] chanceIds,
        long[] chanceAmounts,
        double[] chances,
        int duration,
        double fuelEnergy
    ) {
        this(demands, matches, outputIds, outputAmounts, chanceIds, chanceAmounts, chances, duration, fuelEnergy, new int[0], 0, false);
    }

    public CloudworksRuntimeRecipe(
        long[] demands,
        int[][] matches,
        int[] outputIds,
        long[] outputAmounts,
        int[] chanceIds,
        long[] chanceAmounts,
        double[] chances,
        int duration,
        double fuelEnergy,
        int[] choiceIds,
        long choiceAmount,
        boolean sunlightRequired
    ) {
        this(demands, matches, outputIds, outputAmounts, chanceIds, chanceAmounts, chances, duration, fuelEnergy, choiceIds, choiceAmount, sunlightRequired, new int[0][]);
    }

    public CloudworksRuntimeRecipe(
        long[] demands,
        int[][] matches,
        int[] outputIds,
        long[] outputAmounts,
        int[] chanceIds,
        long[] chanceAmounts,
        double[] chances,
        int duration,
        double fuelEnergy,
        int[] choiceIds,
        long choiceAmount,
        boolean sunlightRequired,
        int[][] configuration
    ) {
        this(demands, matches, outputIds, outputAmounts, chanceIds, chanceAmounts, chances, duration, fuelEnergy, choiceIds, choiceAmount, sunlightRequired, configuration, -1);
    }

    public CloudworksRuntimeRecipe(
        long[] demands,
        int[][] matches,
        int[] outputIds,
        long[] outputAmounts,
        int[] chanceIds,
        long[] chanceAmounts,
        double[] chances,
        int duration,
        double fuelEnergy,
        int[] choiceIds,
        long choiceAmount,
        boolean sunlightRequired,
        int[][] configuration,
        long decayAmount
    ) {
        this(demands, matches, outputIds, outputAmounts, chanceIds, chanceAmounts, chances, duration, fuelEnergy, choiceIds, choiceAmount, sunlightRequired, configuration, decayAmount, 0D);
    }

    public CloudworksRuntimeRecipe(
        long[] demands,
        int[][] matches,
        int[] outputIds,
        long[] outputAmounts,
        int[] chanceIds,
        long[] chanceAmounts,
        double[] chances,
        int duration,
        double fuelEnergy,
        int[] choiceIds,
        long choiceAmount,
        boolean sunlightRequired,
        int[][] configuration,
        long decayAmount,
        double extraEnergyPerTick
    ) {
        this(demands, matches, outputIds, outputAmounts, chanceIds, chanceAmounts, chances, duration, fuelEnergy, choiceIds, choiceAmount, sunlightRequired, configuration,
            decayAmount, extraEnergyPerTick, new boolean[demands.length]);
    }

    public CloudworksRuntimeRecipe(
        long[] demands,
        int[][] matches,
        int[] outputIds,
        long[] outputAmounts,
        int[] chanceIds,
        long[] chanceAmounts,
        double[] chances,
        int duration,
        double fuelEnergy,
        int[] choiceIds,
        long choiceAmount,
        boolean sunlightRequired,
        int[][] configuration,
        long decayAmount,
        double extraEnergyPerTick,
        boolean[] gasInputs
    ) {
        this(demands, matches, outputIds, outputAmounts, chanceIds, chanceAmounts, chances, duration, fuelEnergy, choiceIds, choiceAmount, sunlightRequired, configuration,
            decayAmount, extraEnergyPerTick, gasInputs, allScalable(outputIds.length), true, 0L);
    }

    public CloudworksRuntimeRecipe(
        long[] demands,
        int[][] matches,
        int[] outputIds,
        long[] outputAmounts,
        int[] chanceIds,
        long[] chanceAmounts,
        double[] chances,
        int duration,
        double fuelEnergy,
        int[] choiceIds,
        long choiceAmount,
        boolean sunlightRequired,
        int[][] configuration,
        long decayAmount,
        double extraEnergyPerTick,
        boolean[] gasInputs,
        boolean[] scalableOutputs,
        boolean scalableSecondary,
        long outputSeed
    ) {
        this(demands, matches, outputIds, outputAmounts, chanceIds, chanceAmounts, chances, duration, fuelEnergy, choiceIds, choiceAmount, sunlightRequired, configuration,
            decayAmount, extraEnergyPerTick, gasInputs, scalableOutputs, scalableSecondary, outputSeed, "");
    }

    /**
     * Validates every array length and value, throwing IllegalArgumentException at the first
     * violation, and stores clones, so later changes to the caller's arrays don't reach the
     * recipe.
     */
    public CloudworksRuntimeRecipe(
        long[] demands,
        int[][] matches,
        int[] outputIds,
        long[] outputAmounts,
        int[] chanceIds,
        long[] chanceAmounts,
        double[] chances,
        int duration,
        double fuelEnergy,
        int[] choiceIds,
        long choiceAmount,
        boolean sunlightRequired,
        int[][] configuration,
        long decayAmount,
        double extraEnergyPerTick,
        boolean[] gasInputs,
        boolean[] scalableOutputs,
        boolean scalableSecondary,
        long outputSeed,
        String recipeId
    ) {
        this.demands = demands.clone();
        this.matches = new int[matches.length][];
        // Collects each accepted id once, in first-seen order, before the sort below.
        IntArrayList unique = new IntArrayList();
        // Each ingredient needs one demand per alternatives list, and each output list needs
        // parallel amounts (and chances) of the same length.
        if (demands.length != matches.length || outputIds.length != outputAmounts.length || chanceIds.length != chanceAmounts.length || chanceIds.length != chances.length) {
            throw new IllegalArgumentException("Malformed runtime recipe");
        }
        for (int i = 0; i < matches.length; i++) {
            if (demands[i] <= 0L) {
                throw new IllegalArgumentException("Invalid runtime ingredient");
            }
            this.matches[i] = matches[i].clone();
            for (int resource : matches[i]) {
                if (resource < 0) {
                    throw new IllegalArgumentException("Invalid runtime ingredient id");
                }
                if (!unique.contains(resource)) {
                    unique.add(resource);
                }
            }
        }
        resources = unique.toIntArray();
        Arrays.sort(resources);
        // Compares the alternatives of every pair of ingredients; a single shared id forces the
        // flow solver in allocate.
        boolean disjoint = true;
        for (int i = 0; i < matches.length; i++) {
            for (int j = i + 1; j < matches.length; j++) {
                for (int left : matches[i]) {
                    for (int right : matches[j]) {
                        if (left == right) {
                            disjoint = false;
                        }
                    }
                }
            }
        }
        independentIngredients = disjoint;
        // Detects an id repeated inside one ingredient's own alternatives.
        boolean simple = true;
        for (int[] alternatives : this.matches) {
            for (int i = 0; i < alternatives.length; i++) {
                for (int j = i + 1; j < alternatives.length; j++) {
                    if (alternatives[i] == alternatives[j]) {
                        simple = false;
                    }
                }
            }
        }
        uniqueMatches = simple;
        this.outputIds = outputIds.clone();
        this.outputAmounts = outputAmounts.clone();
        this.chanceIds = chanceIds.clone();
        this.chanceAmounts = chanceAmounts.clone();
        this.chances = chances.clone();
        for (long amount : this.outputAmounts) {
            if (amount <= 0L) {
                throw new IllegalArgumentException("Invalid runtime output");
            }
        }
        for (int i = 0; i < this.chances.length; i++) {
            if (this.chanceAmounts[i] <= 0L || !Double.isFinite(this.chances[i]) || this.chances[i] < 0D || this.chances[i] > 1D) {
                throw new IllegalArgumentException("Invalid runtime chance output");
            }
        }
        if (!Double.isFinite(fuelEnergy) || fuelEnergy < 0D) {
            throw new IllegalArgumentException("Invalid runtime fuel energy");
        }
        this.duration = duration;
        this.fuelEnergy = fuelEnergy;
        this.choiceIds = choiceIds.clone();
        // With no choices the amount must be exactly zero; with any choices it must be positive.
        if (choiceIds.length == 0 ? choiceAmount != 0L : choiceAmount <= 0L) {
            throw new IllegalArgumentException("Invalid exclusive output quantity");
        }
        for (int resource : choiceIds) {
            if (resource < 0) {
                throw new IllegalArgumentException("Invalid exclusive output id");
            }
        }
        this.choiceAmount = choiceAmount;
        this.sunlightRequired = sunlightRequired;
        this.configuration = new int[configuration.length][];
        for (int i = 0; i < configuration.length; i++) {
            this.configuration[i] = configuration[i].clone();
        }
        // && binds tighter than ||, so the contract fails when decayAmount is below -1, or when it
        // is 0 or more and the recipe is not a bare single-ingredient recipe.
        if (decayAmount < -1L
            || decayAmount >= 0L
            && (demands.length != 1
            || outputIds.length != 0
            || chanceIds.length != 0
            || choiceIds.length != 0
            || configuration.length != 0
            || fuelEnergy != 0D
            || extraEnergyPerTick != 0D)) {
            throw new IllegalArgumentException("Invalid decay contract");
        }
        this.decayAmount = decayAmount;
        if (!Double.isFinite(extraEnergyPerTick) || extraEnergyPerTick < 0D) {
            throw new IllegalArgumentException("Invalid runtime recipe energy");
        }
        this.extraEnergyPerTick = extraEnergyPerTick;
        if (gasInputs.length != demands.length) {
            throw new IllegalArgumentException("Malformed thermal input codecs");
        }
        this.gasInputs = gasInputs.clone();
        if (scalableOutputs.length != outputIds.length) {
            throw new IllegalArgumentException("Malformed output roles");
        }
        this.scalableOutputs = scalableOutputs.clone();
        this.scalableSecondary = scalableSecondary;
        this.outputSeed = outputSeed;
        this.recipeId = recipeId == null ? "" : recipeId;
    }

    /**
     * Default role array that marks every fixed output as affected by the output multiplier.
     */
    private static boolean[] allScalable(int count) {
        boolean[] result = new boolean[count];
        Arrays.fill(result, true);
        return result;
    }

    /**
     * With no groups this is true for any inventory; a negative inventory fails as soon as one
     * group exists, because no stock is looked up for it.
     */
    boolean configured(CloudworksRuntimeResourceStore stock, int inventory) {
        for (int[] matches : configuration) {
            boolean present = false;
            if (inventory >= 0) {
                for (int resource : matches) {
                    if (stock.amount(inventory, resource) > 0L) {
                        present = true;
                        break;
                    }
                }
            }
            if (!present) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the unit multiplier can change a result: either a scalable fixed output, or
     * scalable secondaries with at least one chance or choice output to scale.
     */
    boolean affectedByOutputMultiplier() {
        if (scalableSecondary && (chanceIds.length > 0 || choiceIds.length > 0)) {
            return true;
        }
        for (boolean scalable : scalableOutputs) {
            if (scalable) {
                return true;
            }
        }
        return false;
    }

    Allocation allocate(CloudworksRuntimeResourceStore stock, int inventory, int operations) {
        return allocate(stock, inventory, operations, demands);
    }

    /**
     * A batch is simple only when inputs can be filled greedily, no secondary scaling or native
     * secondary mode applies, and the outputs involve no randomness.
     */
    boolean simpleBatch() {
        return independentIngredients
            && uniqueMatches
            && !secondaryGasInputs
            && nativeSecondaryMode == 0
            && chanceIds.length == 0
            && choiceIds.length == 0;
    }

    /**
     * Fast upper bound on operations, usable only when ingredients share no ids and none lists an
     * id twice; otherwise it returns -1 and callers fall back to allocate. Example: demands {2, 3}
     * with matching stock 10 and 7 and maximum 100 give min(100, 5) = 5, then min(5, 2) = 2.
     */
    int independentInputLimit(CloudworksRuntimeResourceStore stock, int inventory, int maximum) {
        if (!independentIngredients || !uniqueMatches) {
            return -1;
        }
        long totalDemand = 0L;
        for (int i = 0; i < demands.length; i++) {
            // If the summed demand would overflow a long, no operation count is treated as
            // feasible.
            if (demands[i] > Long.MAX_VALUE - totalDemand) {
                return 0;
            }
            totalDemand += demands[i];
            long available = 0L;
            for (int resource : matches[i]) {
                available = CloudworksQuantities.addLimit(available, stock.available(inventory, resource));
            }
            maximum = (int) Math.min(maximum, available / demands[i]);
        }
        // The final cap keeps operations × totalDemand within a long, matching the overflow checks
        // in allocate; totalDemand is zero only for a recipe with no ingredients.
        return totalDemand == 0L ? maximum : (int) Math.min(maximum, Long.MAX_VALUE / totalDemand);
    }

    /**
     * Uses the fast limit when it applies; otherwise runs a full allocation and checks only that
     * it succeeded.
     */
    boolean canAllocate(CloudworksRuntimeResourceStore stock, int inventory, int count) {
        if (count <= 0) {
            return false;
        }
        int limit = independentInputLimit(stock, inventory, count);
        return limit >= 0 ? limit >= count : allocate(stock, inventory, count) != null;
    }

    /**
     * Builds one combined demand. The first ingredient is fuel, charged in whole charges of
     * prepaidFuelUnits after credit is subtracted; the others scale with units. Example: units 5,
     * credit 1.5 and prepaidFuelUnits 2 give ceil(3.5 / 2) = 2 charges, so a demand of 3 becomes
     * 6. multiplyExact throws ArithmeticException on overflow instead of returning null.
     */
    Allocation allocatePrepaid(CloudworksRuntimeResourceStore stock, int inventory, int units, double credit) {
        long[] required = new long[demands.length];
        long charges = (long) Math.ceil(Math.max(0D, units - credit) / prepaidFuelUnits);
        required[0] = Math.multiplyExact(charges, demands[0]);
        for (int i = 1; i < demands.length; i++) {
            required[i] = Math.multiplyExact(demands[i], units);
        }
        // Operations is 1 because required already holds the batch totals.
        return allocate(stock, inventory, 1, required);
    }

    /**
     * With secondary gas inputs, each flagged ingredient needs demand × operations × multiplier
     * minus its credit, rounded up, while the others keep demand × operations. Example: demand 10,
     * 3 operations, multiplier 0.5 and credit 2.5 give ceil(12.5 − 1e-10) = 13.
     */
    Allocation allocateSecondary(CloudworksRuntimeResourceStore stock, int inventory, int operations, double multiplier, double[] credits) {
        if (!secondaryGasInputs) {
            return allocate(stock, inventory, operations);
        }
        long[] scaled = new long[demands.length];
        for (int i = 0; i < demands.length; i++) {
            double amount = (double) demands[i] * operations;
            if (secondaryInputs[i]) {
                // The tiny subtraction stops a value that floating error puts just above a whole
                // number from rounding up to one extra unit.
                amount = Math.ceil(amount * multiplier - credits[i] - 1.0E-10D);
            }
            // A credit larger than the need gives a negative amount, and a huge product exceeds a
            // long; either one makes the allocation fail with null.
            if (!Double.isFinite(amount) || amount >= Long.MAX_VALUE || amount < 0D) {
                return null;
            }
            scaled[i] = (long) amount;
        }
        return allocate(stock, inventory, 1, scaled);
    }

    /**
     * Before the caller's per-operation amounts are allocated, each flagged secondary ingredient
     * must have one tick's share of its demand available: demand / duration, at least 1, with a
     * duration below 1 treated as 1. Example: a demand of 100 over 20 ticks needs 5 available.
     */
    Allocation allocateNativeSecondary(CloudworksRuntimeResourceStore stock, int inventory, int operations, long[] perOperation) {
        for (int i = 0; i < demands.length; i++) {
            if (!secondaryInputs[i]) {
                continue;
            }
            long available = 0L;
            for (int resource : matches[i]) {
                available = CloudworksQuantities.addLimit(available, stock.available(inventory, resource));
            }
            if (available < Math.max(1L, demands[i] / Math.max(1, duration))) {
                return null;
            }
        }
        return allocate(stock, inventory, operations, perOperation);
    }

    /**
     * Returns null when the batch can't be met or a total overflows a long; otherwise returns an
     * Allocation of resource ids in ascending order, each with a positive amount.
     */
    private Allocation allocate(CloudworksRuntimeResourceStore stock, int inventory, int operations, long[] demands) {
        if (operations <= 0) {
            return null;
        }
        long required = 0L;
        for (long demand : demands) {
            if (demand > Long.MAX_VALUE / operations) {
                return null;
            }
            long count = demand * operations;
            if (count > Long.MAX_VALUE - required) {
                return null;
            }
            required += count;
        }
        // Demands that are all zero, or absent, need nothing and yield an empty allocation.
        if (required == 0L) {
            return new Allocation(new int[0], new long[0]);
        }
        // With no shared ids, each ingredient takes from its alternatives in listed order until it
        // is satisfied; greedy filling is exact here because no other ingredient competes for
        // those ids.
        if (independentIngredients) {
            long[] amounts = new long[resources.length];
            for (int i = 0; i < demands.length; i++) {
                long remaining = demands[i] * operations;
                for (int resource : matches[i]) {
                    int slot = Arrays.binarySearch(resources, resource);
                    // Subtracting what this slot has already given keeps a repeated alternative
                    // from being counted twice.
                    long take = Math.min(remaining, stock.available(inventory, resource) - amounts[slot]);
                    amounts[slot] += take;
                    remaining -= take;
                    if (remaining == 0L) {
                        break;
                    }
                }
                if (remaining > 0L) {
                    return null;
                }
            }
            return compact(resources, amounts);
        }
        // Vertex 0 is the source, 1..n are the ingredients, then comes one vertex per resource in
        // sorted order, then the sink. Source→ingredient edges carry each ingredient's batch
        // demand, ingredient→resource edges are left wide at required, and resource→sink edges
        // carry what the stock has.
        int sink = 1 + demands.length + resources.length;
        Flow flow = new Flow(sink + 1);
        for (int i = 0; i < demands.length; i++) {
            flow.edge(0, 1 + i, demands[i] * operations);
            for (int resource : matches[i]) {
                flow.edge(1 + i, 1 + demands.length + Arrays.binarySearch(resources, resource), required);
            }
        }
        int[] drainEdges = new int[resources.length];
        for (int i = 0; i < resources.length; i++) {
            drainEdges[i] = flow.edge(1 + demands.length + i, sink, Math.min(required, stock.available(inventory, resources[i])));
        }
        // A full flow exists exactly when every ingredient can be met at once. Example: A accepts
        // x or y and needs 3, B accepts only x and needs 2, and the stock holds x = 2 and y = 3.
        // Taking x for A first would starve B, while the flow sends A to y and B to x.
        if (flow.maximum(0, sink, required) != required) {
            return null;
        }
        long[] amounts = new long[resources.length];
        for (int i = 0; i < amounts.length; i++) {
            // Flow pushed through a drain edge builds up on its reverse edge (index ^ 1), so that
            // capacity is the amount taken from the resource.
            amounts[i] = flow.capacity[drainEdges[i] ^ 1];
        }
        return compact(resources, amounts);
    }

    /**
     * Drops zero entries and keeps the ascending id order of resources.
     */
    private static Allocation compact(int[] resources, long[] amounts) {
        int size = 0;
        for (long amount : amounts) {
            if (amount > 0L) {
                size++;
            }
        }
        int[] ids = new int[size];
        long[] quantities = new long[size];
        for (int i = 0, out = 0; i < resources.length; i++) {
            if (amounts[i] > 0L) {
                ids[out] = resources[i];
                quantities[out++] = amounts[i];
            }
        }
        return new Allocation(ids, quantities);
    }

    /**
     * Fixed amounts are multiplied by operations. A chance output gives all operations, none, or a
     * sampled number of successes, and each operation picks one exclusive id. Equal ids from
     * different lists are summed into one entry, which is flagged as chance if any part came from
     * a chance output.
     */
    Allocation outputs(int operations, SplittableRandom random) {
        IntArrayList ids = new IntArrayList();
        // Sized for the case where every id is distinct; copyOf trims the arrays to the entries
        // actually used.
        long[] amounts = new long[outputIds.length + chanceIds.length + choiceIds.length];
        boolean[] chance = new boolean[amounts.length];
        for (int i = 0; i < outputIds.length; i++) {
            merge(ids, amounts, chance, outputIds[i], Math.multiplyExact(outputAmounts[i], operations), false);
        }
        for (int i = 0; i < chanceIds.length; i++) {
            if (chances[i] == 0D) {
                continue;
            }
            if (chances[i] >= 1D) {
                merge(ids, amounts, chance, chanceIds[i], Math.multiplyExact(chanceAmounts[i], operations), true);
                continue;
            }
            long successes = chanceSuccesses(operations, chances[i], random);
            if (successes > 0L) {
                merge(ids, amounts, chance, chanceIds[i], Math.multiplyExact(chanceAmounts[i], successes), true);
            }
        }
        if (choiceIds.length > 0) {
            int[] counts = choiceCounts(operations, choiceIds.length, random);
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] > 0) {
                    merge(ids, amounts, chance, choiceIds[i], Math.multiplyExact(choiceAmount, counts[i]), false);
                }
            }
        }
        return new Allocation(ids.toIntArray(), Arrays.copyOf(amounts, ids.size()), Arrays.copyOf(chance, ids.size()));
    }

    Allocation outputs(int operations, int units, long nodeSeed) {
        return outputs(operations, units, nodeSeed, 1D);
    }

    /**
     * Units scale the results, and a value of 1000 leaves amounts unchanged. Each random draw gets
     * its own generator from random(seed, kind, index), so a result depends only on the two seeds
     * and the output's position, not on earlier draws. Kind 1 is the fixed-output remainder, 2
     * chance events, 3 choice picks and 4 the choice remainder.
     */
    Allocation outputs(int operations, int units, long nodeSeed, double chanceMultiplier) {
        CloudworksOutputMultiplier.validate(units);
        if (!Double.isFinite(chanceMultiplier) || chanceMultiplier < 0D) {
            throw new IllegalArgumentException("Invalid secondary chance multiplier");
        }
        IntArrayList ids = new IntArrayList();
        long[] amounts = new long[outputIds.length + chanceIds.length + choiceIds.length];
        boolean[] chance = new boolean[amounts.length];
        long seed = CloudworksOutputMultiplier.mix(nodeSeed ^ outputSeed);
        for (int i = 0; i < outputIds.length; i++) {
            merge(ids, amounts, chance, outputIds[i], scaledQuantity(outputAmounts[i], operations, scalableOutputs[i] ? units : 1000, seed, 1, i), false);
        }
        for (int i = 0; i < chanceIds.length; i++) {
            // The multiplier can raise a chance only up to 1, but units can push it past 1.
            // Example: chance 0.6, multiplier 1 and units 2500 give weighted 1.5, so 10 operations
            // yield 10 certain events plus a sampled 0 to 10 more at 0.5.
            double weighted = Math.min(1D, chances[i] * chanceMultiplier) * (scalableSecondary ? units : 1000) / 1000D;
            long certain = (long) Math.floor(weighted);
            long events = Math.addExact(Math.multiplyExact(certain, operations),
                chanceSuccesses(operations, weighted - certain, random(seed, 2, i)));
            if (events > 0L) {
                merge(ids, amounts, chance, chanceIds[i], Math.multiplyExact(chanceAmounts[i], events), true);
            }
        }
        if (choiceIds.length > 0) {
            SplittableRandom choice = random(seed, 3, 0);
            // Operations are first split among the choices; each count is then scaled as if it
            // were an operation count.
            int[] counts = choiceCounts(operations, choiceIds.length, choice);
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] > 0) {
                    merge(ids, amounts, chance, choiceIds[i], scaledQuantity(choiceAmount, counts[i], scalableSecondary ? units : 1000, seed, 4, i), false);
                }
            }
        }
        return new Allocation(ids.toIntArray(), Arrays.copyOf(amounts, ids.size()), Arrays.copyOf(chance, ids.size()));
    }

    /**
     * Shifts kind into the high 32 bits and XORs the output index into the low bits before mixing,
     * so each (kind, output) pair seeds its own generator.
     */
    private static SplittableRandom random(long seed, int kind, int output) {
        return new SplittableRandom(CloudworksOutputMultiplier.mix(seed ^ ((long) kind << 32) ^ output));
    }

    /**
     * Counts how many operations land on each of the choices, picked uniformly; the counts always
     * sum to operations.
     */
    private static int[] choiceCounts(int operations, int choices, SplittableRandom random) {
        if (operations < 0 || choices <= 0) {
            throw new IllegalArgumentException("Invalid choice batch");
        }
        int[] counts = new int[choices];
        if (operations == 0) {
            return counts;
        }
        // Up to 4096 operations are drawn one by one. Beyond that, each choice takes a binomial
        // share of what remains, with probability 1 / choices left, and the last choice takes the
        // rest, which keeps the total exact.
        if (operations <= 4096) {
            for (int i = 0; i < operations; i++) {
                counts[random.nextInt(choices)]++;
            }
            return counts;
        }
        long totalRemaining = operations;
        int choicesRemaining = choices;
        for (int i = 0; i < choices - 1; i++) {
            long sample = sampleBinomial(totalRemaining, 1D / choicesRemaining, random);
            counts[i] = (int) sample;
            totalRemaining -= sample;
            choicesRemaining--;
        }
        counts[choices - 1] = (int) totalRemaining;
        return counts;
    }

    /**
     * Approximates a binomial draw with a normal of the same mean and variance, using the
     * Box–Muller transform, then rounds the sample and clamps it to 0..trials.
     */
    private static long sampleBinomial(long trials, double probability, SplittableRandom random) {
        if (trials <= 0L || probability <= 0D) {
            return 0L;
        }
        if (probability >= 1D) {
            return trials;
        }
        double mean = trials * probability;
        double variance = mean * (1D - probability);
        // Raising u1 to at least Double.MIN_VALUE keeps log from being taken of zero.
        double u1 = Math.max(Double.MIN_VALUE, random.nextDouble());
        double u2 = random.nextDouble();
        double gaussian = Math.sqrt(-2D * Math.log(u1)) * Math.cos(2D * Math.PI * u2);
        long sample = Math.round(mean + Math.sqrt(variance) * gaussian);
        return Math.max(0L, Math.min(trials, sample));
    }

    /**
     * Every operation gets the whole part of the scaled amount. The remainder, read in
     * thousandths, becomes a per-operation chance of one extra unit, drawn from its own seeded
     * generator.
     */
    private static long scaledQuantity(long amount, int operations, int units, long seed, int kind, int output) {
        long certain = Math.multiplyExact(CloudworksOutputMultiplier.whole(amount, units), operations);
        int remainder = CloudworksOutputMultiplier.remainder(amount, units);
        return remainder == 0 ? certain : Math.addExact(certain, chanceSuccesses(operations, remainder / 1000D, random(seed, kind, output)));
    }

    /**
     * Counts successes among independent trials, one per operation, each with probability chance;
     * a negative count or a chance outside 0..1 throws IllegalArgumentException.
     */
    static int chanceSuccesses(int operations, double chance, SplittableRandom random) {
        if (operations < 0 || !Double.isFinite(chance) || chance < 0D || chance > 1D) {
            throw new IllegalArgumentException("Invalid chance batch");
        }
        if (chance == 0D) {
            return 0;
        }
        if (chance == 1D) {
            return operations;
        }
        // Small batches compare one double per trial.
        if (operations <= 64) {
            int successes = 0;
            for (int i = 0; i < operations; i++) {
                if (random.nextDouble() < chance) {
                    successes++;
                }
            }
            return successes;
        }
        // Sixty-four independent Bernoulli lanes per PRNG word, each compared bit by bit
        // against a 53-bit threshold derived from the probability.
        long threshold = (long) Math.ceil(chance * 0x1.0p53D);
        // A threshold of 2^53 no longer fits in 53 bits, so every trial succeeds.
        if (threshold == 0x2000_0000_0000_0L) {
            return operations;
        }
        int successes = 0;
        while (operations > 0) {
            int lanes = Math.min(64, operations);
            // The last batch masks off unused high lanes; for example, 100 operations run as 64
            // lanes and then 36 lanes with mask (1 << 36) − 1.
            long undecided = lanes == 64 ? -1L : (1L << lanes) - 1L;
            long accepted = 0L;
            for (int bit = 52; bit >= 0 && undecided != 0L; bit--) {
                // Each bit level draws one fresh long, which gives every lane its next bit.
                long plane = random.nextLong();
                if ((threshold & (1L << bit)) != 0L) {
                    // Values already known to be below the threshold remain below it forever.
                    accepted |= undecided & ~plane;
                    undecided &= plane;
                } else {
                    // Values already known to be above the threshold remain above it forever.
                    undecided &= ~plane;
                }
                // Once the threshold's lower bits are all zero, lanes that have matched it so far
                // can't end up below it, so they count as failures.
                if ((threshold & ((1L << bit) - 1L)) == 0L) {
                    break;
                }
            }
            successes += Long.bitCount(accepted);
            operations -= lanes;
        }
        return successes;
    }

    /**
     * Adds value to the entry for resource, appending a new entry if the id is absent; indexOf is
     * a linear scan, and addExact throws ArithmeticException on overflow.
     */
    private static void merge(IntArrayList ids, long[] amounts, boolean[] chance, int resource, long value, boolean chanceOutput) {
        int index = ids.indexOf(resource);
        if (index < 0) {
            index = ids.size();
            ids.add(resource);
        }
        amounts[index] = Math.addExact(amounts[index], value);
        chance[index] |= chanceOutput;
    }

    /**
     * Parallel arrays of resource ids, amounts and chance flags, cloned on construction; the
     * two-argument form marks no entry as chance.
     */
    static final class Allocation {
        final int[] ids;
        final long[] amounts;
        final boolean[] chance;

        Allocation(int[] ids, long[] amounts) {
            this(ids, amounts, new boolean[ids.length]);
        }

        Allocation(int[] ids, long[] amounts, boolean[] chance) {
            if (chance.length != ids.length || amounts.length != ids.length) {
                throw new IllegalArgumentException("Malformed output allocation");
            }
            this.ids = ids.clone();
            this.amounts = amounts.clone();
            this.chance = chance.clone();
        }
    }

    /**
     * Max-flow graph held in flat arrays. Edges are added in pairs, the forward edge at an even
     * index and its reverse at the next odd one, so index ^ 1 switches between them.
     */
    private static final class Flow {
        private final int[] heads;
        private final int[] parent;
        private final int[] queue;
        /**
         * Edge arrays start at 32 slots and double in size whenever they are full.
         */
        private int[] next = new int[32];
        private int[] to = new int[32];
        private long[] capacity = new long[32];
        private int size;

        Flow(int vertices) {
            heads = new int[vertices];
            parent = new int[vertices];
            queue = new int[vertices];
            Arrays.fill(heads, -1);
        }

        /**
         * Returns the forward edge's index so callers can later read its flow from the reverse
         * edge.
         */
        int edge(int source, int target, long value) {
            int result = size;
            append(source, target, value);
            append(target, source, 0L);
            return result;
        }

        private void append(int source, int target, long value) {
            if (size == to.length) {
                to = Arrays.copyOf(to, size * 2);
                next = Arrays.copyOf(next, size * 2);
                capacity = Arrays.copyOf(capacity, size * 2);
            }
            to[size] = target;
            capacity[size] = value;
            // Puts the edge at the front of the source's adjacency list; next chains the older
            // edges, and -1 ends the list.
            next[size] = heads[source];
            heads[source] = size++;
        }

        /**
         * Edmonds–Karp: breadth-first search finds shortest augmenting paths and flow is pushed
         * along them until required is reached or the sink is unreachable; returns the total flow
         * pushed.
         */
        long maximum(int source, int sink, long required) {
            long result = 0L;
            while (result < required) {
                Arrays.fill(parent, -1);
                // -1 marks an unvisited vertex and -2 marks the source so it is never entered
                // again; any other value is the edge that reached the vertex.
                parent[source] = -2;
                int tail = 1;
                queue[0] = source;
                // The search stops once the sink is reached; each vertex enters the queue at most
                // once, so one queue slot per vertex is enough.
                for (int head = 0; head < tail && parent[sink] < 0; head++) {
                    for (int edge = heads[queue[head]]; edge >= 0; edge = next[edge]) {
                        if (capacity[edge] > 0L && parent[to[edge]] == -1) {
                            parent[to[edge]] = edge;
                            queue[tail++] = to[edge];
                        }
                    }
                }
                if (parent[sink] < 0) {
                    break;
                }
                // Starting from the remaining need caps each push, so the total never exceeds
                // required.
                long amount = required - result;
                // The reverse of the edge that reached a vertex points back to its predecessor,
                // which lets the loop walk from the sink to the source.
                for (int vertex = sink; vertex != source; vertex = to[parent[vertex] ^ 1]) {
                    amount = Math.min(amount, capacity[parent[vertex]]);
                }
                // Pushing flow lowers the forward capacity and raises the reverse capacity by the
                // same amount, which lets later paths undo earlier routing.
                for (int vertex = sink; vertex != source; vertex = to[parent[vertex] ^ 1]) {
                    capacity[parent[vertex]] -= amount;
                    capacity[parent[vertex] ^ 1] += amount;
                }
                result += amount;
            }
            return result;
        }
    }
}
