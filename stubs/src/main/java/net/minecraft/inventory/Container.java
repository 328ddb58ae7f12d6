// Stand-in for Minecraft 1.12.2's net.minecraft.inventory.Container (outside code, served by no registry): only what the mod calls.
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

/**
 * An open window: its slots, the last stacks sent to listeners, and the click handling.
 * The player's cursor stack is InventoryPlayer's item stack (func_70445_o).
 */
public abstract class Container {
    public NonNullList<ItemStack> field_75153_a = NonNullList.func_191196_a();
    public List<Slot> field_75151_b = new ArrayList<>();
    public int field_75152_c;
    protected List<IContainerListener> field_75149_d = new ArrayList<>();

    /** addSlotToContainer */
    protected Slot func_75146_a(Slot slot) {
        slot.field_75222_d = field_75151_b.size();
        field_75151_b.add(slot);
        field_75153_a.add(ItemStack.field_190927_a);
        return slot;
    }

    /** addListener: sends everything, then changes from now on. */
    public void func_75132_a(IContainerListener listener) {
        if (field_75149_d.contains(listener)) {
            throw new IllegalArgumentException("Listener already listening");
        }
        field_75149_d.add(listener);
        listener.func_71110_a(this, func_75138_a());
        func_75142_b();
    }

    /** removeListener */
    public void func_82847_b(IContainerListener listener) {
        field_75149_d.remove(listener);
    }

    /** getInventory: the current stacks of every slot. */
    public NonNullList<ItemStack> func_75138_a() {
        NonNullList<ItemStack> list = NonNullList.func_191196_a();
        for (Slot slot : field_75151_b) {
            list.add(slot.func_75211_c());
        }
        return list;
    }

    /** detectAndSendChanges: each slot whose stack changed since the last call goes to every listener. */
    public void func_75142_b() {
        for (int i = 0; i < field_75151_b.size(); i++) {
            ItemStack current = field_75151_b.get(i).func_75211_c();
            ItemStack last = field_75153_a.get(i);
            if (!ItemStack.func_77989_b(last, current)) {
                ItemStack copy = current.func_190926_b() ? ItemStack.field_190927_a : current.func_77946_l();
                field_75153_a.set(i, copy);
                for (IContainerListener listener : field_75149_d) {
                    listener.func_71111_a(this, i, copy);
                }
            }
        }
    }

    /** enchantItem-style button press; unhandled by default. */
    public boolean func_75140_a(EntityPlayer player, int id) {
        return false;
    }

    public Slot func_75147_a(IInventory inventory, int index) {
        for (Slot slot : field_75151_b) {
            if (slot.func_75217_a(inventory, index)) {
                return slot;
            }
        }
        return null;
    }

    /** getSlot */
    public Slot func_75139_a(int index) {
        return field_75151_b.get(index);
    }

