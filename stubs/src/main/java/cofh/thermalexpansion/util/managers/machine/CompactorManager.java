// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.machine.CompactorManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;

/** Compactor recipes per mode, holding what is added. */
public final class CompactorManager {

    private static final List<CompactorRecipe> RECIPES = new ArrayList<>();

    private CompactorManager() {
    }

    public enum Mode {
        ALL,
        PLATE,
        COIN,
        GEAR
    }

    /** The recipes added under the given mode. */
    public static CompactorRecipe[] getRecipeList(Mode mode) {
        List<CompactorRecipe> list = new ArrayList<>();
        for (CompactorRecipe recipe : RECIPES) {
            if (recipe.mode == mode) {
                list.add(recipe);
            }
        }
        return list.toArray(new CompactorRecipe[0]);
    }

    /**
     * Thermal Expansion refuses an input that already has a recipe under the same mode and returns
     * null for it, but this stub appends every call.
     */
    public static CompactorRecipe addRecipe(int energy, ItemStack input, ItemStack output, Mode mode) {
        CompactorRecipe recipe = new CompactorRecipe(input, output, energy, mode);
        RECIPES.add(recipe);
        return recipe;
    }

    public static void clear() {
        RECIPES.clear();
    }

    static ItemStack copy(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l();
    }

    public static class CompactorRecipe {

        final ItemStack input;
        final ItemStack output;
        final int energy;
        final Mode mode;

        CompactorRecipe(ItemStack input, ItemStack output, int energy, Mode mode) {
            this.input = copy(input);
            this.output = copy(output);
            this.energy = energy;
            this.mode = mode;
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

        public Mode getMode() {
            return mode;
        }
    }
}
