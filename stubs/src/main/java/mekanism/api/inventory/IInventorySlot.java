// Stand-in for Mekanism 1.12.2's mekanism.api.inventory.IInventorySlot (outside code, served by no registry): only what the mod calls.
package mekanism.api.inventory;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** One item slot. Implementations keep the stack; the defaults do the counting. */
public interface IInventorySlot {
    ItemStack getStack();

    void setStack(ItemStack stack);

    /** Most items this slot takes of the given stack's kind. */
    int getLimit(ItemStack stack);

    boolean isItemValid(ItemStack stack);

    void onContentsChanged();

    default boolean isEmpty() {
        return getStack().func_190926_b();
    }

    default void setEmpty() {
        setStack(ItemStack.field_190927_a);
    }

    default int getCount() {
        return getStack().func_190916_E();
    }

    /** Returns what did not fit. */
    default ItemStack insertItem(ItemStack stack, Action action, AutomationType automationType) {
        if (stack.func_190926_b() || !isItemValid(stack)) {
            return stack;
        }
        ItemStack current = getStack();
        if (!current.func_190926_b() && !ItemStack.func_179545_c(current, stack)) {
            return stack;
        }
        if (!current.func_190926_b() && !ItemStack.func_77970_a(current, stack)) {
            return stack;
        }
        int room = getLimit(stack) - (current.func_190926_b() ? 0 : current.func_190916_E());
        if (room <= 0) {
            return stack;
        }
        int moved = Math.min(room, stack.func_190916_E());
        if (action.execute()) {
            ItemStack result = current.func_190926_b() ? stack.func_77946_l() : current.func_77946_l();
            result.func_190920_e((current.func_190926_b() ? 0 : current.func_190916_E()) + moved);
            setStack(result);
            onContentsChanged();
        }
        if (moved == stack.func_190916_E()) {
            return ItemStack.field_190927_a;
        }
        ItemStack rest = stack.func_77946_l();
        rest.func_190920_e(stack.func_190916_E() - moved);
        return rest;
    }

    /** Returns what was taken out. */
    default ItemStack extractItem(int amount, Action action, AutomationType automationType) {
        ItemStack current = getStack();
        if (current.func_190926_b() || amount <= 0) {
            return ItemStack.field_190927_a;
        }
        // This stub lets one extraction take the whole stored count; Mekanism's default also caps
        // it at the item's max stack size, so a slot holding 100 cobblestone gives 64 there but
        // all 100 here.
        int taken = Math.min(amount, current.func_190916_E());
        ItemStack out = current.func_77946_l();
        out.func_190920_e(taken);
        if (action.execute()) {
            shrinkStack(taken, Action.EXECUTE);
        }
        return out;
    }

    /** Sets the count; returns the count actually set. */
    default int setStackSize(int amount, Action action) {
        ItemStack current = getStack();
        if (current.func_190926_b()) {
            return 0;
        }
        if (amount <= 0) {
            if (action.execute()) {
                setEmpty();
                onContentsChanged();
            }
            return 0;
        }
        int size = Math.min(amount, getLimit(current));
        if (action.execute() && size != current.func_190916_E()) {
            ItemStack result = current.func_77946_l();
            result.func_190920_e(size);
            setStack(result);
            // The stub calls onContentsChanged after setStack itself; Mekanism's default leaves
            // that to setStack.
            onContentsChanged();
        }
        return size;
    }

    /** Returns how much the count grew. */
    default int growStack(int amount, Action action) {
        int current = getCount();
        if (current == 0) {
            return 0;
        }
        return setStackSize(current + amount, action) - current;
    }

    /** Returns how much the count shrank. */
    default int shrinkStack(int amount, Action action) {
        int current = getCount();
        return current - setStackSize(current - amount, action);
    }

    /**
     * How many of the described resource this slot could still take, at most max. Only item
     * resources fit an item slot.
     */
    default int getResourceCapacity(QIOResourceDescriptor resource, int max, boolean respectValidity, AutomationType automationType) {
        ItemStack wanted = resource == null ? null : resource.resolve(QIOResourceCodecs.ITEM_STACK);
        if (wanted == null || wanted.func_190926_b() || max <= 0) {
            return 0;
        }
        if (respectValidity && !isItemValid(wanted)) {
            return 0;
        }
        ItemStack current = getStack();
        if (current.func_190926_b()) {
            return Math.min(max, getLimit(wanted));
        }
        if (!ItemStack.func_179545_c(current, wanted) || !ItemStack.func_77970_a(current, wanted)) {
            return 0;
        }
        return Math.max(0, Math.min(max, getLimit(wanted) - current.func_190916_E()));
    }

    default NBTTagCompound serializeNBT() {
        NBTTagCompound tag = new NBTTagCompound();
        if (!isEmpty()) {
            ItemStack stack = getStack();
            tag.func_74782_a("Item", stack.func_77955_b(new NBTTagCompound()));
            // This stub writes the override only above 64; Mekanism writes it whenever the count
            // passes the item's own max stack size, so 20 ender pearls get one there but not here.
            if (stack.func_190916_E() > 64) {
                // The count inside the item tag is a byte, so big stacks keep their size here.
                tag.func_74768_a("SizeOverride", stack.func_190916_E());
            }
        }
        return tag;
    }

    default void deserializeNBT(NBTTagCompound tag) {
        if (!tag.func_74764_b("Item")) {
            setStack(ItemStack.field_190927_a);
            return;
        }
        ItemStack stack = new ItemStack(tag.func_74775_l("Item"));
        if (tag.func_150297_b("SizeOverride", 3)) {
            stack.func_190920_e(tag.func_74762_e("SizeOverride"));
        }
        setStack(stack);
    }
}
