// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.machine.BrewerManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/** Alchemical Imbuer recipes, holding what is added. */
public final class BrewerManager {

    private static final List<BrewerRecipe> RECIPES = new ArrayList<>();

    private BrewerManager() {
    }

    public static BrewerRecipe[] getRecipeList() {
        return RECIPES.toArray(new BrewerRecipe[0]);
    }

    /**
     * Thermal Expansion refuses a recipe whose input item and fluid already have one and returns
     * null for it, but this stub appends every call, so repeats leave duplicate entries.
     */
    public static BrewerRecipe addRecipe(int energy, ItemStack input, FluidStack inputFluid, FluidStack outputFluid) {
        BrewerRecipe recipe = new BrewerRecipe(input, inputFluid, outputFluid, energy);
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

    public static class BrewerRecipe {

        final ItemStack input;
        final FluidStack inputFluid;
        final FluidStack outputFluid;
        final int energy;

        BrewerRecipe(ItemStack input, FluidStack inputFluid, FluidStack outputFluid, int energy) {
            this.input = copy(input);
            this.inputFluid = copy(inputFluid);
            this.outputFluid = copy(outputFluid);
            this.energy = energy;
        }

        public ItemStack getInput() {
            return input;
        }

        public FluidStack getInputFluid() {
            return inputFluid;
        }

        public FluidStack getOutputFluid() {
            return outputFluid;
        }

        public int getEnergy() {
            return energy;
        }
    }
}
