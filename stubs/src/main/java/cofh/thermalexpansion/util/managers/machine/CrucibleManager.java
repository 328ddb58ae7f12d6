// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.machine.CrucibleManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** Magma Crucible recipes, holding what is added. */
public final class CrucibleManager {

    private static final List<CrucibleRecipe> RECIPES = new ArrayList<>();

    private CrucibleManager() {
    }

    public static CrucibleRecipe[] getRecipeList() {
        return RECIPES.toArray(new CrucibleRecipe[0]);
    }

    /**
     * Thermal Expansion returns null when the input already has a recipe, but this stub appends
     * every call, so a repeated input gives two entries.
     */
    public static CrucibleRecipe addRecipe(int energy, ItemStack input, FluidStack output) {
        CrucibleRecipe recipe = new CrucibleRecipe(input, output, energy);
        RECIPES.add(recipe);
        return recipe;
    }

    /** True when a recipe melts this item (same item and metadata) into lava. */
    public static boolean isLava(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) {
            return false;
        }
        for (CrucibleRecipe recipe : RECIPES) {
            if (recipe.output != null && recipe.output.getFluid() == FluidRegistry.LAVA
                  && recipe.input.func_77973_b() == stack.func_77973_b() && recipe.input.func_77960_j() == stack.func_77960_j()) {
                return true;
            }
        }
        return false;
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

    public static class CrucibleRecipe {

        final ItemStack input;
        final FluidStack output;
        final int energy;

        CrucibleRecipe(ItemStack input, FluidStack output, int energy) {
            this.input = copy(input);
            this.output = copy(output);
            this.energy = energy;
        }

        public ItemStack getInput() {
            return input;
        }

        public FluidStack getOutput() {
            return output;
        }

        public int getEnergy() {
            return energy;
        }
    }
}
