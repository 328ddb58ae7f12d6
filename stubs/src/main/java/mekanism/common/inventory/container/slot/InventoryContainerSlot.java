// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.container.slot.InventoryContainerSlot (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.container.slot;

import java.util.function.Consumer;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.common.inventory.slot.BasicInventorySlot;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/** A container slot that shows and changes one of a tile's inventory slots. */
public class InventoryContainerSlot extends net.minecraft.inventory.Slot implements IInsertableSlot {
    private final BasicInventorySlot slot;
    private final Consumer<ItemStack> uncheckedSetter;
    private final SlotOverlay overlay;

    public InventoryContainerSlot(BasicInventorySlot slot, int x, int y, SlotOverlay overlay, Consumer<ItemStack> uncheckedSetter) {
        super(EmptyInventory.INSTANCE, 0, x, y);
        this.slot = slot;
        this.overlay = overlay;
        this.uncheckedSetter = uncheckedSetter;
    }

    public BasicInventorySlot getInventorySlot() {
        return slot;
    }

    public SlotOverlay getSlotOverlay() {
        return overlay;
    }

    /** What the container sends and compares: the slot's stack. */
    public ItemStack getItem() {
        return slot.getStack();
    }

    @Override
    public ItemStack func_75211_c() {
        return getItem();
    }

    /**
     * A stack is accepted only if a simulated manual insert takes some of it. So a different item
     * can't be placed onto an occupied slot here, unlike Mekanism, which for an occupied slot
     * checks manual extraction and insertion validity instead.
     */
    @Override
    public boolean func_75214_a(ItemStack stack) {
        return !stack.func_190926_b() && slot.insertItem(stack, Action.SIMULATE, AutomationType.MANUAL).func_190916_E() < stack.func_190916_E();
    }

    @Override
    public void func_75215_d(ItemStack stack) {
        uncheckedSetter.accept(stack);
        func_75218_e();
    }

    @Override
    public void func_75218_e() {
        slot.onContentsChanged();
    }

    @Override
    public int func_75219_a() {
        return slot.getLimit(ItemStack.field_190927_a);
    }

    @Override
    public int func_178170_b(ItemStack stack) {
        return slot.getLimit(stack);
    }

    @Override
    public ItemStack func_75209_a(int amount) {
        return slot.extractItem(amount, Action.EXECUTE, AutomationType.MANUAL);
    }

    @Override
    public boolean func_82869_a(EntityPlayer player) {
        return !slot.extractItem(1, Action.SIMULATE, AutomationType.MANUAL).func_190926_b();
    }
}
