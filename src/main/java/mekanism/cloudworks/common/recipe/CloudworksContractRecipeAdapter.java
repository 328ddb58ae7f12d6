/*
 * Adapts a fixed list of named contracts to the native adapter base. Each contract pairs a
 * prepared batch with a tick count, and the contracts are indexed by id in list order. Duration
 * and recipe identity come from the contract itself, not from the base class defaults.
 */
package mekanism.cloudworks.common.recipe;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CloudworksContractRecipeAdapter
        extends CloudworksNativeRecipeAdapter<CloudworksContractRecipeAdapter.Contract> {

    public static final class Contract {
        public final String id;
        public final CloudworksRecipeBatch batch;
        public final int ticks;
        public Contract(final String id, final CloudworksRecipeBatch batch, final int ticks) {
            // A contract needs a non-blank id, a batch, at least one tick and a batch that freezes
            // successfully. freeze is called here only as a check, and its result is thrown away.
            if (id == null || id.trim().isEmpty() || batch == null || ticks < 1
                    || !batch.freeze().isPresent()) {
                throw new IllegalArgumentException("Invalid or unfreezable contract");
            }
            this.id = id;
            this.batch = batch;
            this.ticks = ticks;
        }
    }

    private static Map<String, Contract> index(final List<Contract> contracts) {
        final Map<String, Contract> result = new LinkedHashMap<>();
        for (final Contract contract : contracts) {
            // putIfAbsent returns the existing contract when an id repeats, which raises the
            // exception. The LinkedHashMap keeps the list's order.
            if (result.putIfAbsent(contract.id, contract) != null) {
                throw new IllegalArgumentException("Duplicate contract: " + contract.id);
            }
        }
        return result;
    }

    public CloudworksContractRecipeAdapter(final List<Contract> contracts) {
        super(index(contracts));
    }

    @Override
    protected CloudworksRecipeBatch describe(final Contract recipe) {
        return recipe.batch;
    }

    @Override
    protected int duration(final Contract recipe, final int fallback) {
        return recipe.ticks;
    }

    @Override
    protected String recipeIdentity(final Contract recipe) {
        return recipe.id;
    }
}
