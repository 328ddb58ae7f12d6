// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.machine.EnchanterManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;

/** Arcane Ensorcellator recipes, holding what is added. */
public final class EnchanterManager {

    private static final List<EnchanterRecipe> RECIPES = new ArrayList<>();

    private EnchanterManager() {
    }

    public static EnchanterRecipe[] getRecipeList() {
        return RECIPES.toArray(new EnchanterRecipe[0]);
    }

    /**
     * Thermal Expansion refuses a primary and secondary input pair that already has a recipe and
     * returns null for it, but this stub appends every call.
     */
    public static EnchanterRecipe addRecipe(int energy, ItemStack primaryInput, ItemStack secondaryInput, ItemStack output, int experience) {
        EnchanterRecipe recipe = new EnchanterRecipe(primaryInput, secondaryInput, output, experience, energy);
        RECIPES.add(recipe);
        return recipe;
    }

    public static void clear() {
        RECIPES.clear();
    }

    static ItemStack copy(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l();
    }

    public static class EnchanterRecipe {

        final ItemStack primaryInput;
        final ItemStack secondaryInput;
        final ItemStack output;
        final int experience;
        final int energy;

        EnchanterRecipe(ItemStack primaryInput, ItemStack secondaryInput, ItemStack output, int experience, int energy) {
            this.primaryInput = copy(primaryInput);
            this.secondaryInput = copy(secondaryInput);
            this.output = copy(output);
            this.experience = experience;
            this.energy = energy;
        }

        public ItemStack getPrimaryInput() {
            return primaryInput;
        }

        public ItemStack getSecondaryInput() {
            return secondaryInput;
        }

        public ItemStack getOutput() {
            return output;
        }

        public int getExperience() {
            return experience;
        }

        public int getEnergy() {
            return energy;
        }
    }
}
