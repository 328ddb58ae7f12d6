// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.slot.BasicInventorySlot (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.slot;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.inventory.container.slot.InventoryContainerSlot;
import mekanism.common.inventory.container.slot.SlotOverlay;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** An item slot of a tile: holds one stack, with rules for what may go in and come out. */
public class BasicInventorySlot implements IInventorySlot {
    public static final Predicate<ItemStack> alwaysTrue = stack -> true;
    public static final Predicate<ItemStack> alwaysFalse = stack -> false;
    public static final BiPredicate<ItemStack, AutomationType> alwaysTrueBi = (stack, automationType) -> true;
    public static final BiPredicate<ItemStack, AutomationType> manualOnly = (stack, automationType) -> automationType == AutomationType.MANUAL;
    public static final BiPredicate<ItemStack, AutomationType> internalOnly = (stack, automationType) -> automationType == AutomationType.INTERNAL;
    public static final int DEFAULT_LIMIT = 64;

    protected ItemStack current = ItemStack.field_190927_a;
    private final BiPredicate<ItemStack, AutomationType> canExtract;
    private final BiPredicate<ItemStack, AutomationType> canInsert;
    private final Predicate<ItemStack> validator;
    private final int limit;
    private final IContentsListener listener;
    private final int x;
    private final int y;
    protected boolean obeyStackLimit = true;
    private SlotOverlay slotOverlay;

    public static BasicInventorySlot at(IContentsListener listener, int x, int y) {
        return new BasicInventorySlot(DEFAULT_LIMIT, alwaysTrueBi, alwaysTrueBi, alwaysTrue, listener, x, y);
    }

    public static BasicInventorySlot at(Predicate<ItemStack> validator, IContentsListener listener, int x, int y) {
        return new BasicInventorySlot(DEFAULT_LIMIT, alwaysTrueBi, alwaysTrueBi, validator, listener, x, y);
    }

    protected BasicInventorySlot(BiPredicate<ItemStack, AutomationType> canExtract, BiPredicate<ItemStack, AutomationType> canInsert,
          Predicate<ItemStack> validator, IContentsListener listener, int x, int y) {
        this(DEFAULT_LIMIT, canExtract, canInsert, validator, listener, x, y);
    }

    protected BasicInventorySlot(int limit, BiPredicate<ItemStack, AutomationType> canExtract, BiPredicate<ItemStack, AutomationType> canInsert,
          Predicate<ItemStack> validator, IContentsListener listener, int x, int y) {
        this.limit = limit;
        this.canExtract = canExtract;
        this.canInsert = canInsert;
        this.validator = validator;
        this.listener = listener;
        this.x = x;
        this.y = y;
    }

    @Override
    public ItemStack getStack() {
        return current;
    }

    @Override
    public void setStack(ItemStack stack) {
        // Neither the validator nor the insert rule is checked here, and the stack is stored as
        // given. Mekanism copies the stack and refuses one that isItemValid rejects.
        setStackUnchecked(stack);
    }

    /** Sets the stack without any check, and tells the listener. */
    public void setStackUnchecked(ItemStack stack) {
        // The given stack object becomes the slot's contents without a copy, so later changes to
        // it through another reference also change the slot. Mekanism stores a copy.
        current = stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack;
        onContentsChanged();
    }

    @Override
    public int getLimit(ItemStack stack) {
        return obeyStackLimit && !stack.func_190926_b() ? Math.min(limit, stack.func_77976_d()) : limit;
    }

    @Override
    public boolean isItemValid(ItemStack stack) {
        return validator.test(stack);
    }

    public boolean canInsert(ItemStack stack, AutomationType automationType) {
        return canInsert.test(stack, automationType);
    }

    public boolean canExtract(ItemStack stack, AutomationType automationType) {
        return canExtract.test(stack, automationType);
    }

    @Override
    public ItemStack insertItem(ItemStack stack, Action action, AutomationType automationType) {
        if (stack.func_190926_b() || !canInsert.test(stack, automationType)) {
            return stack;
        }
        return IInventorySlot.super.insertItem(stack, action, automationType);
    }

    @Override
    public ItemStack extractItem(int amount, Action action, AutomationType automationType) {
        if (current.func_190926_b() || !canExtract.test(current, automationType)) {
            return ItemStack.field_190927_a;
        }
        return IInventorySlot.super.extractItem(amount, action, automationType);
    }

    @Override
    public void onContentsChanged() {
        if (listener != null) {
            listener.onContentsChanged();
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public SlotOverlay getSlotOverlay() {
        return slotOverlay;
    }

    public BasicInventorySlot setSlotOverlay(SlotOverlay overlay) {
        this.slotOverlay = overlay;
        return this;
    }

    /** The container slot that shows this slot in a screen. */
    public InventoryContainerSlot createContainerSlot() {
        return new InventoryContainerSlot(this, x, y, slotOverlay, this::setStackUnchecked);
    }

    @Override
    public NBTTagCompound serializeNBT() {
        NBTTagCompound tag = new NBTTagCompound();
        if (!current.func_190926_b()) {
            tag.func_74782_a("Item", current.func_77955_b(new NBTTagCompound()));
            // The count is written for every non-empty stack here. Mekanism writes SizeOverride
            // only when the count is above the item's maximum stack size.
            tag.func_74768_a("SizeOverride", current.func_190916_E());
        }
        return tag;
    }

    @Override
    public void deserializeNBT(NBTTagCompound tag) {
        ItemStack stack = ItemStack.field_190927_a;
        if (tag.func_74764_b("Item")) {
            stack = new ItemStack(tag.func_74775_l("Item"));
            if (tag.func_74764_b("SizeOverride")) {
                stack.func_190920_e(tag.func_74762_e("SizeOverride"));
            }
        }
        current = stack;
    }
}
