/*
 * Output item slot for a port that stores up to LIMIT units of one item, together with a container
 * slot that carries the full count through container sync. The container slot's getItem shows at
 * most the item's func_77976_d value (at least 1). While syncing is on, getItem also writes the
 * true count into the stack's tag under SYNC_COUNT. setFromContainer reads that key back, strips
 * it and restores the count.
 */
package mekanism.cloudworks.common.content;

import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import mekanism.api.IContentsListener;
import mekanism.common.inventory.container.slot.VirtualInventoryContainerSlot;
import mekanism.common.inventory.slot.BasicInventorySlot;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Output slot that holds up to LIMIT items regardless of the item's max stack size (obeyStackLimit
 * is off), and accepts input only internally. Nothing is taken out while transferAllowed is false.
 */
public class CloudworksPortOutputSlot extends BasicInventorySlot {

    /**
     * getLimit returns this for any stack, so executeSlot writes into this slot in chunks of up to
     * 8192 units.
     */
    public static final int LIMIT = 8192;
    /**
     * Tag key that carries the full count through sync; getItem adds it and setFromContainer
     * removes it.
     */
    private static final String SYNC_COUNT = "CloudworksPortOutputCount";

    private CloudworksPortOutputSlot(BooleanSupplier transferAllowed, @Nullable IContentsListener listener, int x, int y) {
        super(LIMIT, (stack, automationType) -> transferAllowed.getAsBoolean(), internalOnly, alwaysTrue, listener, x, y);
        obeyStackLimit = false;
    }

    public static CloudworksPortOutputSlot at(BooleanSupplier transferAllowed, @Nullable IContentsListener listener, int x, int y) {
        return new CloudworksPortOutputSlot(transferAllowed, listener, x, y);
    }

    @Override
    public int getLimit(@Nonnull ItemStack stack) {
        return LIMIT;
    }

    @Override
    public PortOutputContainerSlot createContainerSlot() {
        return new PortOutputContainerSlot();
    }

    /**
     * Works on a copy of the incoming stack. When the copy carries SYNC_COUNT, the key is removed
     * from a copied tag, the tag is dropped if nothing else is left in it, and the count is
     * restored from the key, clamped at 0.
     */
    private void setFromContainer(ItemStack stack) {
        ItemStack decoded = stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l();
        if (!decoded.func_190926_b() && decoded.func_77942_o() && decoded.func_77978_p().func_74764_b(SYNC_COUNT)) {
            NBTTagCompound tag = decoded.func_77978_p().func_74737_b();
            int count = tag.func_74762_e(SYNC_COUNT);
            tag.func_82580_o(SYNC_COUNT);
            decoded.func_77982_d(tag.func_150296_c().isEmpty() ? null : tag);
            decoded.func_190920_e(Math.max(0, count));
        }
        setStackUnchecked(decoded);
    }

    public class PortOutputContainerSlot extends VirtualInventoryContainerSlot {

        /**
         * When true, getItem adds the SYNC_COUNT key holding the full stored count.
         */
        private boolean syncing;

        private PortOutputContainerSlot() {
            super(CloudworksPortOutputSlot.this, CloudworksWindowTypes.PORT_OUT_ITEMS_DATA, CloudworksPortOutputSlot.this.getSlotOverlay(),
                  stack -> CloudworksPortOutputSlot.this.setFromContainer(stack));
        }

        public void setSyncing(boolean syncing) {
            this.syncing = syncing;
        }

        @Nonnull
        public ItemStack getItem() {
            ItemStack stored = CloudworksPortOutputSlot.this.getStack();
            if (stored.func_190926_b()) {
                return ItemStack.field_190927_a;
            }
            // The visible count is capped: 8192 stored of an item whose func_77976_d is 64 shows
            // 64, and with syncing on the tag still carries 8192.
            ItemStack visible = stored.func_77946_l();
            visible.func_190920_e(Math.min(stored.func_190916_E(), Math.max(1, stored.func_77976_d())));
            if (this.syncing) {
                NBTTagCompound tag = visible.func_77942_o() ? visible.func_77978_p().func_74737_b() : new NBTTagCompound();
                tag.func_74768_a(SYNC_COUNT, stored.func_190916_E());
                visible.func_77982_d(tag);
            }
            return visible;
        }

        @Nonnull
        @Override
        public ItemStack getStackToRender() {
            // Rendering uses a copy of the whole stored stack, unlike the capped count from
            // getItem.
            return CloudworksPortOutputSlot.this.getStack().func_77946_l();
        }
    }
}
