/*
 * Draws one count per tick from an approximately Poisson distribution with the given mean and
 * returns the sum, which the seed makes fully repeatable.
 */
package mekanism.cloudworks.common.runtime;

import java.util.SplittableRandom;

final class CloudworksNativeSecondaryBudget {
    private CloudworksNativeSecondaryBudget() {
    }

    static long sample(double mean, int ticks, long seed) {
        if (!Double.isFinite(mean) || mean < 0) {
            throw new IllegalArgumentException("Invalid secondary usage mean");
        }
        SplittableRandom random = new SplittableRandom(seed);
        double exp = Math.exp(mean);
        double coefficient = 1 / Math.sqrt(Math.PI * 2);
        long total = 0;
        for (int tick = 0; tick < ticks; tick++) {
            double target = random.nextDouble() * exp;
            double cumulative = 1;
            int sample = 0;
            while (cumulative < target && sample < 3 * Math.ceil(mean)) {
                sample++;
                // Each step adds Stirling's approximation of mean^k/k!, so cumulative follows the
                // partial sums of the series for e^mean that target was scaled into; the walk
                // stops at 3*ceil(mean), so mean 0 always gives 0, and addExact throws on
                // overflow.
                cumulative += coefficient / Math.sqrt(sample) * Math.pow(mean * Math.E / sample, sample);
            }
            total = Math.addExact(total, sample);
        }
        return total;
    }
}
