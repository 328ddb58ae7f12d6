/*
 * Finds the largest n in 0..maximum for which a predicate holds, which is only correct when the
 * predicate is true up to some point and false beyond it. A hint lets the search test near an
 * expected answer first. The verified variants check a result or candidate against an exact
 * predicate and fall back to a full exact search when it is not the boundary.
 */
package mekanism.cloudworks.common.runtime;

import java.util.function.IntPredicate;

final class CloudworksRuntimeBatchSearch {

    private CloudworksRuntimeBatchSearch() {
    }

    static int maximum(int maximum, int hint, IntPredicate admissible) {
        if (maximum < 1) {
            return 0;
        }
        if (hint <= 0) {
            int low = 0;
            int high = maximum;
            while (low < high) {
                // Rounds the midpoint up, using long arithmetic, so low always moves; with low 0
                // and high 1 it tests 1.
                int candidate = low + (int) ((high - (long) low + 1) / 2);
                if (admissible.test(candidate)) {
                    low = candidate;
                } else {
                    high = candidate - 1;
                }
            }
            return low;
        }
        // The hint is clamped to 1..maximum; testing pivot, pivot+1 and maximum first lets a hint
        // at or next to the answer finish in a few calls.
        int pivot = Math.max(1, Math.min(maximum, hint));
        int best;
        int low;
        int high;
        if (admissible.test(pivot)) {
            best = pivot;
            if (pivot == maximum) {
                return best;
            }
            int next = pivot + 1;
            if (!admissible.test(next)) {
                return best;
            }
            best = next;
            if (next == maximum || admissible.test(maximum)) {
                return next == maximum ? next : maximum;
            }
            low = next + 1;
            high = maximum - 1;
        } else if (pivot == 1 || !admissible.test(1)) {
            return 0;
        } else {
            best = 1;
            low = 2;
            high = pivot - 1;
        }
        while (low <= high) {
            int candidate = low + (high - low) / 2;
            if (admissible.test(candidate)) {
                best = candidate;
                low = candidate + 1;
            } else {
                high = candidate - 1;
            }
        }
        return best;
    }

    static int maximumVerified(int maximum, int hint, IntPredicate estimate, IntPredicate exact) {
        int result = maximum(maximum, hint, estimate);
        // A result counts only if exact holds at it and fails at result+1; a result of 0 skips the
        // first test.
        if (result > 0 && !exact.test(result) || result < maximum && exact.test(result + 1)) {
            return maximum(maximum, 0, exact);
        }
        return result;
    }

    static int maximumVerifiedCandidate(int maximum, int candidate, IntPredicate exact) {
        return maximumVerifiedCandidate(maximum, 0, candidate, exact);
    }

    static int maximumVerifiedCandidate(int maximum, int hint, int candidate, IntPredicate exact) {
        if (maximum < 1) {
            return 0;
        }
        // A candidate outside 0..maximum, or one that fails the same boundary check, is replaced
        // by a search of exact starting from the hint.
        if (candidate < 0 || candidate > maximum || candidate > 0 && !exact.test(candidate)
            || candidate < maximum && exact.test(candidate + 1)) {
            return maximum(maximum, hint, exact);
        }
        return candidate;
    }
}
