/*
 * Freezes a map of native recipes into sorted, unmodifiable specs. Each supported recipe expands
 * into variants; each variant is described as a batch and turned into a spec named by
 * recipeIdentity, or by a positional "native_N" when that identity is empty. Variants that throw
 * IllegalArgumentException are skipped. The freeze fails if the global recipe version changes
 * while it runs.
 */
package mekanism.cloudworks.common.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.common.recipe.RecipeHandler;

/** Lifecycle-time pure adapter over one native Mek recipe family. */
public abstract class CloudworksNativeRecipeAdapter<R> implements CloudworksMachineAdapter {

    /**
     * Limits both the source map size and the number of specs produced.
     */
    private static final int MAX_RECIPES = 10_000;

    protected final Map<?, ? extends R> recipes;

    protected CloudworksNativeRecipeAdapter(Map<?, ? extends R> recipes) {
        this.recipes = Objects.requireNonNull(recipes);
    }

    protected abstract CloudworksRecipeBatch describe(R recipe);

    protected boolean supports(R recipe) {
        return true;
    }

    /** Concrete variants of one recipe; each becomes its own specification. */
    protected List<R> recipeVariants(R recipe) {
        return Collections.singletonList(recipe);
    }

    protected int duration(R recipe, int fallback) {
        return fallback;
    }

    protected String recipeIdentity(R recipe) {
        return "";
    }

    @Override
    public final List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
        // The version is read before the walk and compared after sorting.
        int version = RecipeHandler.getGlobalRecipeVersion();
        if (recipes.size() > MAX_RECIPES) {
            throw new IllegalArgumentException("Too many native recipes");
        }
        List<CloudworksRecipeSpec> result = new ArrayList<>();
        for (R original : recipes.values()) {
            if (!supports(original)) {
                continue;
            }
            for (R recipe : recipeVariants(original)) {
                try {
                    String id = recipeIdentity(recipe);
                    // The fallback name uses the count of specs accepted so far, so the third
                    // accepted spec becomes "native_2". A duration below 0 becomes 0.
                    result.add(describe(recipe).specification(
                          id.isEmpty() ? "native_" + result.size() : id,
                          Math.max(0, duration(recipe, 0))));
                } catch (IllegalArgumentException ignored) {
                }
                if (result.size() > MAX_RECIPES) {
                    throw new IllegalArgumentException("Too many native recipe variants");
                }
            }
        }
        // The sort key joins descriptor:amount@port for every output. List.sort is stable, so
        // specs with equal keys, such as those with no outputs, keep their walk order.
        result.sort(Comparator.comparing(spec -> {
            StringBuilder key = new StringBuilder();
            for (CloudworksRecipeSpec.Output output : spec.outputs()) {
                key.append(output.descriptor()).append(':').append(output.amount()).append('@')
                        .append(output.port());
            }
            return key.toString();
        }));
        if (version != RecipeHandler.getGlobalRecipeVersion()) {
            throw new IllegalStateException("Native recipes changed during lifecycle freeze");
        }
        return Collections.unmodifiableList(result);
    }
}
