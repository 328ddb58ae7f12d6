/*
 * Indexes a list of contracts by id in list order and rejects duplicate ids. Each contract
 * supplies its own prebuilt batch, tick count and id to the base freeze, so the specs keep the
 * contract ids rather than positional names.
 */
package mekanism.cloudworks.common.recipe;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Base for multiblock adapters over a fixed list of uniquely identified contracts. */
public abstract class CloudworksMultiblockRecipeAdapter extends
      CloudworksNativeRecipeAdapter<CloudworksContractRecipeAdapter.Contract> {

    protected CloudworksMultiblockRecipeAdapter(
          List<CloudworksContractRecipeAdapter.Contract> recipes) {
        super(index(recipes));
    }

    private static Map<String, CloudworksContractRecipeAdapter.Contract> index(
          List<CloudworksContractRecipeAdapter.Contract> recipes) {
        Map<String, CloudworksContractRecipeAdapter.Contract> result = new LinkedHashMap<>();
        for (CloudworksContractRecipeAdapter.Contract recipe : recipes) {
            // A non-null previous value means the id was already present, which fails the whole
            // construction.
            if (result.putIfAbsent(recipe.id, recipe) != null) {
                throw new IllegalArgumentException("Duplicate multiblock recipe");
            }
        }
        return result;
    }

    @Override
    protected CloudworksRecipeBatch describe(
          CloudworksContractRecipeAdapter.Contract recipe) {
        return recipe.batch;
    }

    @Override
    protected int duration(CloudworksContractRecipeAdapter.Contract recipe, int fallback) {
        // The fallback is ignored; the contract's own ticks always apply.
        return recipe.ticks;
    }

    @Override
    protected String recipeIdentity(CloudworksContractRecipeAdapter.Contract recipe) {
        return recipe.id;
    }
}
