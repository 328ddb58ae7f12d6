// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.machine.InsolatorManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.machine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cofh.core.inventory.ComparableItemStack;

import net.minecraft.item.ItemStack;

/** Phytogenic Insolator recipes, holding what is added; fertilizers are marked by whoever fills it. */
public final class InsolatorManager {

    private static final List<InsolatorRecipe> RECIPES = new ArrayList<>();
    private static final Set<ComparableItemStack> FERTILIZERS = new HashSet<>();

    private InsolatorManager() {
    }

    public enum Type {
        STANDARD,
        TREE
    }

    public static InsolatorRecipe[] getRecipeList() {
        return RECIPES.toArray(new InsolatorRecipe[0]);
    }

    /**
     * Thermal Expansion refuses a primary and secondary input pair that already has a recipe and
     * returns null for it, but this stub appends every call.
     */
    public static InsolatorRecipe addRecipe(int energy, int water, ItemStack primaryInput, ItemStack secondaryInput,
          ItemStack primaryOutput, ItemStack secondaryOutput, int secondaryChance, Type type) {
        InsolatorRecipe recipe = new InsolatorRecipe(primaryInput, secondaryInput, primaryOutput, secondaryOutput, secondaryChance,
              energy, water, type == null ? Type.STANDARD : type);
        RECIPES.add(recipe);
        return recipe;
    }

    public static void addFertilizer(ItemStack stack) {
        FERTILIZERS.add(new ComparableItemStack(stack));
    }

    public static boolean isItemFertilizer(ItemStack stack) {
        return stack != null && !stack.func_190926_b() && FERTILIZERS.contains(new ComparableItemStack(stack));
    }

    public static void clear() {
        RECIPES.clear();
        FERTILIZERS.clear();
    }

    static ItemStack copy(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l();
    }

    public static class InsolatorRecipe {

        final ItemStack primaryInput;
        final ItemStack secondaryInput;
        final ItemStack primaryOutput;
        final ItemStack secondaryOutput;
        final int secondaryChance;
        final int energy;
        final int water;
        final Type type;

        InsolatorRecipe(ItemStack primaryInput, ItemStack secondaryInput, ItemStack primaryOutput, ItemStack secondaryOutput, int secondaryChance, int energy, int water, Type type) {
            this.primaryInput = copy(primaryInput);
            this.secondaryInput = copy(secondaryInput);
            this.primaryOutput = copy(primaryOutput);
            this.secondaryOutput = copy(secondaryOutput);
            this.secondaryChance = secondaryChance;
            this.energy = energy;
            this.water = water;
            this.type = type;
        }

        public ItemStack getPrimaryInput() {
            return primaryInput;
        }

        public ItemStack getSecondaryInput() {
            return secondaryInput;
        }

        public ItemStack getPrimaryOutput() {
            return primaryOutput;
        }

        public ItemStack getSecondaryOutput() {
            return secondaryOutput;
        }

        public int getSecondaryOutputChance() {
            return secondaryChance;
        }

        public int getEnergy() {
            return energy;
        }

        public int getWater() {
            return water;
        }

        public Type getType() {
            return type;
        }

        /** True when one of the two inputs is a registered fertilizer. */
        public boolean hasFertilizer() {
            return isItemFertilizer(primaryInput) || isItemFertilizer(secondaryInput);
        }
    }
}
