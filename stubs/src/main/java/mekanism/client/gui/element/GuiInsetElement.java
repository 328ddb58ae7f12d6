// Stand-in for Mekanism's mekanism.client.gui.element.GuiInsetElement (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element;

import mekanism.client.gui.IGuiWrapper;

import net.minecraft.util.ResourceLocation;

/**
 * A side tab: a width x height frame that sticks out of the screen's left (or right) edge, with a square
 * inner button of height x height showing the overlay icon.
 */
public class GuiInsetElement<DATA_SOURCE> extends GuiTexturedElement {

    protected final DATA_SOURCE dataSource;
    protected final ResourceLocation overlay;
    protected final boolean left;
    protected final int innerWidth;
    protected final int innerHeight;

    public GuiInsetElement(ResourceLocation overlay, IGuiWrapper gui, DATA_SOURCE dataSource, int x, int y, int width, int height,
          boolean left) {
        super(overlay, gui, x, y, width, height);
        this.overlay = overlay;
        this.dataSource = dataSource;
        this.left = left;
        this.innerHeight = Math.max(0, height - 2);
        this.innerWidth = this.innerHeight;
    }

    public DATA_SOURCE getDataSource() {
        return dataSource;
    }

    /** Relative x of the inner button, on the outer side of the tab. */
    protected int getButtonX() {
        return left ? relativeX + 1 : relativeX + width - 1 - innerWidth;
    }

    protected int getButtonY() {
        return relativeY + 1;
    }

    protected void colorTab() {
    }

    @Override
    public void drawBackground(int mouseX, int mouseY, float partialTicks) {
        super.drawBackground(mouseX, mouseY, partialTicks);
        colorTab();
        drawBackgroundOverlay();
    }

    protected void drawBackgroundOverlay() {
    }
}
