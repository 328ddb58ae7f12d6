/*
 * Wraps a candidate item list as a single native recipe keyed 0. Its batch chooses an item output
 * from the candidates with the configured amount.
 */
package mekanism.cloudworks.common.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.item.ItemStack;

public final class CloudworksVoidMineralRecipeAdapter
        extends CloudworksNativeRecipeAdapter<List<ItemStack>> {

    private final int amount;

    public CloudworksVoidMineralRecipeAdapter(List<ItemStack> candidates, int amount) {
        // super must run first, so the map is built before amount is checked; zero or negative
        // amounts still throw.
        super(recipes(candidates));
        if (amount <= 0) {
            throw new IllegalArgumentException("Invalid mineral output quantity");
        }
        this.amount = amount;
    }

    private static Map<Integer, List<ItemStack>> recipes(List<ItemStack> candidates) {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack candidate : candidates) {
            // Null candidates and those for which func_190926_b is true are dropped. Each kept one
            // becomes a func_77946_l result with func_190920_e(1) applied.
            if (candidate != null && !candidate.func_190926_b()) {
                ItemStack template = candidate.func_77946_l();
                template.func_190920_e(1);
                copy.add(template);
            }
        }
        // With no usable candidates the map is empty, so the adapter offers no recipe.
        return copy.isEmpty()
                ? Collections.emptyMap()
                : Collections.singletonMap(0, Collections.unmodifiableList(copy));
    }

    @Override
    protected CloudworksRecipeBatch describe(List<ItemStack> candidates) {
        return new CloudworksRecipeBatch().chooseItemOutput(candidates, amount);
    }
}
