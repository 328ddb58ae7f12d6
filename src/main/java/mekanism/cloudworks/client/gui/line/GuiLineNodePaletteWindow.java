/*
 * Builds the fixed-size window that hosts the node palette. The constructor clamps its position
 * and height to the screen and adds a label that draws the current-type caption. control lets
 * callers add their own elements to the same window, and the public constants give them the
 * content offsets and grid size to lay those elements out.
 */
package mekanism.cloudworks.client.gui.line;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;

import net.minecraft.util.text.TextComponentString;

/** Window shell for the node palette. */
public final class GuiLineNodePaletteWindow extends GuiLineWindow {

    public static final int CONTENT_X = 8;
    public static final int TYPE_Y = 20;
    public static final int SEARCH_Y = 39;
    public static final int GRID_Y = 58;
    public static final int GRID_COLUMNS = 5;
    public static final int GRID_ROWS = 6;

    public GuiLineNodePaletteWindow(IGuiWrapper gui, int panelX) {
        // Height is the screen height minus 32, held between 120 and 257, so a 200-pixel screen
        // gives 168; x never drops below 26.
        super(gui, Math.max(26, panelX), 24, 124, Math.max(120, Math.min(257, gui.getHeight() - 32)),
                "palette_nodes", CloudworksWindowTypes.LINE_PALETTE);
        addChild(new GuiElement(gui, relativeX + CONTENT_X, relativeY + TYPE_Y, 52, 18) {
            @Override
            public void renderForeground(int mouseX, int mouseY) {
                super.renderForeground(mouseX, mouseY);
                drawScaledScrollingString(new TextComponentString(tr("palette_current_type")), 0, 4,
                      IFancyFontRenderer.TextAlignment.LEFT, titleTextColor(), width, 0, false, 0.75F, getTimeOpened());
            }
        });
    }

    public <T extends GuiElement> T control(T element) {
        return addChild(element);
    }
}
