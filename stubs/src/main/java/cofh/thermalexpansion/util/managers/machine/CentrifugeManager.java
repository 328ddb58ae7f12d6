// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.machine.CentrifugeManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/** Centrifugal Separator recipes (normal and mob), holding what is added. */
public final class CentrifugeManager {

    private static final List<CentrifugeRecipe> RECIPES = new ArrayList<>();
    private static final List<CentrifugeRecipe> MOB_RECIPES = new ArrayList<>();

    private CentrifugeManager() {
    }

    public static CentrifugeRecipe[] getRecipeList() {
        return RECIPES.toArray(new CentrifugeRecipe[0]);
    }

    public static CentrifugeRecipe[] getRecipeListMobs() {
        return MOB_RECIPES.toArray(new CentrifugeRecipe[0]);
    }

    /** chances are percentages, one per output. */
    public static CentrifugeRecipe addRecipe(int energy, ItemStack input, List<ItemStack> output, List<Integer> chance, FluidStack fluid) {
        // Thermal Expansion itself returns null and adds nothing when the input already has a
        // recipe or the energy is zero or less; this stub runs no checks and always appends, so a
        // repeated input leaves two recipes in the list.
        CentrifugeRecipe recipe = new CentrifugeRecipe(input, output, chance, fluid, energy);
        RECIPES.add(recipe);
        return recipe;
    }

    public static CentrifugeRecipe addRecipeMob(int energy, ItemStack input, List<ItemStack> output, List<Integer> chance, FluidStack fluid) {
        CentrifugeRecipe recipe = new CentrifugeRecipe(input, output, chance, fluid, energy);
        MOB_RECIPES.add(recipe);
        return recipe;
    }

    public static void clear() {
        RECIPES.clear();
        MOB_RECIPES.clear();
    }

    static ItemStack copy(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l();
    }

    static FluidStack copy(FluidStack stack) {
        return stack == null ? null : stack.copy();
    }

    public static class CentrifugeRecipe {

        final ItemStack input;
        final List<ItemStack> output;
        final List<Integer> chance;
        final FluidStack fluid;
        final int energy;

        CentrifugeRecipe(ItemStack input, List<ItemStack> output, List<Integer> chance, FluidStack fluid, int energy) {
            this.input = copy(input);
            this.output = new ArrayList<>();
            for (ItemStack stack : output) {
                this.output.add(copy(stack));
            }
            this.chance = new ArrayList<>(chance);
            this.fluid = copy(fluid);
            this.energy = energy;
        }

        public ItemStack getInput() {
            return input;
        }

        public List<ItemStack> getOutput() {
            return output;
        }

        public List<Integer> getChance() {
            return chance;
        }

        public FluidStack getFluid() {
            return fluid;
        }

        public int getEnergy() {
            return energy;
        }
    }
}
