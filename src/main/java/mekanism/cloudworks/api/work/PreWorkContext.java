/*
 * Carries the inputs known before an operation starts: recipe id, operation count, base duration,
 * base energy per tick, the environment, a cost codec and an optional cost resource. Every field
 * is final, so a built context never changes.
 */
package mekanism.cloudworks.api.work;

import java.util.Objects;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.environment.CloudworksGenerationContext;

import net.minecraft.util.ResourceLocation;

public final class PreWorkContext {

    private final String recipeId;
    private final int operationCount;
    private final int baseDuration;
    private final double baseEnergyPerTick;
    private final CloudworksGenerationContext environment;
    private final ResourceLocation costCodec;
    private final QIOResourceDescriptor costResource;

    public PreWorkContext(String recipeId, int operationCount, int baseDuration, double baseEnergyPerTick,
          CloudworksGenerationContext environment, ResourceLocation costCodec) {
        // Delegates with a null cost resource, so callers of costResource() must handle null.
        this(recipeId, operationCount, baseDuration, baseEnergyPerTick, environment, costCodec, null);
    }

    public PreWorkContext(String recipeId, int operationCount, int baseDuration, double baseEnergyPerTick,
          CloudworksGenerationContext environment, ResourceLocation costCodec, QIOResourceDescriptor costResource) {
        // A null recipe id becomes the empty string.
        this.recipeId = recipeId == null ? "" : recipeId;
        this.operationCount = operationCount;
        this.baseDuration = baseDuration;
        this.baseEnergyPerTick = baseEnergyPerTick;
        // Only the environment is required; a null one throws NullPointerException at
        // construction.
        this.environment = Objects.requireNonNull(environment);
        // The cost codec and the cost resource are stored without any null check.
        this.costCodec = costCodec;
        this.costResource = costResource;
    }

    public String recipeId() {
        return recipeId;
    }

    public int operationCount() {
        return operationCount;
    }

    public int baseDuration() {
        return baseDuration;
    }

    public double baseEnergyPerTick() {
        return baseEnergyPerTick;
    }

    public CloudworksGenerationContext environment() {
        return environment;
    }

    public ResourceLocation costCodec() {
        return costCodec;
    }

    public QIOResourceDescriptor costResource() {
        return costResource;
    }
}
