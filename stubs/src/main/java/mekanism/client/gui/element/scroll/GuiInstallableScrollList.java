// Stand-in for Mekanism's mekanism.client.gui.element.scroll.GuiInstallableScrollList (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.scroll;

import java.util.List;

import javax.annotation.Nullable;

import mekanism.api.EnumColor;
import mekanism.client.gui.IGuiWrapper;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;

/** A list of installed things (upgrades), one 12-pixel row each, with the selected one remembered. */
public abstract class GuiInstallableScrollList<TYPE> extends GuiScrollList {

    protected static final int INSTALLABLE_ROW_HEIGHT = 12;
    protected static final int LIST_WIDTH = 58;

    protected final ResourceLocation selectionTexture;
    protected final int textureWidth;
    protected final int textureHeight;
    @Nullable
    protected TYPE selectedType;

    protected GuiInstallableScrollList(IGuiWrapper gui, int x, int y, int height, ResourceLocation background, int backgroundSideSize,
          ResourceLocation selectionTexture, int textureWidth, int textureHeight) {
        super(gui, x, y, LIST_WIDTH + GuiScrollBar.BAR_WIDTH, height, INSTALLABLE_ROW_HEIGHT, background, backgroundSideSize);
        this.selectionTexture = selectionTexture;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    protected abstract List<TYPE> getCurrentInstalled();

    protected abstract void drawName(TYPE type, int y);

    protected abstract ItemStack getRenderStack(TYPE type);

    @Nullable
    protected abstract EnumColor getColor(TYPE type);

    protected abstract void setSelected(@Nullable TYPE newSelection);

    @Nullable
    public TYPE getSelection() {
        return selectedType;
    }

    @Override
    protected int getMaxElements() {
        return getCurrentInstalled().size();
    }

    @Override
    public boolean hasSelection() {
        return selectedType != null;
    }

    @Override
    protected void setSelected(int index) {
        List<TYPE> installed = getCurrentInstalled();
        if (index >= 0 && index < installed.size()) {
            setSelected(installed.get(index));
        }
    }

    @Override
    public void clearSelection() {
        setSelected((TYPE) null);
    }

    @Override
    protected void renderElements(int mouseX, int mouseY, float partialTicks) {
        List<TYPE> installed = getCurrentInstalled();
        int first = getCurrentSelection();
        int rows = Math.min(getFocusedElements(), Math.max(0, installed.size() - first));
        for (int i = 0; i < rows; i++) {
            TYPE type = installed.get(first + i);
            gui().renderItem(getRenderStack(type), relativeX + 2, relativeY + 1 + i * elementHeight, 0.5F);
        }
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        List<TYPE> installed = getCurrentInstalled();
        int first = getCurrentSelection();
        int rows = Math.min(getFocusedElements(), Math.max(0, installed.size() - first));
        for (int i = 0; i < rows; i++) {
            drawName(installed.get(first + i), 1 + i * elementHeight);
        }
    }

    /** Draws a row's name right of its 8-pixel icon; y is relative to the list. */
    protected void drawNameText(int y, ITextComponent name, int textColor, float scale) {
        drawScaledScrollingString(name, 13, y + 2, TextAlignment.LEFT, textColor, barXShift - 15, 0, false, scale, 0L);
    }
}
