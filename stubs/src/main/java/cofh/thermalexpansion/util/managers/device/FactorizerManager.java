// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.device.FactorizerManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.device;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;

/** Factorizer recipes (combine and split), holding what is added. */
public final class FactorizerManager {

    private static final List<FactorizerRecipe> COMBINE = new ArrayList<>();
    private static final List<FactorizerRecipe> SPLIT = new ArrayList<>();

    private FactorizerManager() {
    }

    /** reverse = the split recipes (block to pieces); otherwise the combine recipes. */
    public static FactorizerRecipe[] getRecipeList(boolean reverse) {
        return (reverse ? SPLIT : COMBINE).toArray(new FactorizerRecipe[0]);
    }

    public static FactorizerRecipe addRecipe(ItemStack input, ItemStack output, boolean reverse) {
        FactorizerRecipe recipe = new FactorizerRecipe(input, output);
        (reverse ? SPLIT : COMBINE).add(recipe);
        return recipe;
    }

    /** Adds pieces -> block, and block -> pieces as the split recipe. */
    public static void addDefaultRecipe(ItemStack pieces, ItemStack block) {
        addRecipe(pieces, block, false);
        addRecipe(block, pieces, true);
    }

    public static void clear() {
        COMBINE.clear();
        SPLIT.clear();
    }

    public static class FactorizerRecipe {

        final ItemStack input;
        final ItemStack output;

        FactorizerRecipe(ItemStack input, ItemStack output) {
            this.input = input == null || input.func_190926_b() ? ItemStack.field_190927_a : input.func_77946_l();
            this.output = output == null || output.func_190926_b() ? ItemStack.field_190927_a : output.func_77946_l();
        }

        public ItemStack getInput() {
            return input;
        }

        public ItemStack getOutput() {
            return output;
        }
    }
}
