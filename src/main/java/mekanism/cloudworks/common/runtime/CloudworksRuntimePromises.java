/*
 * Sums, per resource codec, the outputs promised by the queued batches of a root's node range, and
 * exposes the sums through amount or adds them to a caller's array. The working sums belong to the
 * root last passed to prepare. A repeat call with the same root and promise version reuses them;
 * another root is restored from the per-root group cache when its version matches; otherwise the
 * sums are rebuilt from the batches. Overflow is stored with the sums, so a cached overflow keeps
 * returning false until the version changes.
 */
package mekanism.cloudworks.common.runtime;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;

/** Sums the promised batch outputs of a root's nodes per resource codec, cached by promise version. */
final class CloudworksRuntimePromises {
    /**
     * Working sums for the root last prepared; amount reads them directly, so prepare must run
     * first.
     */
    private final long[] amounts;
    private final Int2ObjectOpenHashMap<Aggregate> groups = new Int2ObjectOpenHashMap<>();
    private int root = -1;
    private long version = -1L;
    private boolean overflow;
    /**
     * rebuilds and cacheHits count full recounts and reuses; nothing in this class resets them.
     */
    private long rebuilds;
    private long cacheHits;

    CloudworksRuntimePromises(int codecs) {
        amounts = new long[codecs];
    }

    boolean prepare(
        int root, int end, CloudworksRuntimeOperationStore operations,
        int[] resourceCodec
    ) {
        long currentVersion = operations.promiseVersion(root);
        // The working array already holds this root's sums for this version.
        if (this.root == root && version == currentVersion) {
            cacheHits++;
            return !overflow;
        }
        Aggregate cached = groups.get(root);
        if (cached != null && cached.version == currentVersion) {
            System.arraycopy(cached.amounts, 0, amounts, 0, amounts.length);
            overflow = cached.overflow;
            cacheHits++;
        } else {
            rebuilds++;
            Arrays.fill(amounts, 0L);
            overflow = false;
            try {
                for (int node = root; node < end; node++) {
                    for (CloudworksRuntimeBatch batch : operations.batches(node)) {
                        // Batches without outputs add nothing.
                        if (batch.outputs == null) {
                            continue;
                        }
                        for (int output = 0; output < batch.outputs.ids.length; output++) {
                            int codec = resourceCodec[batch.outputs.ids[output]];
                            amounts[codec] = Math.addExact(amounts[codec], batch.outputs.amounts[output]);
                        }
                    }
                }
            } catch (ArithmeticException invalid) {
                // The partial totals stay in the working array and are cached with the overflow
                // flag, but prepare returns false.
                overflow = true;
            }

            // Single-node roots with at most one batch are not kept in the group cache.
            if (end <= root + 1 && operations.batchCount(root) <= 1) {
                if (cached != null) {
                    groups.remove(root);
                }
            } else {
                if (cached == null) {
                    cached = new Aggregate(amounts.length);
                    groups.put(root, cached);
                }
                System.arraycopy(amounts, 0, cached.amounts, 0, amounts.length);
                cached.version = currentVersion;
                cached.overflow = overflow;
            }
        }
        this.root = root;
        this.version = currentVersion;
        return !overflow;
    }

    long amount(int codec) {
        return amounts[codec];
    }

    long rebuilds() {
        return rebuilds;
    }

    long cacheHits() {
        return cacheHits;
    }

    /** Adds a root's promised outputs to the candidate; returns false on overflow. */
    boolean addTo(
        long[] candidate, int root, int end, CloudworksRuntimeOperationStore operations,
        int[] resourceCodec
    ) {
        if (!prepare(root, end, operations, resourceCodec)) {
            return false;
        }
        try {
            for (int codec = 0; codec < amounts.length; codec++) {
                // If a sum overflows, the codecs before it have already been added to the
                // candidate when false is returned.
                candidate[codec] = Math.addExact(candidate[codec], amounts[codec]);
            }
            return true;
        } catch (ArithmeticException invalid) {
            return false;
        }
    }

    private static final class Aggregate {
        final long[] amounts;
        long version = -1L;
        boolean overflow;

        Aggregate(int codecs) {
            amounts = new long[codecs];
        }
    }
}
