// Stand-in for Mekanism's mekanism.client.gui.element.scroll.GuiScrollList (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.scroll;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;

import net.minecraft.util.ResourceLocation;

/**
 * A list of rows of elementHeight pixels with a scroll bar on the right. getCurrentSelection() is the
 * index of the first visible row; clicking a row calls setSelected(first visible + row).
 */
public abstract class GuiScrollList extends GuiElement {

    protected final GuiScrollBar scrollBar;
    protected final int elementHeight;
    protected final ResourceLocation background;
    protected final int backgroundSideSize;
    /** Width of the row area; the scroll bar starts here. */
    protected int barXShift;

    protected GuiScrollList(IGuiWrapper gui, int x, int y, int width, int height, int elementHeight, ResourceLocation background,
          int backgroundSideSize) {
        super(gui, x, y, width, height);
        this.elementHeight = elementHeight;
        this.background = background;
        this.backgroundSideSize = backgroundSideSize;
        this.barXShift = width - GuiScrollBar.BAR_WIDTH;
        this.scrollBar = addChild(new GuiScrollBar(gui, x + barXShift, y, height, this::getMaxElements, this::getFocusedElements));
    }

    protected abstract int getMaxElements();

    public abstract boolean hasSelection();

    protected abstract void setSelected(int index);

    public abstract void clearSelection();

    protected abstract void renderElements(int mouseX, int mouseY, float partialTicks);

    /** How many rows fit. */
    protected int getFocusedElements() {
        return Math.max(0, (height - 2) / elementHeight);
    }

    /** Index of the first visible row. */
    protected int getCurrentSelection() {
        return scrollBar.getCurrentSelection();
    }

    public void resetScroll() {
        scrollBar.resetScroll();
    }

    @Override
    public void drawBackground(int mouseX, int mouseY, float partialTicks) {
        super.drawBackground(mouseX, mouseY, partialTicks);
        renderElements(mouseX, mouseY, partialTicks);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (mouseX >= x + 1 && mouseX < x + barXShift - 1 && mouseY >= y + 1 && mouseY < y + height - 1) {
            int index = getCurrentSelection() + (int) ((mouseY - y - 1) / elementHeight);
            if (index < getMaxElements()) {
                setSelected(index);
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (super.mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }
        return isMouseOverCheckWindows(mouseX, mouseY) && scrollBar.adjustScroll(delta);
    }
}
