/*
 * Caches per-node and per-recipe planning results so repeated planning passes can reuse earlier
 * work. After a planning pass, remember writes a node's Stamp, and on the next pass unchanged
 * checks it. A match skips the node and bumps the skipped counter; a mismatch drops the stamp, so
 * the node is planned again until it is remembered anew. Candidate recipe selections are reused
 * only while the very same source array and environment object are passed, compared by identity.
 * Output shapes and batch hints are keyed by recipe identity through IdentityHashMap, so an equal
 * but distinct recipe object gets its own entries.
 */
package mekanism.cloudworks.common.runtime;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.IdentityHashMap;
import java.util.Map;

import mekanism.cloudworks.api.environment.CloudworksGenerationContext;

final class CloudworksRuntimePlanningCache {
    /**
     * One slot per node, sized by the constructor; a null slot means no stamp, so unchanged
     * returns false for that node.
     */
    private final Stamp[] waiting;
    private final Int2ObjectOpenHashMap<Selection> candidates = new Int2ObjectOpenHashMap<>();
    private final Map<CloudworksRuntimeRecipe, OutputShape> simpleOutputs = new IdentityHashMap<>();
    /**
     * Per recipe, an array indexed by node and sized to the node count; a zero entry means no hint
     * for that node.
     */
    private final Map<CloudworksRuntimeRecipe, int[]> batchHints = new IdentityHashMap<>();
    /**
     * Counts how often unchanged let a node skip planning; nothing in this class resets it.
     */
    private long skipped;

    CloudworksRuntimePlanningCache(int nodes) {
        waiting = new Stamp[nodes];
    }

    long skipped() {
        return skipped;
    }

    int batchHint(int node, CloudworksRuntimeRecipe recipe) {
        int[] hints = batchHints.get(recipe);
        // Returns 0 both when the recipe has no hint array and when this node has no hint
        // recorded.
        return hints == null ? 0 : hints[node];
    }

    void rememberBatchHint(int node, CloudworksRuntimeRecipe recipe, int count) {
        // Non-positive counts are ignored, so an existing hint is never cleared through this
        // method.
        if (count <= 0) {
            return;
        }
        int[] hints = batchHints.computeIfAbsent(recipe, ignored -> new int[waiting.length]);
        hints[node] = count;
    }

    CloudworksRuntimeRecipe[] candidates(int node, CloudworksRuntimeRecipe[] source, CloudworksGenerationContext environment) {
        // Returns null on a miss; a hit needs the same source array and environment instances as
        // when stored, so a rebuilt array or a new context forces reselection.
        Selection cached = candidates.get(node);
        return cached != null && cached.source == source && cached.environment == environment
            ? cached.result
            : null;
    }

    void candidates(int node, CloudworksRuntimeRecipe[] source, CloudworksGenerationContext environment,
                    CloudworksRuntimeRecipe[] result) {
        // Replaces any earlier selection stored for the node.
        candidates.put(node, new Selection(source, environment, result));
    }

    /**
     * Merges a recipe's outputs by codec, in ascending codec order: two outputs whose resources
     * both map to codec 2 with amounts 3 and 4 give codecs [2], amounts [7], total 7. Codecs whose
     * summed amount is zero or negative are left out.
     */
    OutputShape simpleOutputs(CloudworksRuntimeRecipe recipe, int[] resourceCodec, int codecCount) {
        OutputShape cached = simpleOutputs.get(recipe);
        if (cached != null) {
            return cached;
        }
        long[] totals = new long[codecCount];
        try {
            for (int output = 0; output < recipe.outputIds.length; output++) {
                int resource = recipe.outputIds[output];
                // An output whose resource or codec index falls outside the tables yields null,
                // and null results are not cached, so the check reruns on every call.
                if (resource < 0 || resource >= resourceCodec.length) {
                    return null;
                }
                int codec = resourceCodec[resource];
                if (codec < 0 || codec >= totals.length) {
                    return null;
                }
                totals[codec] = Math.addExact(totals[codec], recipe.outputAmounts[output]);
            }
            int count = 0;
            long total = 0L;
            for (long amount : totals) {
                if (amount > 0L) {
                    count++;
                    total = Math.addExact(total, amount);
                }
            }
            int[] codecs = new int[count];
            long[] amounts = new long[count];
            int index = 0;
            for (int codec = 0; codec < totals.length; codec++) {
                if (totals[codec] > 0L) {
                    codecs[index] = codec;
                    amounts[index++] = totals[codec];
                }
            }
            OutputShape shape = new OutputShape(codecs, amounts, total);
            simpleOutputs.put(recipe, shape);
            return shape;
        } catch (ArithmeticException overflow) {
            return null;
        }
    }

