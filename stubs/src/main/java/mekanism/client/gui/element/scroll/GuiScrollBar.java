// Stand-in for Mekanism's mekanism.client.gui.element.scroll.GuiScrollBar (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.scroll;

import java.util.function.IntSupplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;

/**
 * A 12-pixel wide vertical scroll bar. It keeps the index of the first visible row (0 to max - focused)
 * and moves by the wheel or by dragging its track.
 */
public class GuiScrollBar extends GuiElement {

    public static final int BAR_WIDTH = 12;

    private final IntSupplier maxElements;
    private final IntSupplier focusedElements;
    private double scroll;

    public GuiScrollBar(IGuiWrapper gui, int x, int y, int height, IntSupplier maxElements, IntSupplier focusedElements) {
        super(gui, x, y, BAR_WIDTH, height);
        this.maxElements = maxElements;
        this.focusedElements = focusedElements;
    }

    private int maxScroll() {
        return Math.max(0, maxElements.getAsInt() - focusedElements.getAsInt());
    }

    public boolean needsScrollBars() {
        return maxScroll() > 0;
    }

    /** Index of the first visible row. */
    public int getCurrentSelection() {
        int max = maxScroll();
        if (max == 0) {
            return 0;
        }
        return (int) Math.round(Math.max(0, Math.min(1, scroll)) * max);
    }

    public void setCurrentSelection(int row) {
        int max = maxScroll();
        scroll = max == 0 ? 0 : Math.max(0, Math.min(1, row / (double) max));
    }

    /** One wheel step moves one row; returns false when the bar cannot move that way. */
    public boolean adjustScroll(double delta) {
        int max = maxScroll();
        if (delta == 0 || max == 0) {
            return false;
        }
        int current = getCurrentSelection();
        int next = Math.max(0, Math.min(max, current + (delta > 0 ? -1 : 1)));
        if (next == current) {
            return false;
        }
        setCurrentSelection(next);
        return true;
    }

    public void resetScroll() {
        scroll = 0;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return isMouseOverCheckWindows(mouseX, mouseY) && adjustScroll(delta);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        scrollTo(mouseY);
    }

    @Override
    public void onDrag(double mouseX, double mouseY, double deltaX, double deltaY) {
        scrollTo(mouseY);
    }

    private void scrollTo(double mouseY) {
        if (needsScrollBars() && height > 0) {
            scroll = Math.max(0, Math.min(1, (mouseY - y) / height));
        }
    }
}
