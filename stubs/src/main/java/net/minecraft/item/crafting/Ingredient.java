// Stand-in for Minecraft 1.12.2's net.minecraft.item.crafting.Ingredient (outside code, served by no registry): only what the mod calls.
package net.minecraft.item.crafting;

import com.google.common.base.Predicate;
import javax.annotation.Nullable;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** Matches stacks of the listed items (metadata 32767 matches any metadata). */
public class Ingredient implements Predicate<ItemStack> {
    /**
     * The empty ingredient here matches no stack at all, while Minecraft's empty ingredient
     * matches an empty stack.
     */
    public static final Ingredient field_193370_a = new Ingredient();

    private final ItemStack[] matchingStacks;

    protected Ingredient(ItemStack... stacks) {
        this.matchingStacks = stacks;
    }

    /** fromStacks */
    public static Ingredient func_193369_a(ItemStack... stacks) {
        for (ItemStack stack : stacks) {
            if (!stack.func_190926_b()) {
                return new Ingredient(stacks);
            }
        }
        return field_193370_a;
    }

    /** fromItem */
    public static Ingredient func_193367_a(Item item) {
        return func_193369_a(new ItemStack(item, 1, 32767));
    }

    /** getMatchingStacks */
    public ItemStack[] func_193365_a() {
        return matchingStacks;
    }

    @Override
    public boolean apply(@Nullable ItemStack stack) {
        if (stack == null) {
            return false;
        }
        for (ItemStack match : matchingStacks) {
            if (match.func_77973_b() == stack.func_77973_b() && (match.func_77960_j() == 32767 || match.func_77960_j() == stack.func_77960_j())) {
                return true;
            }
        }
        return false;
    }
}
