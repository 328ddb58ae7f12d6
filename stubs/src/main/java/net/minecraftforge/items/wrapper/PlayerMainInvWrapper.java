// Stand-in for Forge 1.12.2's net.minecraftforge.items.wrapper.PlayerMainInvWrapper (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.items.wrapper;

import javax.annotation.Nonnull;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemHandlerHelper;

/** The 36 main slots of a player's inventory as an item handler. */
public class PlayerMainInvWrapper implements IItemHandlerModifiable {
    private final InventoryPlayer inventoryPlayer;

    public PlayerMainInvWrapper(InventoryPlayer inv) {
        this.inventoryPlayer = inv;
    }

    public InventoryPlayer getInventoryPlayer() {
        return inventoryPlayer;
    }

    @Override
    public int getSlots() {
        return inventoryPlayer.field_70462_a.size();
    }

    @Override
    @Nonnull
    public ItemStack getStackInSlot(int slot) {
        return slot < 0 || slot >= getSlots() ? ItemStack.field_190927_a : inventoryPlayer.field_70462_a.get(slot);
    }

    @Override
    public void setStackInSlot(int slot, @Nonnull ItemStack stack) {
        // No slot range check here; Forge's ranged wrapper ignores an out-of-range slot instead of
        // passing it on to the list.
        inventoryPlayer.field_70462_a.set(slot, stack);
        inventoryPlayer.func_70296_d();
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    @Nonnull
    public ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate) {
        if (stack.func_190926_b() || slot < 0 || slot >= getSlots()) {
            return stack;
        }
        ItemStack existing = getStackInSlot(slot);
        int limit = Math.min(getSlotLimit(slot), stack.func_77976_d());
        if (!existing.func_190926_b()) {
            if (!ItemHandlerHelper.canItemStacksStack(stack, existing)) {
                return stack;
            }
            limit -= existing.func_190916_E();
        }
        if (limit <= 0) {
            return stack;
        }
        boolean reachedLimit = stack.func_190916_E() > limit;
        // After a real insert, Forge's wrapper also starts the pickup animation on the client or
        // resends the open container on the server; this stub only stores the items and marks the
        // inventory changed.
        if (!simulate) {
            if (existing.func_190926_b()) {
                setStackInSlot(slot, reachedLimit ? ItemHandlerHelper.copyStackWithSize(stack, limit) : stack.func_77946_l());
            } else {
                existing.func_190917_f(reachedLimit ? limit : stack.func_190916_E());
                inventoryPlayer.func_70296_d();
            }
        }
        return reachedLimit ? ItemHandlerHelper.copyStackWithSize(stack, stack.func_190916_E() - limit) : ItemStack.field_190927_a;
    }

    @Override
    @Nonnull
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0 || slot < 0 || slot >= getSlots()) {
            return ItemStack.field_190927_a;
        }
        ItemStack existing = getStackInSlot(slot);
        if (existing.func_190926_b()) {
            return ItemStack.field_190927_a;
        }
        int toExtract = Math.min(amount, existing.func_190916_E());
        ItemStack extracted = ItemHandlerHelper.copyStackWithSize(existing, toExtract);
        if (!simulate) {
            setStackInSlot(slot, existing.func_190916_E() == toExtract ? ItemStack.field_190927_a
                  : ItemHandlerHelper.copyStackWithSize(existing, existing.func_190916_E() - toExtract));
        }
        return extracted;
    }
}
