/*
 * Splits energy for a tick among production lines. Generation is shared out first, then the cloud
 * buffer, and each line's own pool covers whatever is left. `settle` checks that the lines belong
 * to the cloud's owner, copies their values into arrays, runs `calculate` and writes the cloud and
 * line energies back. `calculate` and `creditGeneration` are pure array functions that return a
 * `Settlement`, and both rely on `fairAllocation` to split an amount evenly. Invalid or non-finite
 * values raise IllegalArgumentException instead of being clamped.
 */
package mekanism.cloudworks.common.service;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.data.ProductionLineData;

/** Settles line loads against generation, the cloud energy buffer and each line's own pool. */
public final class CloudworksEnergyBalancer {
    /**
     * Tolerance for floating-point rounding, so tiny leftovers neither leave a line unpowered nor
     * keep the allocation loop running.
     */
    private static final double EPSILON = 1.0E-9D;

    private CloudworksEnergyBalancer() {
    }

    /**
     * The three lists are parallel: index i of loads and generation belongs to line i. All
     * validation, including what `calculate` does, happens before any `setEnergy` call, so a throw
     * leaves the cloud and the lines unchanged.
     */
    public static Result settle(
          CloudworksData cloud,
          List<ProductionLineData> lines,
          List<Double> loads,
          List<Double> generation
    ) {
        if (lines.size() != loads.size() || lines.size() != generation.size()) {
            throw new IllegalArgumentException("energy vectors must have equal lengths");
        }
        int count = lines.size();
        Set<UUID> ids = new HashSet<>();
        double[] demand = new double[count];
        double[] pools = new double[count];
        double[] capacities = new double[count];
        double[] produced = new double[count];
        for (int i = 0; i < count; i++) {
            ProductionLineData line = lines.get(i);
            // Rejects a line owned by someone other than the cloud's owner, and any line id that
            // appears twice.
            if (!cloud.owner().equals(line.owner()) || !ids.add(line.lineId())) {
                throw new IllegalArgumentException("Invalid energy line");
            }
            demand[i] = finiteNonnegative(loads.get(i));
            pools[i] = finiteNonnegative(line.energy());
            capacities[i] = finiteNonnegative(line.maxEnergy());
            produced[i] = finiteNonnegative(generation.get(i));
        }
        Settlement settlement = calculate(cloud.energy(), cloud.maxEnergy(), cloud.unlimitedEnergy(), pools, capacities, demand, produced);
        // Only the stored amount changes; the cloud's capacity and unlimited flag are passed back
        // as they were.
        cloud.setEnergy(settlement.cloudEnergy(), cloud.maxEnergy(), cloud.unlimitedEnergy());
        for (int i = 0; i < count; i++) {
            // Each line is written back with its validated capacity alongside the settled pool.
            lines.get(i).setEnergy(settlement.lineEnergy(i), capacities[i]);
        }
        return new Result(settlement.powered(), settlement.load(), settlement.generation());
    }

