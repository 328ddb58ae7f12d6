// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.machine.FurnaceManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.machine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cofh.core.inventory.ComparableItemStack;

import net.minecraft.item.ItemStack;

/** Redstone Furnace recipes (normal and pyrolysis), holding what is added. */
public final class FurnaceManager {

    private static final List<FurnaceRecipe> RECIPES = new ArrayList<>();
    private static final List<FurnaceRecipe> PYROLYSIS = new ArrayList<>();
    private static final Set<ComparableItemStack> FOODS = new HashSet<>();
    private static final Set<ComparableItemStack> ORES = new HashSet<>();

    private FurnaceManager() {
    }

    public static FurnaceRecipe[] getRecipeList(boolean pyrolysis) {
        return (pyrolysis ? PYROLYSIS : RECIPES).toArray(new FurnaceRecipe[0]);
    }

    /**
     * Thermal Expansion returns null when the input already has a recipe, but this stub appends
     * every call, so repeats leave duplicate entries.
     */
    public static FurnaceRecipe addRecipe(int energy, ItemStack input, ItemStack output) {
        FurnaceRecipe recipe = new FurnaceRecipe(input, output, energy, 0);
        RECIPES.add(recipe);
        return recipe;
    }

    public static FurnaceRecipe addRecipePyrolysis(int energy, ItemStack input, ItemStack output, int creosote) {
        FurnaceRecipe recipe = new FurnaceRecipe(input, output, energy, creosote);
        PYROLYSIS.add(recipe);
        return recipe;
    }

    /** Marks an input as food (the food augment's filter). */
    public static void addFood(ItemStack stack) {
        FOODS.add(new ComparableItemStack(stack));
    }

    /** Marks an input as ore (the ore augment's filter). */
    public static void addOre(ItemStack stack) {
        ORES.add(new ComparableItemStack(stack));
    }

    public static boolean isFood(ItemStack stack) {
        return stack != null && !stack.func_190926_b() && FOODS.contains(new ComparableItemStack(stack));
    }

    public static boolean isOre(ItemStack stack) {
        return stack != null && !stack.func_190926_b() && ORES.contains(new ComparableItemStack(stack));
    }

    public static void clear() {
        RECIPES.clear();
        PYROLYSIS.clear();
        FOODS.clear();
        ORES.clear();
    }

    private static ItemStack copy(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l();
    }

    public static class FurnaceRecipe {

        final ItemStack input;
        final ItemStack output;
        final int energy;
        final int creosote;

        FurnaceRecipe(ItemStack input, ItemStack output, int energy, int creosote) {
            this.input = copy(input);
            this.output = copy(output);
            this.energy = energy;
            this.creosote = creosote;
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

        public int getCreosote() {
            return creosote;
        }
    }
}
