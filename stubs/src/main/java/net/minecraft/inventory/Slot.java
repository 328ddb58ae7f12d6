// Stand-in for Minecraft 1.12.2's net.minecraft.inventory.Slot (outside code, served by no registry): only what the mod calls.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/** One slot of a container, backed by an index of an IInventory. */
public class Slot {
    private final int field_75225_a;
    public final IInventory field_75224_c;
    public int field_75222_d;
    public int field_75223_e;
    public int field_75221_f;

    public Slot(IInventory inventory, int index, int x, int y) {
        this.field_75224_c = inventory;
        this.field_75225_a = index;
        this.field_75223_e = x;
        this.field_75221_f = y;
    }

    /** onSlotChange: the amount taken by a crafting shift-click (nothing to do here). */
    public void func_75220_a(ItemStack oldStack, ItemStack newStack) {
    }

    /** onTake */
    public ItemStack func_190901_a(EntityPlayer player, ItemStack stack) {
        func_75218_e();
        return stack;
    }

    /** isItemValid */
    public boolean func_75214_a(ItemStack stack) {
        return true;
    }

    /** getStack */
    public ItemStack func_75211_c() {
        return field_75224_c.func_70301_a(field_75225_a);
    }

    /** getHasStack */
    public boolean func_75216_d() {
        return !func_75211_c().func_190926_b();
    }

    /** putStack */
    public void func_75215_d(ItemStack stack) {
        field_75224_c.func_70299_a(field_75225_a, stack);
        func_75218_e();
    }

    /** onSlotChanged */
    public void func_75218_e() {
        field_75224_c.func_70296_d();
    }

    /** getSlotStackLimit */
    public int func_75219_a() {
        return field_75224_c.func_70297_j_();
    }

    /** getItemStackLimit */
    public int func_178170_b(ItemStack stack) {
        return func_75219_a();
    }

    /** decrStackSize */
    public ItemStack func_75209_a(int amount) {
        return field_75224_c.func_70298_a(field_75225_a, amount);
    }

    /** isHere */
    public boolean func_75217_a(IInventory inventory, int index) {
        return inventory == field_75224_c && index == field_75225_a;
    }

    /** canTakeStack */
    public boolean func_82869_a(EntityPlayer player) {
        return true;
    }

    /** isEnabled */
    public boolean func_111238_b() {
        return true;
    }

    /** Forge: the index in the backing inventory. */
    public int getSlotIndex() {
        return field_75225_a;
    }

    public boolean isSameInventory(Slot other) {
        return field_75224_c == other.field_75224_c;
    }
}
