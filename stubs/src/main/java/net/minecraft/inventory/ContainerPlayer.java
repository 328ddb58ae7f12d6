// Stand-in for Minecraft 1.12.2's net.minecraft.inventory.ContainerPlayer (outside code, served by no registry): only what the mod calls.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

/** The player's own inventory window: slots 0-3 armor, 4-30 main, 31-39 hotbar, 40 offhand (no crafting grid). */
public class ContainerPlayer extends Container {
    private final EntityPlayer player;

    public ContainerPlayer(InventoryPlayer inventory, boolean localWorld, EntityPlayer player) {
        this.player = player;
        for (int i = 0; i < 4; i++) {
            // Plain slots accept any item here, unlike Minecraft's armor slots, which take only
            // fitting armor, one piece at a time.
            func_75146_a(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                func_75146_a(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            func_75146_a(new Slot(inventory, col, 8 + col * 18, 142));
        }
        func_75146_a(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return true;
    }

    /** Shift-click moves between main (4-30) and hotbar (31-39); armor and offhand go to main. */
    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        Slot slot = field_75151_b.get(index);
        if (slot == null || !slot.func_75216_d()) {
            return ItemStack.field_190927_a;
        }
        ItemStack stack = slot.func_75211_c();
        ItemStack original = stack.func_77946_l();
        boolean moved;
        // Unlike Minecraft's, shift-click never sends armor into an empty armor slot or offhand
        // items into the offhand slot.
        if (index >= 4 && index < 31) {
            moved = func_75135_a(stack, 31, 40, false);
        } else if (index >= 31 && index < 40) {
            moved = func_75135_a(stack, 4, 31, false);
        } else {
            moved = func_75135_a(stack, 4, 40, false);
        }
        if (!moved) {
            return ItemStack.field_190927_a;
        }
        if (stack.func_190926_b()) {
            slot.func_75215_d(ItemStack.field_190927_a);
        } else {
            slot.func_75218_e();
        }
        if (stack.func_190916_E() == original.func_190916_E()) {
            return ItemStack.field_190927_a;
        }
        return original;
    }
}
