/*
 * Holds the mutable state of one batch as package-visible fields that other runtime code reads and
 * writes directly, with defaults such as sequence -1, state 1 and modulePower 1. Every instance
 * gets a fresh random id.
 */
package mekanism.cloudworks.common.runtime;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.util.ResourceLocation;

final class CloudworksRuntimeBatch {
    UUID id = newId();
    int operations;
    int parallelUnits;
    int duration;
    int progress;
    long lifecycleId;
    long sequence = -1;
    boolean started;
    boolean completionPrepared;
    boolean reservedEarly;
    byte state = 1;
    ResourceLocation requiredEnvironmentAxis;
    String recipeId = "";
    double extraEnergyPerTick;
    double modulePower = 1;
    CloudworksRuntimeRecipe.Allocation inputs;
    CloudworksRuntimeRecipe.Allocation outputs;
    CloudworksRuntimeRecipe.Allocation chanceOutputs;
    PendingModuleWork pendingModuleWork;

    /**
     * Allocates the holder on the first call and returns the same one afterward; both of its maps
     * stay null until a caller sets them.
     */
    PendingModuleWork pendingModuleWork() {
        if (pendingModuleWork == null) {
            pendingModuleWork = new PendingModuleWork();
        }
        return pendingModuleWork;
    }

    static final class PendingModuleWork {
        Map<Long, Long> costs;
        Map<String, Double> remainders;
    }

    // Random version 4 UUID with the IETF variant bits set.
    private static UUID newId() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return new UUID(random.nextLong() & ~0xf000L | 0x4000L,
            random.nextLong() & 0x3fffffffffffffffL | 0x8000000000000000L);
    }
}