    public static Settlement calculate(
          double cloudEnergy,
          double cloudCapacity,
          boolean unlimited,
          double[] lineEnergy,
          double[] lineCapacity,
          double[] loads,
          double[] generation
    ) {
        if (lineEnergy == null || lineCapacity == null || loads == null || generation == null
              || lineEnergy.length != lineCapacity.length || lineEnergy.length != loads.length
              || lineEnergy.length != generation.length) {
            throw new IllegalArgumentException("energy vectors must have equal lengths");
        }
        if (Double.isNaN(cloudCapacity) || cloudCapacity < 0D || !unlimited && !Double.isFinite(cloudCapacity)
              || !unlimited && (!Double.isFinite(cloudEnergy) || cloudEnergy < 0D || cloudEnergy > cloudCapacity)) {
            throw new IllegalArgumentException("Invalid cloud energy");
        }
        int count = loads.length;
        double[] demand = new double[count];
        double[] pools = new double[count];
        double[] capacities = new double[count];
        double generated = 0D;
        for (int i = 0; i < count; i++) {
            demand[i] = finiteNonnegative(loads[i]);
            pools[i] = finiteNonnegative(lineEnergy[i]);
            capacities[i] = finiteNonnegative(lineCapacity[i]);
            // A pool above its capacity is rejected rather than trimmed.
            if (pools[i] > capacities[i]) {
                throw new IllegalArgumentException("Line energy exceeds capacity");
            }
            // Generation is pooled into one total and then redistributed by demand, so a line's
            // own output is not reserved for that line.
            generated = addFinite(generated, finiteNonnegative(generation[i]));
        }
        double availableCloud = unlimited ? Double.POSITIVE_INFINITY : cloudEnergy;
        double[] generationAllocation = fairAllocation(demand, generated);
        double[] afterGeneration = remaining(demand, generationAllocation);
        // An unlimited cloud covers every line's remaining demand in full.
        double[] cloudAllocation = unlimited ? afterGeneration.clone() : fairAllocation(afterGeneration, availableCloud);
        double[] localNeed = remaining(afterGeneration, cloudAllocation);
        boolean[] powered = new boolean[count];
        double generatedUsed = 0D;
        double cloudUsed = 0D;
        for (int i = 0; i < count; i++) {
            // A line is powered only if its pool covers the rest of its demand. An unpowered line
            // uses none of its generation or cloud share, which then flows back into the surplus
            // and the cloud, and its pool is not drained.
            powered[i] = localNeed[i] <= pools[i] + EPSILON;
            if (powered[i]) {
                generatedUsed = addFinite(generatedUsed, generationAllocation[i]);
                if (!unlimited) {
                    cloudUsed = addFinite(cloudUsed, cloudAllocation[i]);
                }
                pools[i] = Math.max(0D, pools[i] - localNeed[i]);
            }
        }
        double surplus = Math.max(0D, generated - generatedUsed);
        double[] refill = new double[count];
        for (int i = 0; i < count; i++) {
            // Only lines with demand or generation above EPSILON may take surplus into their pool;
            // idle lines get nothing, even when they have room.
            if (demand[i] > EPSILON || generation[i] > EPSILON) {
                refill[i] = Math.max(0D, capacities[i] - pools[i]);
            }
        }
        double[] accepted = fairAllocation(refill, surplus);
        double acceptedTotal = 0D;
        for (int i = 0; i < count; i++) {
            pools[i] = Math.min(capacities[i], pools[i] + accepted[i]);
            acceptedTotal += accepted[i];
        }
        surplus = Math.max(0D, surplus - acceptedTotal);
        // For an unlimited cloud the stored amount is reported as 0 and any leftover surplus is
        // dropped.
        double nextCloud = unlimited ? 0D : Math.max(0D, availableCloud - cloudUsed);
        if (!unlimited) {
            // Surplus that the line pools did not accept goes back to the cloud, and anything
            // beyond the cloud's capacity is discarded.
            nextCloud = Math.min(cloudCapacity, nextCloud + surplus);
        }
        double totalLoad = 0D;
        // The reported load counts every line's demand, including lines that ended up unpowered.
        for (double value : demand) {
            totalLoad += value;
        }
        return new Settlement(powered, pools, nextCloud, totalLoad, generated);
    }

    /**
     * Reads the cloud and line pools from a detached view. The view's line count must equal the
     * length of loads and generation, or the main overload throws.
     */
    public static Settlement calculate(CloudworksDetachedState.View view, double[] loads, double[] generation) {
        double[] pools = new double[view.lines.size()];
        double[] capacities = new double[view.lines.size()];
        for (int index = 0; index < pools.length; index++) {
            pools[index] = view.lines.get(index).energy;
            capacities[index] = view.lines.get(index).maxEnergy;
        }
        return calculate(view.energy, view.maxEnergy, view.unlimitedEnergy, pools, capacities, loads, generation);
    }

    /**
     * Subtracts element-wise and clamps at zero, so over-allocation never produces a negative
     * need.
     */
    private static double[] remaining(double[] total, double[] used) {
        double[] result = new double[total.length];
        for (int i = 0; i < total.length; i++) {
            result[i] = Math.max(0D, total[i] - used[i]);
        }
        return result;
    }

