// Stand-in for CoFH Core's cofh.core.inventory.ComparableItemStack (outside code, served by no registry): only what the mod uses.
package cofh.core.inventory;

import java.util.Objects;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** A map key for a stack: equal when item and metadata are equal (count and tag are ignored). */
public class ComparableItemStack {

    public Item item;
    public int metadata;
    public int stackSize;

    public ComparableItemStack(ItemStack stack) {
        if (stack != null && !stack.func_190926_b()) {
            this.item = stack.func_77973_b();
            this.metadata = stack.func_77960_j();
            this.stackSize = stack.func_190916_E();
        }
    }

    public ComparableItemStack(Item item, int stackSize, int metadata) {
        this.item = item;
        this.stackSize = stackSize;
        this.metadata = metadata;
    }

    public ItemStack toItemStack() {
        return item == null ? ItemStack.field_190927_a : new ItemStack(item, Math.max(1, stackSize), metadata);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ComparableItemStack)) {
            return false;
        }
        ComparableItemStack that = (ComparableItemStack) other;
        return item == that.item && metadata == that.metadata;
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(item), metadata);
    }

    @Override
    public String toString() {
        return "ComparableItemStack[" + (item == null ? "empty" : item.getRegistryName() + ":" + metadata) + "]";
    }
}
