/*
 * A small textured tab from mekanism's gui folder, tinted with its own colour, that runs a
 * callback on left click and shows a translated label as its tooltip. An optional selection
 * supplier draws a coloured bar on the tab while it returns true.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.function.BooleanSupplier;

import mekanism.client.gui.GuiUtils;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInsetElement;
import mekanism.client.render.MekanismRenderer;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentString;

public final class GuiLineResourceTypeTab extends GuiInsetElement<Void> {

    private final String label;
    private final int color;
    private final Runnable select;
    /**
     * Defaults to never selected, so no bar is drawn unless selectedWhen is called.
     */
    private BooleanSupplier selected = () -> false;

    public GuiLineResourceTypeTab(IGuiWrapper gui, int x, int y, String texture, String label, int color, Runnable select) {
        super(new ResourceLocation("mekanism", "gui/" + texture), gui, null, x, y, 26, 18, true);
        this.label = label;
        this.color = color;
        this.select = select;
    }

    /**
     * Returns this so it can be chained onto construction.
     */
    public GuiLineResourceTypeTab selectedWhen(BooleanSupplier selected) {
        this.selected = selected;
        return this;
    }

    @Override
    protected void drawBackgroundOverlay() {
        super.drawBackgroundOverlay();
        if (selected.getAsBoolean()) {
            // Draws a 2 pixel wide strip just inside the left edge, inset 3 pixels top and bottom;
            // the colour reset keeps later drawing from being tinted.
            GuiUtils.fill(relativeX + 1, relativeY + 3, relativeX + 3, relativeY + height - 3, color);
            MekanismRenderer.resetColor();
        }
    }

    protected void colorTab() {
        MekanismRenderer.color(color);
    }

    public void onClick(double mouseX, double mouseY, int button) {
        // Other buttons are ignored.
        if (button == 0) {
            select.run();
        }
    }

    @Override
    public void renderToolTip(int mouseX, int mouseY) {
        super.renderToolTip(mouseX, mouseY);
        displayTooltip(new TextComponentString(GuiLineWindow.tr(label)), mouseX, mouseY);
    }
}
