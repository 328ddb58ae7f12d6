/*
 * Creates player main-inventory and hotbar slots for a Mekanism container that count as present
 * only while the selected window is a terminal inventory window. Both slot types share one test,
 * CloudworksWindowTypes.isTerminalInventoryWindow. That test is fed by the static selected helper,
 * which reads the container's local selection on the client and the acting player's selection by
 * UUID on the server. The enabled check reads only the local selection and is true only on the
 * client. The take check also defers to the base slot, and the hotbar variant can additionally be
 * locked against taking.
 */
package mekanism.cloudworks.common.inventory.slot;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.inventory.container.slot.HotBarSlot;
import mekanism.common.inventory.container.slot.MainInventorySlot;
import mekanism.common.inventory.container.slot.VirtualHotBarSlot;
import mekanism.common.inventory.container.slot.VirtualMainInventorySlot;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;

/**
 * 终端背包窗口的玩家背包槽工厂：槽只在终端背包窗口被选中时存在并可取物。
 */
public final class CloudworksPlayerInventorySlots {

    /**
     * Not instantiable; slots are obtained only through the two static factories.
     */
    private CloudworksPlayerInventorySlots() {
    }

    /**
     * 主背包槽：仅在终端背包窗口被选中时可用。
     */
    public static MainInventorySlot main(final MekanismContainer container, IInventory inventory, int index, int x, int y) {
        return new TerminalMainInventorySlot(container, inventory, index, x, y);
    }

    /**
     * 快捷栏槽：锁定时额外拒绝取出物品。
     */
    public static HotBarSlot hotbar(final MekanismContainer container, IInventory inventory, int index, int x, int y, boolean locked) {
        return new TerminalHotBarSlot(container, inventory, index, x, y, locked);
    }

    /**
     * 客户端读本地选中窗口，服务端按玩家 UUID 读取。
     */
    @Nullable
    private static SelectedWindowData selected(final MekanismContainer container, EntityPlayer player) {
        return container.isRemote() ? container.getSelectedWindow() : container.getSelectedWindow(player.func_110124_au());
    }

    private static final class TerminalMainInventorySlot extends VirtualMainInventorySlot {

        private final MekanismContainer container;

        private TerminalMainInventorySlot(final MekanismContainer container, IInventory inventory, int index, int x, int y) {
            super(inventory, index, x, y);
            this.container = container;
        }

        public boolean exists(@Nullable SelectedWindowData windowData) {
            return CloudworksWindowTypes.isTerminalInventoryWindow(windowData);
        }

        @Override
        public boolean func_82869_a(@Nonnull EntityPlayer player) {
            // The window test runs first, so the base take rule is consulted only once the
            // terminal inventory window is selected for this player.
            return exists(selected(container, player)) && super.func_82869_a(player);
        }

        @Override
        public boolean func_111238_b() {
            // Always false on the server because of the isRemote test; on the client it follows
            // the locally selected window.
            return container.isRemote() && exists(container.getSelectedWindow());
        }
    }

    private static final class TerminalHotBarSlot extends VirtualHotBarSlot {

        private final MekanismContainer container;
        /**
         * Fixed at construction; when true, func_82869_a refuses every take before the window is
         * even checked.
         */
        private final boolean locked;

        private TerminalHotBarSlot(final MekanismContainer container, IInventory inventory, int index, int x, int y, boolean locked) {
            super(inventory, index, x, y);
            this.container = container;
            this.locked = locked;
        }

        public boolean exists(@Nullable SelectedWindowData windowData) {
            return CloudworksWindowTypes.isTerminalInventoryWindow(windowData);
        }

        @Override
        public boolean func_82869_a(@Nonnull EntityPlayer player) {
            return !locked && exists(selected(container, player)) && super.func_82869_a(player);
        }

        @Override
        public boolean func_111238_b() {
            return container.isRemote() && exists(container.getSelectedWindow());
        }
    }
}
