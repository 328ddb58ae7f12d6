// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.container.MekanismContainer (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mekanism.common.inventory.container.slot.HotBarSlot;
import mekanism.common.inventory.container.slot.MainInventorySlot;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;

/**
 * Mekanism's container: its own slots, then the player's main inventory and hotbar, plus the window each
 * player has selected (slots of other windows refuse clicks).
 */
public abstract class MekanismContainer extends Container {
    protected final InventoryPlayer inv;
    protected final List<MainInventorySlot> mainInventorySlots = new ArrayList<>();
    protected final List<HotBarSlot> hotBarSlots = new ArrayList<>();
    private final Map<UUID, SelectedWindowData> selectedWindows = new HashMap<>();
    private SelectedWindowData selectedWindow;

    protected MekanismContainer(InventoryPlayer inv) {
        this.inv = inv;
    }

    public boolean isRemote() {
        return inv != null && inv.field_70458_d != null && inv.field_70458_d.field_70170_p != null && inv.field_70458_d.field_70170_p.field_72995_K;
    }

    protected void addSlotsAndOpen() {
        addSlots();
        if (inv != null) {
            addInventorySlots(inv);
            openInventory(inv);
        }
    }

    protected void addSlots() {
    }

    protected Slot addSlot(Slot slot) {
        func_75146_a(slot);
        // Only player-inventory slots are listed here; tile slots get no list of their own, unlike
        // Mekanism's container, which also keeps its inventory container slots in a list.
        if (slot instanceof MainInventorySlot main) {
            mainInventorySlots.add(main);
        } else if (slot instanceof HotBarSlot hotBar) {
            hotBarSlots.add(hotBar);
        }
        return slot;
    }

    protected int getInventoryXOffset() {
        return 8;
    }

    protected int getInventoryYOffset() {
        return 84;
    }

    protected void addInventorySlots(InventoryPlayer inventory) {
        int x = getInventoryXOffset();
        int y = getInventoryYOffset();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(createMainInventorySlot(inventory, 9 + column + row * 9, x + column * 18, y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(createHotBarSlot(inventory, column, x + column * 18, y + 58));
        }
    }

    protected MainInventorySlot createMainInventorySlot(InventoryPlayer inventory, int index, int x, int y) {
        return new MainInventorySlot(inventory, index, x, y);
    }

    protected HotBarSlot createHotBarSlot(InventoryPlayer inventory, int index, int x, int y) {
        return new HotBarSlot(inventory, index, x, y);
    }

    protected void openInventory(InventoryPlayer inventory) {
    }

    protected void closeInventory(EntityPlayer player) {
    }

    @Override
    public void func_75134_a(EntityPlayer player) {
        super.func_75134_a(player);
        closeInventory(player);
        selectedWindows.remove(player.func_110124_au());
    }

    /** The client's selected window. */
    public SelectedWindowData getSelectedWindow() {
        return selectedWindow;
    }

    /** A player's selected window, as known on the server. */
    public SelectedWindowData getSelectedWindow(UUID player) {
        return selectedWindows.get(player);
    }

    public void setSelectedWindow(SelectedWindowData selectedWindow) {
        this.selectedWindow = selectedWindow;
    }

    public void setSelectedWindow(UUID player, SelectedWindowData selectedWindow) {
        if (selectedWindow == null) {
            selectedWindows.remove(player);
        } else {
            selectedWindows.put(player, selectedWindow);
        }
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return true;
    }
}
