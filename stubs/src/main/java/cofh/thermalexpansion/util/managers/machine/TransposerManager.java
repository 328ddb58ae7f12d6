// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.machine.TransposerManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/** Fluid Transposer recipes (fill and extract), holding what is added. */
public final class TransposerManager {

    private static final List<TransposerRecipe> FILL = new ArrayList<>();
    private static final List<TransposerRecipe> EXTRACT = new ArrayList<>();

    private TransposerManager() {
    }

    public static TransposerRecipe[] getFillRecipeList() {
        return FILL.toArray(new TransposerRecipe[0]);
    }

    public static TransposerRecipe[] getExtractRecipeList() {
        return EXTRACT.toArray(new TransposerRecipe[0]);
    }

    /**
     * Unlike Thermal Expansion, which returns null for empty stacks, a missing fluid or a recipe
     * that already exists, this stub never checks its arguments and appends every fill recipe,
     * duplicates included.
     */
    public static TransposerRecipe addFillRecipe(int energy, ItemStack input, ItemStack output, FluidStack fluid) {
        TransposerRecipe recipe = new TransposerRecipe(input, output, fluid, 100, energy);
        FILL.add(recipe);
        return recipe;
    }

    /**
     * The same holds here: every extract recipe is appended without any check, so one input can
     * end up with several extract recipes.
     */
    public static TransposerRecipe addExtractRecipe(int energy, ItemStack input, ItemStack output, FluidStack fluid, int chance) {
        TransposerRecipe recipe = new TransposerRecipe(input, output, fluid, chance, energy);
        EXTRACT.add(recipe);
        return recipe;
    }

    public static void clear() {
        FILL.clear();
        EXTRACT.clear();
    }

    static ItemStack copy(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l();
    }

    static FluidStack copy(FluidStack stack) {
        return stack == null ? null : stack.copy();
    }

    public static class TransposerRecipe {

        final ItemStack input;
        final ItemStack output;
        final FluidStack fluid;
        final int chance;
        final int energy;

        TransposerRecipe(ItemStack input, ItemStack output, FluidStack fluid, int chance, int energy) {
            this.input = copy(input);
            this.output = copy(output);
            this.fluid = copy(fluid);
            this.chance = chance;
            this.energy = energy;
        }

        public ItemStack getInput() {
            return input;
        }

        public ItemStack getOutput() {
            return output;
        }

        public FluidStack getFluid() {
            return fluid;
        }

        public int getChance() {
            return chance;
        }

        public int getEnergy() {
            return energy;
        }
    }
}
