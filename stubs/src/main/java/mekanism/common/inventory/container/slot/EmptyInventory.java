// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.container.slot.EmptyInventory (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.container.slot;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

/** The inventory of slots whose contents live elsewhere: it holds nothing. */
public final class EmptyInventory implements IInventory {
    public static final EmptyInventory INSTANCE = new EmptyInventory();

    private EmptyInventory() {
    }

    @Override public int func_70302_i_() { return 0; }
    @Override public boolean func_191420_l() { return true; }
    @Override public ItemStack func_70301_a(int index) { return ItemStack.field_190927_a; }
    @Override public ItemStack func_70298_a(int index, int count) { return ItemStack.field_190927_a; }
    @Override public ItemStack func_70304_b(int index) { return ItemStack.field_190927_a; }
    @Override public void func_70299_a(int index, ItemStack stack) { }
    @Override public int func_70297_j_() { return 64; }
    @Override public void func_70296_d() { }
    @Override public boolean func_70300_a(EntityPlayer player) { return true; }
    @Override public void func_174889_b(EntityPlayer player) { }
    @Override public void func_174886_c(EntityPlayer player) { }
    @Override public boolean func_94041_b(int index, ItemStack stack) { return false; }
    @Override public int func_174887_a_(int id) { return 0; }
    @Override public void func_174885_b(int id, int value) { }
    @Override public int func_174890_g() { return 0; }
    @Override public void func_174888_l() { }
    @Override public String func_70005_c_() { return "empty"; }
    @Override public boolean func_145818_k_() { return false; }
}
