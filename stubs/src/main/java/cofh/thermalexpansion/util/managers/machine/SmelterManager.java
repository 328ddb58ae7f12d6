// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.machine.SmelterManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.machine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cofh.core.inventory.ComparableItemStack;

import net.minecraft.item.ItemStack;

/** Induction Smelter recipes, holding what is added; fluxes and ores are marked by whoever fills it. */
public final class SmelterManager {

    private static final List<SmelterRecipe> RECIPES = new ArrayList<>();
    private static final Set<ComparableItemStack> FLUXES = new HashSet<>();
    private static final Set<ComparableItemStack> ORES = new HashSet<>();

    private SmelterManager() {
    }

    public static SmelterRecipe[] getRecipeList() {
        return RECIPES.toArray(new SmelterRecipe[0]);
    }

    public static SmelterRecipe addRecipe(int energy, ItemStack primaryInput, ItemStack secondaryInput, ItemStack primaryOutput) {
        return addRecipe(energy, primaryInput, secondaryInput, primaryOutput, ItemStack.field_190927_a, 0);
    }

    /**
     * Unlike Thermal Expansion, which returns null for an empty input or output or for an input
     * pair that already has a recipe, this stub never checks its arguments and appends every call,
     * so duplicate recipes stay in the list side by side.
     */
    public static SmelterRecipe addRecipe(int energy, ItemStack primaryInput, ItemStack secondaryInput, ItemStack primaryOutput,
          ItemStack secondaryOutput, int secondaryChance) {
        SmelterRecipe recipe = new SmelterRecipe(primaryInput, secondaryInput, primaryOutput, secondaryOutput, secondaryChance, energy);
        RECIPES.add(recipe);
        return recipe;
    }

    /** Marks an item as a flux (sand and the like). */
    public static void addFlux(ItemStack stack) {
        FLUXES.add(new ComparableItemStack(stack));
    }

    public static boolean isItemFlux(ItemStack stack) {
        return stack != null && !stack.func_190926_b() && FLUXES.contains(new ComparableItemStack(stack));
    }

    /** Marks an input as ore (what the pyrotheum augment boosts). */
    public static void addOre(ItemStack stack) {
        ORES.add(new ComparableItemStack(stack));
    }

    public static boolean isOre(ItemStack stack) {
        return stack != null && !stack.func_190926_b() && ORES.contains(new ComparableItemStack(stack));
    }

    public static void clear() {
        RECIPES.clear();
        FLUXES.clear();
        ORES.clear();
    }

    static ItemStack copy(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l();
    }

    public static class SmelterRecipe {

        final ItemStack primaryInput;
        final ItemStack secondaryInput;
        final ItemStack primaryOutput;
        final ItemStack secondaryOutput;
        final int secondaryChance;
        final int energy;

        SmelterRecipe(ItemStack primaryInput, ItemStack secondaryInput, ItemStack primaryOutput, ItemStack secondaryOutput, int secondaryChance, int energy) {
            this.primaryInput = copy(primaryInput);
            this.secondaryInput = copy(secondaryInput);
            this.primaryOutput = copy(primaryOutput);
            this.secondaryOutput = copy(secondaryOutput);
            this.secondaryChance = secondaryChance;
            this.energy = energy;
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

        /** True when one of the two inputs is a registered flux. */
        public boolean hasFlux() {
            return isItemFlux(primaryInput) || isItemFlux(secondaryInput);
        }
    }
}