    boolean unchanged(
        int node, CloudworksRuntimeProgram program, CloudworksRuntimeMachineStore machines,
        CloudworksRuntimeOperationStore operations, CloudworksRuntimeResourceStore stock
    ) {
        Stamp stamp = waiting[node];
        if (stamp == null) {
            return false;
        }
        // A node counts as unchanged only with the same recipe array instance, the same state, no
        // queued batches, and input, output and configuration stock versions equal to the stamped
        // ones.
        if (stamp.recipes == program.recipes[machines.machineType(node)]
            && stamp.state == machines.state(node)
            && operations.batchCount(node) == 0
            && stamp.input == stock.version(machines.input(node))
            && stamp.output == stock.version(machines.output(node))
            && stamp.configuration == configurationVersion(node, machines, stock)) {
            skipped++;
            return true;
        }
        // Dropping the stamp makes later calls return false without comparing until remember
        // stamps the node again.
        waiting[node] = null;
        return false;
    }

    void remember(
        int node, byte state, CloudworksRuntimeProgram program,
        CloudworksRuntimeMachineStore machines, CloudworksRuntimeResourceStore stock
    ) {
        // Only a node that is its own one-node physical span, with no pre-work, no recipe
        // candidate and no post-work modules, is stamped; otherwise the slot is left as it was.
        if (program.physicalRoot[node] != node || program.physicalEnd[node] != node + 1
            || program.hasPreWork[node] || program.hasRecipeCandidate[node]
            || !program.postWorkModules[node].isEmpty()) {
            return;
        }
        CloudworksRuntimeRecipe[] recipes = program.recipes[machines.machineType(node)];
        // Every recipe of the machine type must be a simple batch needing no sunlight, prepaid
        // fuel, energy per input or environment axis; a single such recipe prevents stamping.
        for (CloudworksRuntimeRecipe recipe : recipes) {
            if (!recipe.simpleBatch() || recipe.sunlightRequired
                || recipe.prepaidFuelUnits > 0L || recipe.energyPerInput > 0.0
                || recipe.requiredEnvironmentAxis != null) {
                return;
            }
        }
        // Only these machine states are stamped; state 4 only with a single recipe.
        switch (state) {
            case 3, 14, 15, 16, 19 -> {
            }
            case 4 -> {
                if (recipes.length != 1) {
                    return;
                }
            }
            default -> {
                return;
            }
        }
        waiting[node] = new Stamp(
            recipes, state, stock.version(machines.input(node)), stock.version(machines.output(node)),
            configurationVersion(node, machines, stock)
        );
    }

    private static long configurationVersion(
        int node, CloudworksRuntimeMachineStore machines, CloudworksRuntimeResourceStore stock
    ) {
        // A node without a configuration (negative index) stamps -1 instead of a stock version.
        return machines.configuration(node) < 0 ? -1L : stock.version(machines.configuration(node));
    }

    private static final class Stamp {
        final CloudworksRuntimeRecipe[] recipes;
        final byte state;
        final long input;
        final long output;
        final long configuration;

        Stamp(
            CloudworksRuntimeRecipe[] recipes, byte state, long input, long output, long configuration
        ) {
            this.recipes = recipes;
            this.state = state;
            this.input = input;
            this.output = output;
            this.configuration = configuration;
        }
    }

    private static final class Selection {
        final CloudworksRuntimeRecipe[] source;
        final CloudworksRuntimeRecipe[] result;
        final CloudworksGenerationContext environment;

        Selection(
            CloudworksRuntimeRecipe[] source, CloudworksGenerationContext environment,
            CloudworksRuntimeRecipe[] result
        ) {
            this.source = source;
            this.environment = environment;
            this.result = result;
        }
    }

    /**
     * Per-operation outputs of a recipe grouped by codec; codecs and amounts are parallel arrays
     * and totalPerOperation is their sum.
     */
    static final class OutputShape {
        final int[] codecs;
        final long[] amounts;
        final long totalPerOperation;

        OutputShape(int[] codecs, long[] amounts, long totalPerOperation) {
            this.codecs = codecs;
            this.amounts = amounts;
            this.totalPerOperation = totalPerOperation;
        }
    }
}
