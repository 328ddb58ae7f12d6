/*
 * Holds a process-wide seed supplier: next draws from the current one, production installs the
 * normal one, and debugPin overrides it until cleared with null.
 */
package mekanism.cloudworks.common.service;

import java.security.SecureRandom;
import java.util.SplittableRandom;
import java.util.function.LongSupplier;

public final class CloudworksTransactionSeeds {

    private static final LongSupplier DEFAULT_PRODUCTION = new LongSupplier() {
        private final SplittableRandom entropy = new SplittableRandom(new SecureRandom().nextLong());

        // Synchronized because SplittableRandom is not thread-safe.
        @Override
        public synchronized long getAsLong() {
            return entropy.nextLong();
        }
    };
    private static volatile LongSupplier productionSource = DEFAULT_PRODUCTION;
    private static volatile LongSupplier source = DEFAULT_PRODUCTION;

    private CloudworksTransactionSeeds() {
    }

    public static long next() {
        return source.getAsLong();
    }

    public static void production(LongSupplier worldSource) {
        productionSource = worldSource == null ? DEFAULT_PRODUCTION : worldSource;
        // Installing a production source also drops any active pin.
        source = productionSource;
    }

    public static void debugPin(LongSupplier pinned) {
        source = pinned == null ? productionSource : pinned;
    }
}