    /** transferStackInSlot (shift-click): nothing moves by default. */
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        // Returns the empty stack, while Minecraft's default returns the current stack of the slot
        // at index; a container that does not override this moves nothing on shift-click here, and
        // the QUICK_MOVE branch of func_184996_a then returns the empty stack.
        return ItemStack.field_190927_a;
    }

    /**
     * slotClick. PICKUP (button 0 = whole stack, 1 = half / one), QUICK_MOVE (shift-click through
     * transferStackInSlot), SWAP (with hotbar slot = button), CLONE (creative), THROW (button 1 =
     * whole stack), PICKUP_ALL (double-click collect). Slot -999 is outside the window.
     */
    public ItemStack func_184996_a(int slotId, int button, ClickType type, EntityPlayer player) {
        InventoryPlayer inventory = player.field_71071_by;
        ItemStack result = ItemStack.field_190927_a;
        // Drag clicks are ignored and return the empty stack; Minecraft uses QUICK_CRAFT to spread
        // the cursor stack over the dragged slots and resets any drag in progress on other click
        // types, neither of which happens in this stub.
        if (type == ClickType.QUICK_CRAFT) {
            return result;
        }
        if ((type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            if (slotId == -999) {
                ItemStack cursor = inventory.func_70445_o();
                if (!cursor.func_190926_b()) {
                    if (button == 0) {
                        player.func_71019_a(cursor, true);
                        inventory.func_70437_b(ItemStack.field_190927_a);
                    } else {
                        player.func_71019_a(cursor.func_77979_a(1), true);
                    }
                }
                return result;
            }
            if (type == ClickType.QUICK_MOVE) {
                if (slotId < 0) {
                    return ItemStack.field_190927_a;
                }
                Slot slot = field_75151_b.get(slotId);
                if (slot == null || !slot.func_82869_a(player)) {
                    return ItemStack.field_190927_a;
                }
                for (ItemStack moved = func_82846_b(player, slotId); !moved.func_190926_b() && ItemStack.func_179545_c(slot.func_75211_c(), moved); moved = func_82846_b(player, slotId)) {
                    result = moved.func_77946_l();
                }
                return result;
            }
            if (slotId < 0) {
                return ItemStack.field_190927_a;
            }
            Slot slot = field_75151_b.get(slotId);
            if (slot == null) {
                return result;
            }
            ItemStack inSlot = slot.func_75211_c();
            ItemStack cursor = inventory.func_70445_o();
            if (!inSlot.func_190926_b()) {
                result = inSlot.func_77946_l();
            }
            if (inSlot.func_190926_b()) {
                if (!cursor.func_190926_b() && slot.func_75214_a(cursor)) {
                    int amount = button == 0 ? cursor.func_190916_E() : 1;
                    amount = Math.min(amount, slot.func_178170_b(cursor));
                    slot.func_75215_d(cursor.func_77979_a(amount));
                }
            } else if (slot.func_82869_a(player)) {
                if (cursor.func_190926_b()) {
                    int amount = button == 0 ? inSlot.func_190916_E() : (inSlot.func_190916_E() + 1) / 2;
                    inventory.func_70437_b(slot.func_75209_a(amount));
                    if (inSlot.func_190926_b()) {
                        slot.func_75215_d(ItemStack.field_190927_a);
                    }
                    slot.func_190901_a(player, inventory.func_70445_o());
                } else if (slot.func_75214_a(cursor)) {
                    if (inSlot.func_77973_b() == cursor.func_77973_b() && inSlot.func_77960_j() == cursor.func_77960_j() && ItemStack.func_77970_a(inSlot, cursor)) {
                        int amount = button == 0 ? cursor.func_190916_E() : 1;
                        int room = Math.min(slot.func_178170_b(cursor), cursor.func_77976_d()) - inSlot.func_190916_E();
                        amount = Math.min(amount, room);
                        if (amount > 0) {
                            cursor.func_190918_g(amount);
                            inSlot.func_190917_f(amount);
                            slot.func_75218_e();
                        }
                    } else if (cursor.func_190916_E() <= slot.func_178170_b(cursor)) {
                        slot.func_75215_d(cursor);
                        inventory.func_70437_b(inSlot);
                    }
                } else if (inSlot.func_77973_b() == cursor.func_77973_b() && cursor.func_77976_d() > 1 && inSlot.func_77960_j() == cursor.func_77960_j() && ItemStack.func_77970_a(inSlot, cursor)) {
                    int amount = inSlot.func_190916_E();
                    if (amount + cursor.func_190916_E() <= cursor.func_77976_d()) {
                        cursor.func_190917_f(amount);
                        ItemStack taken = slot.func_75209_a(amount);
                        if (taken.func_190926_b() || slot.func_75211_c().func_190926_b()) {
                            slot.func_75215_d(ItemStack.field_190927_a);
                        }
                        slot.func_190901_a(player, inventory.func_70445_o());
                    }
                }
            }
            slot.func_75218_e();
            return result;
        }
        if (type == ClickType.SWAP && button >= 0 && button < 9) {
            Slot slot = field_75151_b.get(slotId);
            ItemStack hotbar = inventory.func_70301_a(button);
            ItemStack inSlot = slot.func_75211_c();
            if (!hotbar.func_190926_b() || !inSlot.func_190926_b()) {
                if (hotbar.func_190926_b()) {
                    if (slot.func_82869_a(player)) {
                        inventory.func_70299_a(button, inSlot);
                        slot.func_75215_d(ItemStack.field_190927_a);
                        slot.func_190901_a(player, inSlot);
                    }
                } else if (inSlot.func_190926_b()) {
                    if (slot.func_75214_a(hotbar)) {
                        int limit = slot.func_178170_b(hotbar);
                        if (hotbar.func_190916_E() > limit) {
                            slot.func_75215_d(hotbar.func_77979_a(limit));
                        } else {
                            slot.func_75215_d(hotbar);
                            inventory.func_70299_a(button, ItemStack.field_190927_a);
                        }
                    }
                } else if (slot.func_82869_a(player) && slot.func_75214_a(hotbar)) {
                    int limit = slot.func_178170_b(hotbar);
                    if (hotbar.func_190916_E() > limit) {
                        slot.func_75215_d(hotbar.func_77979_a(limit));
                        slot.func_190901_a(player, inSlot);
                        if (!inventory.func_70441_a(inSlot)) {
                            player.func_71019_a(inSlot, true);
                        }
                    } else {
                        slot.func_75215_d(hotbar);
                        inventory.func_70299_a(button, inSlot);
                        slot.func_190901_a(player, inSlot);
                    }
                }
            }
            return result;
        }
        if (type == ClickType.CLONE && player.field_71075_bZ.field_75098_d && inventory.func_70445_o().func_190926_b() && slotId >= 0) {
            Slot slot = field_75151_b.get(slotId);
            if (slot != null && slot.func_75216_d()) {
                ItemStack clone = slot.func_75211_c().func_77946_l();
                clone.func_190920_e(clone.func_77976_d());
                inventory.func_70437_b(clone);
            }
            return result;
        }
        if (type == ClickType.THROW && inventory.func_70445_o().func_190926_b() && slotId >= 0) {
            Slot slot = field_75151_b.get(slotId);
            if (slot != null && slot.func_75216_d() && slot.func_82869_a(player)) {
                ItemStack thrown = slot.func_75209_a(button == 0 ? 1 : slot.func_75211_c().func_190916_E());
                slot.func_190901_a(player, thrown);
                player.func_71019_a(thrown, true);
            }
            return result;
        }
        if (type == ClickType.PICKUP_ALL && slotId >= 0) {
            Slot clicked = field_75151_b.get(slotId);
            ItemStack cursor = inventory.func_70445_o();
            if (!cursor.func_190926_b() && (clicked == null || !clicked.func_75216_d() || !clicked.func_82869_a(player))) {
                // A single forward pass over all slots; Minecraft scans backwards when the button
                // is 1 and makes two passes, skipping full stacks on the first, so which slots are
                // emptied first can differ here.
                for (Slot slot : field_75151_b) {
                    if (cursor.func_190916_E() >= cursor.func_77976_d()) {
                        break;
                    }
                    ItemStack s = slot.func_75211_c();
                    if (slot.func_75216_d() && s.func_77973_b() == cursor.func_77973_b() && s.func_77960_j() == cursor.func_77960_j() && ItemStack.func_77970_a(s, cursor) && slot.func_82869_a(player) && func_94530_a(cursor, slot)) {
                        int amount = Math.min(cursor.func_77976_d() - cursor.func_190916_E(), s.func_190916_E());
                        ItemStack taken = slot.func_75209_a(amount);
                        cursor.func_190917_f(taken.func_190916_E());
                        slot.func_190901_a(player, taken);
                    }
                }
            }
            func_75142_b();
        }
        return result;
    }

    /** canMergeSlot */
    public boolean func_94530_a(ItemStack stack, Slot slot) {
        return true;
    }

    /** onContainerClosed: the cursor stack is dropped. */
    public void func_75134_a(EntityPlayer player) {
        InventoryPlayer inventory = player.field_71071_by;
        if (!inventory.func_70445_o().func_190926_b()) {
            player.func_71019_a(inventory.func_70445_o(), false);
            inventory.func_70437_b(ItemStack.field_190927_a);
        }
    }

    /** onCraftMatrixChanged */
    public void func_75130_a(IInventory inventory) {
        func_75142_b();
    }

    /** putStackInSlot */
    public void func_75141_a(int slotId, ItemStack stack) {
        func_75139_a(slotId).func_75215_d(stack);
    }

    /** setAll */
    public void func_190896_a(List<ItemStack> stacks) {
        for (int i = 0; i < stacks.size(); i++) {
            func_75139_a(i).func_75215_d(stacks.get(i));
        }
    }

    /** updateProgressBar */
    public void func_75137_b(int id, int data) {
    }

    /** canInteractWith */
    public abstract boolean func_75145_c(EntityPlayer player);

    /** mergeItemStack: moves the stack into slots [start, end), first onto equal stacks, then into empty slots. */
    protected boolean func_75135_a(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.func_77985_e()) {
            int i = reverse ? end - 1 : start;
            while (!stack.func_190926_b() && (reverse ? i >= start : i < end)) {
                Slot slot = field_75151_b.get(i);
                ItemStack target = slot.func_75211_c();
                if (!target.func_190926_b() && target.func_77973_b() == stack.func_77973_b() && stack.func_77960_j() == target.func_77960_j() && ItemStack.func_77970_a(stack, target)) {
                    int limit = Math.min(slot.func_178170_b(stack), stack.func_77976_d());
                    int total = target.func_190916_E() + stack.func_190916_E();
                    if (total <= limit) {
                        stack.func_190920_e(0);
                        target.func_190920_e(total);
                        slot.func_75218_e();
                        moved = true;
                    } else if (target.func_190916_E() < limit) {
                        stack.func_190918_g(limit - target.func_190916_E());
                        target.func_190920_e(limit);
                        slot.func_75218_e();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.func_190926_b()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = field_75151_b.get(i);
                if (slot.func_75211_c().func_190926_b() && slot.func_75214_a(stack)) {
                    int limit = slot.func_178170_b(stack);
                    if (stack.func_190916_E() > limit) {
                        slot.func_75215_d(stack.func_77979_a(limit));
                    } else {
                        slot.func_75215_d(stack.func_77979_a(stack.func_190916_E()));
                    }
                    slot.func_75218_e();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
