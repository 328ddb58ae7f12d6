// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.inputs.MachineInput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.inputs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/**
 * What a recipe takes in. Equal inputs (same ingredient types, amounts ignored by default) find
 * the same recipe in a recipe map.
 */
public abstract class MachineInput<INPUT extends MachineInput<INPUT>> {
    /** Items whose recipe matching is not plain item/metadata/tag equality: (stocked, wanted) -> matches. */
    private static final Map<Item, BiPredicate<ItemStack, ItemStack>> CUSTOM_ITEM_MATCHERS = new ConcurrentHashMap<>();

    public static void registerCustomItemMatcher(Item item, BiPredicate<ItemStack, ItemStack> matcher) {
        CUSTOM_ITEM_MATCHERS.put(item, matcher);
    }

    /** Whether recipes match this stack's item with a registered matcher instead of by NBT. */
    public static boolean hasCustomItemMatcher(ItemStack stack) {
        return stack != null && !stack.func_190926_b() && CUSTOM_ITEM_MATCHERS.containsKey(stack.func_77973_b());
    }

    /** False when an ingredient is missing or empty. */
    public abstract boolean isValid();

    public abstract INPUT copy();

    /** Hash over the ingredient types only. */
    public abstract int hashIngredients();

    /** Same ingredient types (amounts not compared). */
    public abstract boolean testEquality(INPUT other);

    public abstract boolean isInstance(Object other);

    /** Whether this input (as stocked) holds at least as much as the recipe input asks for. */
    public boolean contains(INPUT required) {
        return testEquality(required);
    }

    public void load(NBTTagCompound tag) {
    }

    /** Same item (metadata 32767 on either side matches any) and equal tags, ignoring counts. */
    public static boolean inputItemMatches(ItemStack first, ItemStack second) {
        if (first == null || second == null || first.func_190926_b() || second.func_190926_b()) {
            return (first == null || first.func_190926_b()) && (second == null || second.func_190926_b());
        }
        if (first.func_77973_b() != second.func_77973_b()) {
            return false;
        }
        BiPredicate<ItemStack, ItemStack> custom = CUSTOM_ITEM_MATCHERS.get(first.func_77973_b());
        if (custom != null) {
            return custom.test(first, second);
        }
        int a = first.func_77960_j();
        int b = second.func_77960_j();
        if (a != b && a != 32767 && b != 32767) {
            return false;
        }
        NBTTagCompound tagA = first.func_77978_p();
        NBTTagCompound tagB = second.func_77978_p();
        return tagA == null ? tagB == null || tagB.func_82582_d() : tagA.equals(tagB) || tagA.func_82582_d() && tagB == null;
    }

    /** The container holds the contained item kind, at least as many as contained asks for. */
    public static boolean inputContains(ItemStack container, ItemStack contained) {
        if (container == null || contained == null || container.func_190926_b() || contained.func_190926_b()) {
            return false;
        }
        return container.func_190916_E() >= contained.func_190916_E() && inputItemMatches(container, contained);
    }

    /** Hash of an item kind that agrees with inputItemMatches (metadata left out for wildcards). */
    public static int itemHash(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? 0 : System.identityHashCode(stack.func_77973_b());
    }

    @Override
    public int hashCode() {
        return hashIngredients();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object other) {
        return other != null && isInstance(other) && testEquality((INPUT) other);
    }
}
