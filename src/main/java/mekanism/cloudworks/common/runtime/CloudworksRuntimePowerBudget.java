/*
 * Decides whether extra load on one target line can be paid from the shared cloud energy. A line's
 * deficit is its load minus its own line energy and generation, floored at zero. prepare must run
 * first: it checks that every array matches the energy store's line count, keeps references to the
 * load and generation arrays, and sums the deficits of all other lines once. canPay then
 * recomputes only the target line's deficit, falling back to a full recount in canPayExact when
 * the estimate is not finite or lies within a rounding tolerance of the cloud energy.
 */
package mekanism.cloudworks.common.runtime;

/**
 * Checks whether additional load on one target line can still be covered by the cloud energy,
 * given the deficits of all other lines.
 */
final class CloudworksRuntimePowerBudget {
    private double[] loads;
    private double[] generation;
    private CloudworksRuntimeEnergyStore energy;
    private int targetLine = -1;
    private int lineCount;
    /**
     * Sum of positive deficits of all non-target lines, fixed at prepare time; later changes to
     * those lines are seen only by canPayExact.
     */
    private double otherDeficit;
    /**
     * False when the energy store was unlimited at prepare time, in which case no deficit sum was
     * built.
     */
    private boolean prepared;

    void prepare(
        int targetLine, double[] loads, double[] generation,
        CloudworksRuntimeEnergyStore energy
    ) {
        if (targetLine < 0 || targetLine >= loads.length || generation.length != loads.length
            || energy.lineCount() != loads.length) {
            throw new IllegalArgumentException("Invalid runtime power budget");
        }
        this.loads = loads;
        this.generation = generation;
        this.energy = energy;
        this.targetLine = targetLine;
        this.lineCount = loads.length;
        otherDeficit = 0.0;
        prepared = !energy.unlimited();
        if (!prepared) {
            return;
        }
        for (int line = 0; line < lineCount; line++) {
            if (line == targetLine) {
                continue;
            }
            double lineDeficit = Math.max(
                0.0, loads[line] - energy.lineEnergy(line) - generation[line]
            );
            otherDeficit += lineDeficit;
        }
    }

    boolean targets(int line) {
        // True only after a prepare for this line; before any prepare, energy is null.
        return energy != null && targetLine == line;
    }

    boolean canPay(double additional) {
        if (energy == null) {
            throw new IllegalStateException("Runtime power budget is not prepared");
        }
        if (energy.unlimited()) {
            return true;
        }
        // Energy that is limited now but was unlimited at prepare leaves no cached sum, so every
        // line is recounted.
        if (!prepared) {
            return canPayExact(additional);
        }
        double candidateLoad = loads[targetLine] + additional;
        double candidateDeficit = Math.max(
            0.0, candidateLoad - energy.lineEnergy(targetLine) - generation[targetLine]
        );
        double estimate = otherDeficit + candidateDeficit;
        double cloudEnergy = energy.cloudEnergy();
        if (!Double.isFinite(estimate) || nearBoundary(estimate, cloudEnergy)) {
            return canPayExact(additional);
        }
        return estimate <= cloudEnergy;
    }

    boolean canPayExact(double additional) {
        if (energy.unlimited()) {
            return true;
        }
        double deficit = 0.0;
        for (int line = 0; line < lineCount; line++) {
            double load = loads[line] + (line == targetLine ? additional : 0.0);
            // Uses current line energies and array contents rather than the prepared sum, so it
            // reflects changes made since prepare.
            deficit += Math.max(0.0, load - energy.lineEnergy(line) - generation[line]);
        }
        return Double.isFinite(deficit) && deficit <= energy.cloudEnergy();
    }

