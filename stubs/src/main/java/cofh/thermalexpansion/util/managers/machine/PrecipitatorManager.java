// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.machine.PrecipitatorManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/** Glacial Precipitator recipes, holding what is added. */
public final class PrecipitatorManager {

    private static final List<PrecipitatorRecipe> RECIPES = new ArrayList<>();

    private PrecipitatorManager() {
    }

    public static PrecipitatorRecipe[] getRecipeList() {
        return RECIPES.toArray(new PrecipitatorRecipe[0]);
    }

    public static PrecipitatorRecipe addRecipe(int energy, ItemStack output, FluidStack input) {
        // This stub always adds the recipe, while Thermal Expansion returns null for energy of
        // zero or less or for a recipe it already holds.
        PrecipitatorRecipe recipe = new PrecipitatorRecipe(input, output, energy);
        RECIPES.add(recipe);
        return recipe;
    }

    public static void clear() {
        RECIPES.clear();
    }

    static ItemStack copy(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l();
    }

    static FluidStack copy(FluidStack stack) {
        return stack == null ? null : stack.copy();
    }

    public static class PrecipitatorRecipe {

        final FluidStack input;
        final ItemStack output;
        final int energy;

        PrecipitatorRecipe(FluidStack input, ItemStack output, int energy) {
            this.input = copy(input);
            this.output = copy(output);
            this.energy = energy;
        }

        public FluidStack getInput() {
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
