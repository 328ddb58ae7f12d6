// Stand-in for Mekanism's mekanism.client.gui.element.window.GuiPlayerInventoryWindow (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.window;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.slot.GuiVirtualSlot;
import mekanism.client.gui.element.slot.SlotType;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.inventory.container.slot.IVirtualSlot;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;

/**
 * A 178x101 window holding the player's inventory as virtual slots: 27 main slots in three rows of nine,
 * then the hotbar. While it is in front, the selected window is the one its context supplier names, so
 * the slots follow the window they serve.
 */
public class GuiPlayerInventoryWindow extends GuiWindow {

    public static final int WIDTH = 178;
    public static final int HEIGHT = 101;

    private final Supplier<SelectedWindowData> context;
    @Nullable
    private final ITextComponent title;
    @Nullable
    private final Runnable onClose;

    public GuiPlayerInventoryWindow(IGuiWrapper gui, int x, int y, SelectedWindowData windowData, Supplier<SelectedWindowData> context,
          List<IVirtualSlot> slots, @Nullable ITextComponent title, @Nullable Runnable onClose) {
        super(gui, x, y, WIDTH, HEIGHT, windowData);
        this.context = context;
        this.title = title;
        this.onClose = onClose;
        interactionStrategy = InteractionStrategy.ALL;
        for (int i = 0; i < slots.size(); i++) {
            int column = i % 9;
            int row = i / 9;
            // main inventory rows first, the hotbar four pixels lower
            int slotY = row < 3 ? 18 + row * 18 : 18 + 3 * 18 + 4 + (row - 3) * 18;
            addChild(new GuiVirtualSlot(this, SlotType.NORMAL, gui, relativeX + 8 + column * 18, relativeY + slotY, slots.get(i)));
        }
    }

    @Override
    public void onFocused() {
        SelectedWindowData selected = context.get();
        gui().setSelectedWindow(selected == null ? getWindowData() : selected);
    }

    @Override
    public void close() {
        boolean wasClosed = isClosed();
        super.close();
        if (!wasClosed && onClose != null) {
            onClose.run();
        }
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawTitleText(title == null ? new TextComponentTranslation("container.inventory") : title, 6);
    }
}