    /**
     * Adds generation to line pools and the cloud without drawing any load, so every line is
     * reported powered and the load as 0.
     */
    public static Settlement creditGeneration(
          double cloudEnergy,
          double cloudCapacity,
          boolean unlimited,
          double[] pools,
          double[] capacities,
          boolean[] generationTargets,
          double[] loads,
          double generated
    ) {
        // The result is discarded; this call only validates the cloud and pool values, using zero
        // loads and zero generation.
        calculate(cloudEnergy, cloudCapacity, unlimited, pools, capacities, new double[pools.length], new double[pools.length]);
        generated = finiteNonnegative(generated);
        if (loads.length != pools.length || generationTargets.length != pools.length) {
            throw new IllegalArgumentException("energy vectors must have equal lengths");
        }
        double[] room = new double[pools.length];
        double[] result = pools.clone();
        for (int i = 0; i < room.length; i++) {
            if (finiteNonnegative(loads[i]) > EPSILON || generationTargets[i]) {
                room[i] = capacities[i] - pools[i];
            }
        }
        double[] accepted = fairAllocation(room, generated);
        double used = 0D;
        for (int i = 0; i < accepted.length; i++) {
            result[i] += accepted[i];
            used = addFinite(used, accepted[i]);
        }
        double nextCloud = unlimited ? 0D : cloudEnergy + Math.min(cloudCapacity - cloudEnergy, Math.max(0D, generated - used));
        boolean[] powered = new boolean[pools.length];
        Arrays.fill(powered, true);
        return new Settlement(powered, result, nextCloud, 0D, generated);
    }

    /**
     * Shares out an amount round by round. Each round splits what is left equally among entries
     * still wanting more than EPSILON, and each takes at most its remaining demand. For example,
     * demands [1, 10] with 7 available: round one gives [1, 3.5], and round two gives the
     * remaining 2.5 to entry 1, ending at [1, 6]. The input array is not modified.
     */
    private static double[] fairAllocation(double[] demands, double available) {
        double[] remaining = demands.clone();
        double[] allocation = new double[demands.length];
        while (available > EPSILON) {
            int active = 0;
            for (double value : remaining) {
                if (value > EPSILON) {
                    active++;
                }
            }
            if (active == 0) {
                break;
            }
            double share = available / active;
            double used = 0D;
            for (int i = 0; i < remaining.length; i++) {
                if (remaining[i] <= EPSILON) {
                    continue;
                }
                double take = Math.min(remaining[i], share);
                allocation[i] += take;
                remaining[i] -= take;
                used += take;
            }
            // Stops when a round hands out nothing, so rounding residue cannot cause an endless
            // loop.
            if (used <= EPSILON) {
                break;
            }
            available -= used;
        }
        return allocation;
    }

    /**
     * Takes a boxed Double so list elements can be passed directly. Null, NaN, infinite or
     * negative values throw.
     */
    private static double finiteNonnegative(Double value) {
        if (value == null || !Double.isFinite(value) || value < 0D) {
            throw new IllegalArgumentException("Invalid energy value");
        }
        return value;
    }

    /**
     * Throws instead of letting a sum overflow to infinity.
     */
    private static double addFinite(double first, double second) {
        double value = first + second;
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Energy overflow");
        }
        return value;
    }

    /**
     * Holds its own copies of the powered and energy arrays, so later changes to the arrays passed
     * in do not alter it.
     */
    public static final class Settlement {
        private final boolean[] powered;
        private final double[] lineEnergy;
        private final double cloudEnergy, load, generation;

        private Settlement(
              boolean[] powered,
              double[] lineEnergy,
              double cloudEnergy,
              double load,
              double generation
        ) {
            this.powered = powered.clone();
            this.lineEnergy = lineEnergy.clone();
            this.cloudEnergy = cloudEnergy;
            this.load = load;
            this.generation = generation;
        }

        /**
         * Returns a read-only list that reads straight from the internal array, with no copy.
         */
        public List<Boolean> powered() {
            return Collections.unmodifiableList(new AbstractList<Boolean>() {
                @Override
                public Boolean get(int index) {
                    return powered[index];
                }

                @Override
                public int size() {
                    return powered.length;
                }
            });
        }

        public boolean powered(int index) {
            return powered[index];
        }

        public double lineEnergy(int index) {
            return lineEnergy[index];
        }

        public double cloudEnergy() {
            return cloudEnergy;
        }

        public double load() {
            return load;
        }

        public double generation() {
            return generation;
        }
    }

    /**
     * Compact summary from `settle`, holding a copied read-only powered list plus the totals.
     */
    public static final class Result {
        private final List<Boolean> powered;
        private final double load, generation;

        private Result(List<Boolean> powered, double load, double generation) {
            this.powered = Collections.unmodifiableList(new ArrayList<>(powered));
            this.load = load;
            this.generation = generation;
        }

        public List<Boolean> powered() {
            return powered;
        }

        public double load() {
            return load;
        }

        public double generation() {
            return generation;
        }
    }
}
