/*
 * Bundles one recipe with its original ordering index, a snapshot of configuration resource
 * amounts and the generation environment. The three object arguments must be non-null.
 */
package mekanism.cloudworks.api.recipe;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.environment.CloudworksGenerationContext;

public final class RecipeCandidateContext {

    private final CloudworksRecipeSpec recipe;
    private final int originalOrder;
    private final Map<QIOResourceDescriptor, Long> configuration;
    private final CloudworksGenerationContext environment;

    public RecipeCandidateContext(CloudworksRecipeSpec recipe, int originalOrder, Map<QIOResourceDescriptor, Long> configuration,
          CloudworksGenerationContext environment) {
        this.recipe = Objects.requireNonNull(recipe);
        this.originalOrder = originalOrder;
        // The configuration map is copied into a LinkedHashMap, which keeps the caller's iteration
        // order and blocks later changes through the caller's map.
        this.configuration = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(configuration)));
        this.environment = Objects.requireNonNull(environment);
    }

    public CloudworksRecipeSpec recipe() {
        return recipe;
    }

    public int originalOrder() {
        return originalOrder;
    }

    public Map<QIOResourceDescriptor, Long> configuration() {
        return configuration;
    }

    public CloudworksGenerationContext environment() {
        return environment;
    }
}
