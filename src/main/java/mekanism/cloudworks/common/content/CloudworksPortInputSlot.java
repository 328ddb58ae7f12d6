/*
 * Stores up to 8192 items and syncs them to clients through a container slot that sends the stack
 * capped at its max stack size. While syncing, it adds the real count as an NBT entry.
 * setFromContainer reads that entry back, restores the count and strips the key, so the extra tag
 * never stays on the stored stack.
 */
package mekanism.cloudworks.common.content;

import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import mekanism.api.IContentsListener;
import mekanism.common.inventory.container.slot.VirtualInventoryContainerSlot;
import mekanism.common.inventory.slot.BasicInventorySlot;
import mekanism.common.inventory.slot.InputInventorySlot;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Input slot holding up to 8192 items, ignoring the normal stack limit. It takes nothing in while
 * transferAllowed is false.
 */
public class CloudworksPortInputSlot extends InputInventorySlot {

    public static final int LIMIT = 8192;
    // Carries the real stack size past the vanilla stack limit during container sync
    private static final String SYNC_COUNT = "CloudworksPortInputCount";

    private CloudworksPortInputSlot(BooleanSupplier transferAllowed, @Nullable IContentsListener listener, int x, int y) {
        super(stack -> transferAllowed.getAsBoolean(), BasicInventorySlot.alwaysTrue, listener, x, y);
        // Lets the slot exceed the item's normal stack size up to LIMIT.
        obeyStackLimit = false;
    }

    public static CloudworksPortInputSlot at(BooleanSupplier transferAllowed, @Nullable IContentsListener listener, int x, int y) {
        return new CloudworksPortInputSlot(transferAllowed, listener, x, y);
    }

    @Override
    public int getLimit(@Nonnull ItemStack stack) {
        return LIMIT;
    }

    @Override
    public PortInputContainerSlot createContainerSlot() {
        return new PortInputContainerSlot();
    }

    /**
     * A synced stack of 64 carrying 5000 under SYNC_COUNT becomes 5000 with the key removed, and
     * an otherwise empty tag is dropped. Negative counts become zero.
     */
    private void setFromContainer(ItemStack stack) {
        ItemStack copy = stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l();
        if (!copy.func_190926_b() && copy.func_77942_o() && copy.func_77978_p().func_74764_b(SYNC_COUNT)) {
            NBTTagCompound tag = copy.func_77978_p().func_74737_b();
            int count = tag.func_74762_e(SYNC_COUNT);
            tag.func_82580_o(SYNC_COUNT);
            copy.func_77982_d(tag.func_150296_c().isEmpty() ? null : tag);
            copy.func_190920_e(Math.max(0, count));
        }
        setStackUnchecked(copy);
    }

    public class PortInputContainerSlot extends VirtualInventoryContainerSlot {

        /**
         * When true, getItem embeds the real count for the sync packet.
         */
        private boolean syncing;

        private PortInputContainerSlot() {
            super(CloudworksPortInputSlot.this, CloudworksWindowTypes.PORT_ITEMS_DATA,
                  CloudworksPortInputSlot.this.getSlotOverlay(),
                  stack -> CloudworksPortInputSlot.this.setFromContainer(stack));
        }

        public void setSyncing(boolean syncing) {
            this.syncing = syncing;
        }

        /**
         * 5000 items with max stack 64 are reported as 64, and while syncing the tag also carries
         * 5000. The max of 1 keeps items with a zero max stack size from showing as empty.
         */
        @Nonnull
        public ItemStack getItem() {
            ItemStack actual = CloudworksPortInputSlot.this.getStack();
            if (actual.func_190926_b()) return ItemStack.field_190927_a;
            ItemStack sync = actual.func_77946_l();
            sync.func_190920_e(Math.min(actual.func_190916_E(), Math.max(1, actual.func_77976_d())));
            if (syncing) {
                NBTTagCompound tag = sync.func_77942_o() ? sync.func_77978_p().func_74737_b() : new NBTTagCompound();
                tag.func_74768_a(SYNC_COUNT, actual.func_190916_E());
                sync.func_77982_d(tag);
            }
            return sync;
        }

        /**
         * Rendering uses the full real count rather than the capped sync stack.
         */
        @Nonnull
        @Override
        public ItemStack getStackToRender() {
            return CloudworksPortInputSlot.this.getStack().func_77946_l();
        }
    }
}
