// Stand-in for Mekanism's mekanism.client.gui.element.scroll.GuiTextScrollList (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.scroll;

import java.util.ArrayList;
import java.util.List;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInnerScreen;

import net.minecraft.util.text.TextComponentString;

/** A scroll list of text rows with one selected row (-1 for none). */
public class GuiTextScrollList extends GuiScrollList {

    private static final int TEXT_ROW_HEIGHT = 10;

    private List<String> textEntries = new ArrayList<>();
    private int selected = -1;

    public GuiTextScrollList(IGuiWrapper gui, int x, int y, int width, int height) {
        super(gui, x, y, width, height, TEXT_ROW_HEIGHT, GuiInnerScreen.SCREEN, GuiInnerScreen.SCREEN_SIZE);
    }

    @Override
    protected int getMaxElements() {
        return textEntries.size();
    }

    @Override
    public boolean hasSelection() {
        return selected != -1;
    }

    public int getSelection() {
        return selected;
    }

    @Override
    protected void setSelected(int index) {
        if (index >= 0 && index < textEntries.size()) {
            selected = index;
        }
    }

    @Override
    public void clearSelection() {
        selected = -1;
    }

    public List<String> getText() {
        return textEntries;
    }

    /** Replaces the rows; a selection past the new end is dropped. */
    public void setText(List<String> text) {
        textEntries = text == null ? new ArrayList<>() : new ArrayList<>(text);
        if (selected >= textEntries.size()) {
            clearSelection();
        }
        if (getCurrentSelection() > Math.max(0, textEntries.size() - getFocusedElements())) {
            resetScroll();
        }
    }

    /**
     * The body is empty here, so neither the selected row nor the hovered row gets a highlight;
     * Mekanism's own text scroll list paints a highlight behind those rows.
     */
    @Override
    protected void renderElements(int mouseX, int mouseY, float partialTicks) {
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        int first = getCurrentSelection();
        int rows = Math.min(getFocusedElements(), Math.max(0, textEntries.size() - first));
        for (int i = 0; i < rows; i++) {
            drawScrollingString(new TextComponentString(textEntries.get(first + i)), 2, 2 + i * elementHeight,
                  TextAlignment.LEFT, screenTextColor(), barXShift - 4, 0, false);
        }
    }
}
