// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.machine.ChargerManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;

/** Energetic Infuser recipes, holding what is added. */
public final class ChargerManager {

    private static final List<ChargerRecipe> RECIPES = new ArrayList<>();

    private ChargerManager() {
    }

    public static ChargerRecipe[] getRecipeList() {
        return RECIPES.toArray(new ChargerRecipe[0]);
    }

    /**
     * Thermal Expansion returns null when the input already has a recipe, but this stub appends
     * every call, so a repeated input shows up twice in getRecipeList.
     */
    public static ChargerRecipe addRecipe(int energy, ItemStack input, ItemStack output) {
        ChargerRecipe recipe = new ChargerRecipe(input, output, energy);
        RECIPES.add(recipe);
        return recipe;
    }

    public static void clear() {
        RECIPES.clear();
    }

    static ItemStack copy(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l();
    }

    public static class ChargerRecipe {

        final ItemStack input;
        final ItemStack output;
        final int energy;

        ChargerRecipe(ItemStack input, ItemStack output, int energy) {
            this.input = copy(input);
            this.output = copy(output);
            this.energy = energy;
        }

        public ItemStack getInput() {
            return input;
        }

        public ItemStack getOutput() {
            return output;
        }

        public int getEnergy() {
            return energy;
        }
    }
}
