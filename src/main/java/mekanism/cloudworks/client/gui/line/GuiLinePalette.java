/*
 * Provides a clipped, scrollable viewport for palette controls. control registers an element both
 * as a child and as scrollable content, and each scroll moves every registered element vertically
 * by the change in offset. renderBackgroundOverlay saves the scissor state and clips drawing to
 * the viewport. The element added by finish restores that state, so finish must be called after
 * the last control is added. Clicks, wheel input and tooltips are handled only while the pointer
 * is over the viewport.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.List;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;

import org.lwjgl.opengl.GL11;

/** Scrollable palette viewport that clips its controls with a scissor rectangle. */
public final class GuiLinePalette extends GuiElement {

    public static final int CONTENT_HEIGHT = 192;
    private final List<GuiElement> content = new ArrayList<>();
    private final int contentHeight;
    private int scroll;

    public GuiLinePalette(IGuiWrapper gui, int x, int y, int height) {
        this(gui, x, y, 108, height, CONTENT_HEIGHT);
    }

    public GuiLinePalette(IGuiWrapper gui, int x, int y, int width, int height, int contentHeight) {
        // Height is kept at 1 or more; contentHeight is the full height the content can scroll
        // through.
        super(gui, x, y, width, Math.max(1, height));
        this.contentHeight = contentHeight;
    }

    public <T extends GuiElement> T control(T element) {
        content.add(element);
        return addChild(element);
    }

    public void finish() {
        // Added last so it restores the scissor state pushed in renderBackgroundOverlay after all controls have drawn
        addChild(new GuiElement(gui(), relativeX, relativeY, 0, 0) {
            @Override
            public void renderForeground(int mouseX, int mouseY) {
                GL11.glPopAttrib();
            }
        });
    }

    @Override
    public void renderBackgroundOverlay(int mouseX, int mouseY) {
        super.renderBackgroundOverlay(mouseX, mouseY);
        // glScissor takes framebuffer pixels measured from the bottom, so GUI coordinates are
        // multiplied by the scale and Y is flipped against minecraft.field_71440_d.
        int scale = new ScaledResolution(minecraft).func_78325_e();
        GL11.glPushAttrib(GL11.GL_SCISSOR_BIT);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(getX() * scale, minecraft.field_71440_d - (getY() + height) * scale, width * scale, height * scale);
    }

    public boolean canScroll(int direction) {
        // Scrolling up is allowed while scroll is above 0, and scrolling down while it is below
        // contentHeight - height. Content shorter than the viewport cannot scroll.
        return direction < 0 ? scroll > 0 : scroll < Math.max(0, contentHeight - height);
    }

    public int scrollOffset() {
        return scroll;
    }

    public void viewportHeight(int height) {
        this.height = Math.max(1, height);
        // Clamps the offset again, so a taller viewport does not leave the content scrolled past
        // its end.
        setScroll(scroll);
    }

    public void resetScroll() {
        int movement = scroll;
        scroll = 0;
        // Moves the content down by the old offset, returning each element to its unscrolled
        // position.
        content.forEach(element -> element.move(0, movement));
    }

    public void scroll(int direction) {
        setScroll(scroll + direction * 18);
    }

    private void setScroll(int position) {
        // Clamps the offset to the range 0 to contentHeight - height and moves the content by the
        // difference. For example, at offset 0 with content height 192 and viewport height 100,
        // one step down gives 18 and moves every control up by 18.
        int next = Math.max(0, Math.min(Math.max(0, contentHeight - height), position));
        int movement = scroll - next;
        scroll = next;
        content.forEach(element -> element.move(0, movement));
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= getX() && mouseX < getX() + width
              && mouseY >= getY() && mouseY < getY() + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return active && visible && isMouseOverCheckWindows(mouseX, mouseY)
            && super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!active || !visible || !isMouseOverCheckWindows(mouseX, mouseY)) {
            return false;
        }
        // Children get the wheel event first unless the GuiScreen flag is set. In that case, or
        // when no child takes the event, the viewport scrolls itself.
        if (!GuiScreen.func_146272_n() && super.mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }
        // A positive delta scrolls toward the top.
        int direction = delta > 0 ? -1 : 1;
        if (!canScroll(direction)) {
            return false;
        }
        scroll(direction);
        return true;
    }

    public boolean isMouseOverTooltip(double mouseX, double mouseY) {
        return visible && isMouseOverCheckWindows(mouseX, mouseY);
    }

    @Override
    public void renderToolTip(int mouseX, int mouseY) {
        if (isMouseOverTooltip(mouseX, mouseY)) {
            super.renderToolTip(mouseX, mouseY);
        }
    }
}
