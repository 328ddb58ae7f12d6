// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.machine.ExtruderManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/** Igneous Extruder recipes (normal and sedimentary), holding what is added. */
public final class ExtruderManager {

    private static final List<ExtruderRecipe> RECIPES = new ArrayList<>();
    private static final List<ExtruderRecipe> SEDIMENTARY = new ArrayList<>();

    private ExtruderManager() {
    }

    public static ExtruderRecipe[] getRecipeList(boolean sedimentary) {
        return (sedimentary ? SEDIMENTARY : RECIPES).toArray(new ExtruderRecipe[0]);
    }

    public static ExtruderRecipe addRecipe(int energy, ItemStack output, FluidStack inputHot, FluidStack inputCold, boolean sedimentary) {
        // Unlike Thermal Expansion, which returns null for energy of zero or less or for a recipe
        // it already holds, this stub checks nothing and always appends to the chosen list.
        ExtruderRecipe recipe = new ExtruderRecipe(inputHot, inputCold, output, energy);
        (sedimentary ? SEDIMENTARY : RECIPES).add(recipe);
        return recipe;
    }

    public static void clear() {
        RECIPES.clear();
        SEDIMENTARY.clear();
    }

    static ItemStack copy(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l();
    }

    static FluidStack copy(FluidStack stack) {
        return stack == null ? null : stack.copy();
    }

    public static class ExtruderRecipe {

        final FluidStack inputHot;
        final FluidStack inputCold;
        final ItemStack output;
        final int energy;

        ExtruderRecipe(FluidStack inputHot, FluidStack inputCold, ItemStack output, int energy) {
            this.inputHot = copy(inputHot);
            this.inputCold = copy(inputCold);
            this.output = copy(output);
            this.energy = energy;
        }

        public FluidStack getInputHot() {
            return inputHot;
        }

        public FluidStack getInputCold() {
            return inputCold;
        }

        public ItemStack getOutput() {
            return output;
        }

        public int getEnergy() {
            return energy;
        }
    }
}
