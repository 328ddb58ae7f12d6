// Stand-in for Minecraft 1.12.2's net.minecraft.entity.player.InventoryPlayer (outside code, served by no registry): only what the mod calls.
package net.minecraft.entity.player;

import java.util.Arrays;
import java.util.List;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.NonNullList;

/**
 * A player's inventory: 36 main slots (0-8 hotbar), 4 armor slots (36-39), 1 offhand slot (40),
 * the selected hotbar slot and the stack held on the cursor.
 */
public class InventoryPlayer implements IInventory {
    public final NonNullList<ItemStack> field_70462_a = NonNullList.func_191197_a(36, ItemStack.field_190927_a);
    public final NonNullList<ItemStack> field_70460_b = NonNullList.func_191197_a(4, ItemStack.field_190927_a);
    public final NonNullList<ItemStack> field_184439_c = NonNullList.func_191197_a(1, ItemStack.field_190927_a);
    private final List<NonNullList<ItemStack>> allInventories = Arrays.asList(field_70462_a, field_70460_b, field_184439_c);
    public int field_70461_c;
    public EntityPlayer field_70458_d;
    private ItemStack itemStack = ItemStack.field_190927_a;
    public boolean field_70459_e;

    public InventoryPlayer(EntityPlayer player) {
        this.field_70458_d = player;
    }

    /** getHotbarSize */
    public static int func_70451_h() {
        return 9;
    }

    /** getCurrentItem */
    public ItemStack func_70448_g() {
        return field_70461_c >= 0 && field_70461_c < 9 ? field_70462_a.get(field_70461_c) : ItemStack.field_190927_a;
    }

    /** isHotbar */
    public static boolean func_184435_e(int index) {
        return index >= 0 && index < 9;
    }

    /** getFirstEmptyStack: -1 when full. */
    public int func_70447_i() {
        for (int i = 0; i < field_70462_a.size(); i++) {
            if (field_70462_a.get(i).func_190926_b()) {
                return i;
            }
        }
        return -1;
    }

    private boolean canMerge(ItemStack a, ItemStack b) {
        return !a.func_190926_b() && a.func_77973_b() == b.func_77973_b() && a.func_77960_j() == b.func_77960_j()
            && ItemStack.func_77970_a(a, b) && a.func_77985_e() && a.func_190916_E() < a.func_77976_d() && a.func_190916_E() < func_70297_j_();
    }

