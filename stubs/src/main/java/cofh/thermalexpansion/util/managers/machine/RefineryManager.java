// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.machine.RefineryManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.machine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/** Fractionating Still recipes (normal and potion), holding what is added. */
public final class RefineryManager {

    private static final List<RefineryRecipe> RECIPES = new ArrayList<>();
    private static final List<RefineryRecipe> POTION_RECIPES = new ArrayList<>();
    private static final Set<String> FOSSIL_FUELS = new HashSet<>();

    private RefineryManager() {
    }

    public static RefineryRecipe[] getRecipeList() {
        return RECIPES.toArray(new RefineryRecipe[0]);
    }

    public static RefineryRecipe[] getRecipeListPotion() {
        return POTION_RECIPES.toArray(new RefineryRecipe[0]);
    }

    /**
     * Thermal Expansion refuses an input fluid that already has a recipe and returns null for it,
     * but this stub appends every call, so a repeated fluid gives two entries.
     */
    public static RefineryRecipe addRecipe(int energy, FluidStack input, FluidStack outputFluid, ItemStack outputItem, int chance) {
        RefineryRecipe recipe = new RefineryRecipe(input, outputFluid, outputItem, chance, energy);
        RECIPES.add(recipe);
        return recipe;
    }

    public static RefineryRecipe addRecipe(int energy, FluidStack input, FluidStack outputFluid, ItemStack outputItem) {
        return addRecipe(energy, input, outputFluid, outputItem, 100);
    }

    public static RefineryRecipe addRecipePotion(int energy, FluidStack input, FluidStack outputFluid) {
        RefineryRecipe recipe = new RefineryRecipe(input, outputFluid, ItemStack.field_190927_a, 0, energy);
        POTION_RECIPES.add(recipe);
        return recipe;
    }

    /** Marks a fluid (by registry name) as a fossil fuel (what the oil augment boosts). */
    public static void addFossilFuel(String fluidName) {
        FOSSIL_FUELS.add(fluidName);
    }

    public static boolean isFossilFuel(FluidStack fluid) {
        return fluid != null && fluid.getFluid() != null && FOSSIL_FUELS.contains(fluid.getFluid().getName());
    }

    public static void clear() {
        RECIPES.clear();
        POTION_RECIPES.clear();
        FOSSIL_FUELS.clear();
    }

    static ItemStack copy(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l();
    }

    static FluidStack copy(FluidStack stack) {
        return stack == null ? null : stack.copy();
    }

    public static class RefineryRecipe {

        final FluidStack input;
        final FluidStack outputFluid;
        final ItemStack outputItem;
        final int chance;
        final int energy;

        RefineryRecipe(FluidStack input, FluidStack outputFluid, ItemStack outputItem, int chance, int energy) {
            this.input = copy(input);
            this.outputFluid = copy(outputFluid);
            this.outputItem = copy(outputItem);
            this.chance = chance;
            this.energy = energy;
        }

        public FluidStack getInput() {
            return input;
        }

        public FluidStack getOutputFluid() {
            return outputFluid;
        }

        public ItemStack getOutputItem() {
            return outputItem;
        }

        public int getChance() {
            return chance;
        }

        public int getEnergy() {
            return energy;
        }
    }
}