    /**
     * Largest batch count whose cost still fits the prepared headroom of the target line. The cost
     * is built from a base energy per unit of {@code rate} operations, an extra energy per operation,
     * and a module energy multiplier. Returns -1 when the count cannot be decided exactly.
     */
    int maximumBatchCandidate(
        int maximum, int rate, double basePerUnit, double extraPerOperation, double modulePower
    ) {
        if (!prepared || maximum < 0 || rate < 1 || !Double.isFinite(basePerUnit) || basePerUnit < 0.0
            || !Double.isFinite(extraPerOperation) || extraPerOperation < 0.0
            || !Double.isFinite(modulePower) || modulePower < 0.0) {
            return -1;
        }
        if (maximum == 0) {
            return 0;
        }
        // Cloud energy left after covering the other lines; a negative value means not even the
        // current load can be paid.
        double remainingCloud = energy.cloudEnergy() - otherDeficit;
        if (!Double.isFinite(remainingCloud)) {
            return -1;
        }
        if (remainingCloud < 0.0) {
            return 0;
        }
        // Left unclamped so a surplus on the target line adds to the headroom; with remainingCloud
        // non-negative this matches canPay's floored deficit test.
        double currentLineDeficit = loads[targetLine] - energy.lineEnergy(targetLine)
            - generation[targetLine];
        double headroom = remainingCloud - currentLineDeficit;
        if (!Double.isFinite(headroom)) {
            return -1;
        }
        if (headroom < 0.0) {
            return 0;
        }
        double baseCost = basePerUnit * modulePower;
        double extraCost = extraPerOperation * modulePower;
        if (!Double.isFinite(baseCost) || !Double.isFinite(extraCost)) {
            return -1;
        }
        // With zero cost, every count up to maximum fits.
        if (baseCost == 0.0 && extraCost == 0.0) {
            return maximum;
        }
        // Units needed for the whole maximum, rounded up: maximum 10 at rate 4 needs 3 units.
        long maximumUnits = ((long) maximum + rate - 1L) / rate;
        if (extraCost == 0.0) {
            // Each unit of rate operations costs baseCost, so the answer is whole units times
            // rate: headroom 35, baseCost 10 and rate 4 allow 3 units, 12 operations, then capped
            // at maximum.
            double units = Math.floor(headroom / baseCost);
            if (!Double.isFinite(units) || units >= maximumUnits) {
                return maximum;
            }
            long allowedUnits = Math.max(0L, (long) units);
            return (int) Math.min((long) maximum, allowedUnits * rate);
        }
        if (baseCost == 0.0) {
            double count = Math.floor(headroom / extraCost);
            if (!Double.isFinite(count) || count >= maximum) {
                return maximum;
            }
            return Math.max(0, (int) count);
        }
        // A count uses ceil(count / rate) units; solve for the unit tier first, then for the count
        // within that tier.
        double denominator = baseCost + extraCost * rate;
        // The smallest count in tier u is (u - 1) * rate + 1, costing baseCost * u + extraCost *
        // ((u - 1) * rate + 1); requiring that cost to fit the headroom gives u <= (headroom +
        // extraCost * (rate - 1)) / (baseCost + extraCost * rate).
        double numerator = headroom + extraCost * (rate - 1.0);
        if (!Double.isFinite(denominator) || denominator <= 0.0 || !Double.isFinite(numerator)) {
            return -1;
        }
        double unitsEstimate = Math.floor(numerator / denominator);
        if (!Double.isFinite(unitsEstimate)) {
            return -1;
        }
        if (unitsEstimate <= 0.0) {
            return 0;
        }
        long units = Math.min(
            maximumUnits, unitsEstimate >= maximumUnits ? maximumUnits : (long) unitsEstimate
        );
        long minimumCountForUnits = (units - 1L) * (long) rate + 1L;
        long maximumCountForUnits = Math.min((long) maximum, units * (long) rate);
        double remaining = headroom - baseCost * units;
        if (!Double.isFinite(remaining)) {
            return -1;
        }
        if (remaining < 0.0) {
            return -1;
        }
        // Within the tier the extra cost fixes the count: rate 4, baseCost 10, extraCost 1 and
        // headroom 30 give tier 2 (counts 5 to 8), remaining 10, estimate 10, capped to 8, which
        // costs 28 while 9 would cost 39.
        double countEstimate = Math.floor(remaining / extraCost);
        if (!Double.isFinite(countEstimate)) {
            return -1;
        }
        long count = Math.min(
            maximumCountForUnits,
            countEstimate >= maximumCountForUnits ? maximumCountForUnits : (long) countEstimate
        );
        // An estimate below the tier's smallest count contradicts the tier choice, so -1 is
        // returned instead of a count from another tier.
        if (count < minimumCountForUnits) {
            return -1;
        }
        return (int) count;
    }

    private boolean nearBoundary(double estimate, double cloudEnergy) {
        double scale = Math.max(1.0, Math.max(Math.abs(estimate), Math.abs(cloudEnergy)));
        // Two lines with values near 1000 give ulp(1000), about 1.14e-13, times 10 times 8,
        // roughly 9.1e-12; estimates closer than that to the cloud energy are recounted exactly.
        double tolerance = Math.ulp(scale) * (lineCount + 8.0) * 8.0;
        return !Double.isFinite(tolerance) || Math.abs(estimate - cloudEnergy) <= tolerance;
    }
}