    /** storeItemStack: a slot holding a stack this one can join, or -1. */
    public int func_70432_d(ItemStack stack) {
        if (canMerge(func_70301_a(field_70461_c), stack)) {
            return field_70461_c;
        }
        if (canMerge(func_70301_a(40), stack)) {
            return 40;
        }
        for (int i = 0; i < field_70462_a.size(); i++) {
            if (canMerge(field_70462_a.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    /** addItemStackToInventory: merges into equal stacks, then empty slots; the stack shrinks by what fit. */
    public boolean func_70441_a(ItemStack stack) {
        if (stack.func_190926_b()) {
            return false;
        }
        if (stack.func_77951_h()) {
            int slot = func_70447_i();
            // When no empty main slot is left, a damaged stack gives false here even in creative
            // mode, while Minecraft 1.12.2 empties the stack and returns true for a creative
            // player; the stored copy also gets no pickup animation in this stub.
            if (slot < 0) {
                return false;
            }
            field_70462_a.set(slot, stack.func_77946_l());
            stack.func_190920_e(0);
            return true;
        }
        int before;
        do {
            before = stack.func_190916_E();
            int slot = func_70432_d(stack);
            if (slot < 0) {
                slot = func_70447_i();
            }
            if (slot < 0) {
                break;
            }
            ItemStack target = func_70301_a(slot);
            if (target.func_190926_b()) {
                int amount = Math.min(stack.func_190916_E(), Math.min(stack.func_77976_d(), func_70297_j_()));
                ItemStack placed = stack.func_77946_l();
                placed.func_190920_e(amount);
                func_70299_a(slot, placed);
                stack.func_190918_g(amount);
            } else {
                int room = Math.min(target.func_77976_d(), func_70297_j_()) - target.func_190916_E();
                int amount = Math.min(room, stack.func_190916_E());
                target.func_190917_f(amount);
                stack.func_190918_g(amount);
            }
        } while (!stack.func_190926_b() && stack.func_190916_E() < before);
        // Creative mode is not checked here: if nothing fit, the stack keeps its count and the
        // result is false, whereas Minecraft sets a creative player's stack to 0 and returns true.
        return stack.func_190916_E() == 0 || stack.func_190916_E() < before;
    }

    /** hasItemStack: same item and metadata somewhere. */
    public boolean func_70431_c(ItemStack stack) {
        for (List<ItemStack> list : allInventories) {
            for (ItemStack s : list) {
                if (!s.func_190926_b() && s.func_77969_a(stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** setItemStack (cursor) */
    public void func_70437_b(ItemStack stack) {
        itemStack = stack;
    }

    /** getItemStack (cursor) */
    public ItemStack func_70445_o() {
        return itemStack;
    }

    /** writeToNBT: one compound per filled slot, with "Slot" (armor 100+, offhand 150). */
    public NBTTagList func_70442_a(NBTTagList list) {
        for (int i = 0; i < field_70462_a.size(); i++) {
            write(list, i, field_70462_a.get(i));
        }
        for (int i = 0; i < field_70460_b.size(); i++) {
            write(list, 100 + i, field_70460_b.get(i));
        }
        write(list, 150, field_184439_c.get(0));
        return list;
    }

    private static void write(NBTTagList list, int slot, ItemStack stack) {
        if (!stack.func_190926_b()) {
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74774_a("Slot", (byte) slot);
            stack.func_77955_b(tag);
            list.func_74742_a(tag);
        }
    }

    /** readFromNBT */
    public void func_70443_b(NBTTagList list) {
        func_174888_l();
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound tag = list.func_150305_b(i);
            int slot = tag.func_74771_c("Slot") & 255;
            ItemStack stack = new ItemStack(tag);
            if (stack.func_190926_b()) {
                continue;
            }
            if (slot < field_70462_a.size()) {
                field_70462_a.set(slot, stack);
            } else if (slot >= 100 && slot < 100 + field_70460_b.size()) {
                field_70460_b.set(slot - 100, stack);
            } else if (slot == 150) {
                field_184439_c.set(0, stack);
            }
        }
    }

    private NonNullList<ItemStack> listFor(int index) {
        if (index < 36) {
            return field_70462_a;
        }
        return index < 40 ? field_70460_b : field_184439_c;
    }

    private int offsetFor(int index) {
        if (index < 36) {
            return index;
        }
        return index < 40 ? index - 36 : index - 40;
    }

    @Override
    public int func_70302_i_() {
        return 41;
    }

    @Override
    public boolean func_191420_l() {
        for (List<ItemStack> list : allInventories) {
            for (ItemStack s : list) {
                if (!s.func_190926_b()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack func_70301_a(int index) {
        // Negative indices give the empty stack here and are ignored by func_70299_a, where
        // Minecraft's slot lookup would throw an index exception; indices of 41 or more give the
        // empty stack in both.
        if (index < 0 || index >= 41) {
            return ItemStack.field_190927_a;
        }
        return listFor(index).get(offsetFor(index));
    }

    @Override
    public ItemStack func_70298_a(int index, int count) {
        ItemStack stack = func_70301_a(index);
        if (stack.func_190926_b() || count <= 0) {
            return ItemStack.field_190927_a;
        }
        ItemStack taken = stack.func_77979_a(count);
        if (stack.func_190926_b()) {
            func_70299_a(index, ItemStack.field_190927_a);
        }
        return taken;
    }

    @Override
    public ItemStack func_70304_b(int index) {
        ItemStack stack = func_70301_a(index);
        if (!stack.func_190926_b()) {
            func_70299_a(index, ItemStack.field_190927_a);
        }
        return stack;
    }

    @Override
    public void func_70299_a(int index, ItemStack stack) {
        if (index >= 0 && index < 41) {
            listFor(index).set(offsetFor(index), stack);
        }
    }

    @Override
    public int func_70297_j_() {
        return 64;
    }

    @Override
    public void func_70296_d() {
        field_70459_e = true;
    }

    @Override
    public boolean func_70300_a(EntityPlayer player) {
        return !field_70458_d.field_70128_L && player.func_70092_e(field_70458_d.field_70165_t, field_70458_d.field_70163_u, field_70458_d.field_70161_v) <= 64.0D;
    }

    @Override
    public void func_174889_b(EntityPlayer player) {
    }

    @Override
    public void func_174886_c(EntityPlayer player) {
    }

    @Override
    public boolean func_94041_b(int index, ItemStack stack) {
        return true;
    }

    @Override
    public int func_174887_a_(int id) {
        return 0;
    }

    @Override
    public void func_174885_b(int id, int value) {
    }

    @Override
    public int func_174890_g() {
        return 0;
    }

    @Override
    public void func_174888_l() {
        for (NonNullList<ItemStack> list : allInventories) {
            list.clear();
        }
    }

    @Override
    public String func_70005_c_() {
        return "container.inventory";
    }

    @Override
    public boolean func_145818_k_() {
        return false;
    }
}
