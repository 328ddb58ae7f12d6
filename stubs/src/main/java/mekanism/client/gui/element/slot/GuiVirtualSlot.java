// Stand-in for Mekanism's mekanism.client.gui.element.slot.GuiVirtualSlot (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.slot;

import javax.annotation.Nullable;

import mekanism.client.gui.GuiMekanism;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.slot.IVirtualSlot;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextComponentString;

/**
 * Shows a container slot that lives inside a window (a "virtual" slot). The stack shown is the slot's
 * current stack; its name and count go to the font renderer so a printed screen lists them.
 */
public class GuiVirtualSlot extends GuiSlot {

    @Nullable
    private final GuiWindow window;
    @Nullable
    private final IVirtualSlot virtualSlot;

    public GuiVirtualSlot(@Nullable GuiWindow window, SlotType type, IGuiWrapper gui, int x, int y, @Nullable IVirtualSlot slot) {
        super(type, gui, x, y);
        this.window = window;
        this.virtualSlot = slot;
    }

    @Nullable
    public GuiWindow getWindow() {
        return window;
    }

    @Nullable
    public IVirtualSlot getVirtualSlot() {
        return virtualSlot;
    }

    public ItemStack getStack() {
        if (virtualSlot instanceof net.minecraft.inventory.Slot) {
            return ((net.minecraft.inventory.Slot) virtualSlot).func_75211_c();
        }
        return ItemStack.field_190927_a;
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (virtualSlot instanceof net.minecraft.inventory.Slot && gui() instanceof GuiMekanism) {
            ((GuiMekanism<?>) gui()).clickVirtualSlot((net.minecraft.inventory.Slot) virtualSlot, button);
        }
    }

    @Override
    protected void drawContents() {
        ItemStack stack = getStack();
        if (!stack.func_190926_b()) {
            gui().renderItemWithOverlay(stack, relativeX + 1, relativeY + 1, 1F, null);
        }
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        ItemStack stack = getStack();
        if (!stack.func_190926_b()) {
            drawString(new TextComponentString(stack.func_190916_E() + "x " + stack.func_82833_r()), 1, 5, 0xFFFFFF);
        }
    }
}
