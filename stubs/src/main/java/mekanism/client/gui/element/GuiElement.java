// Stand-in for Mekanism's mekanism.client.gui.element.GuiElement (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.render.IFancyFontRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;

/**
 * A rectangle on a screen. relativeX/relativeY are relative to the screen's GUI origin (guiLeft, guiTop);
 * x/y are absolute screen coordinates and follow the origin when the screen moves. Elements keep
 * children; input is offered to children (topmost, i.e. last added, first) before the element itself.
 */
public class GuiElement implements IFancyFontRenderer {

    private static final long START = System.currentTimeMillis();

    protected final Minecraft minecraft;
    private IGuiWrapper gui;
    protected final List<GuiElement> children = new ArrayList<>();
    public int x;
    public int y;
    public int relativeX;
    public int relativeY;
    public int width;
    public int height;
    public boolean visible = true;
    public boolean active = true;
    /** True between a click this element took for itself and the matching release. */
    protected boolean pressed;
    protected boolean playClickSound;

    public GuiElement(IGuiWrapper gui, int x, int y, int width, int height) {
        this.gui = gui;
        this.minecraft = Minecraft.func_71410_x();
        this.relativeX = x;
        this.relativeY = y;
        this.width = width;
        this.height = height;
        this.x = gui == null ? x : gui.getLeft() + x;
        this.y = gui == null ? y : gui.getTop() + y;
    }

    private final long createdAt = System.currentTimeMillis();

    /** When this element was made (for scrolling text that starts moving from that moment). */
    public long getTimeOpened() {
        return createdAt;
    }

    public static long getMillis() {
        return System.currentTimeMillis() - START;
    }

    public IGuiWrapper gui() {
        return gui;
    }

    @Override
    public FontRenderer getFont() {
        return gui == null ? null : gui.getFont();
    }

    @Override
    public int getXSize() {
        return width;
    }

    @Override
    public float textX(float x) {
        return this.x + x;
    }

    @Override
    public float textY(float y) {
        return this.y + y;
    }

    // ---- position ------------------------------------------------------------------------------

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getRelativeX() {
        return relativeX;
    }

    public int getRelativeY() {
        return relativeY;
    }

    public int getRelativeRight() {
        return relativeX + width;
    }

    public int getRelativeBottom() {
        return relativeY + height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiLeft() {
        return gui.getLeft();
    }

    public int getGuiTop() {
        return gui.getTop();
    }

    public int getGuiWidth() {
        return gui.getWidth();
    }

    public int getGuiHeight() {
        return gui.getHeight();
    }

    public List<GuiElement> children() {
        return Collections.unmodifiableList(children);
    }

    public <ELEMENT extends GuiElement> ELEMENT addChild(ELEMENT element) {
        children.add(element);
        return element;
    }

    public void removeChild(GuiElement element) {
        children.remove(element);
    }

    /** Shifts this element and its children. */
    public void move(int changeX, int changeY) {
        relativeX += changeX;
        relativeY += changeY;
        x += changeX;
        y += changeY;
        children.forEach(child -> child.move(changeX, changeY));
    }

    /** Called when the screen's GUI origin changed, to keep absolute positions in step. */
    public void resize(int prevLeft, int prevTop, int left, int top) {
        x = x - prevLeft + left;
        y = y - prevTop + top;
        children.forEach(child -> child.resize(prevLeft, prevTop, left, top));
    }

    // ---- life cycle ----------------------------------------------------------------------------

    public void tick() {
        for (GuiElement child : new ArrayList<>(children)) {
            child.tick();
        }
    }

    public void onWindowClose() {
        children.forEach(GuiElement::onWindowClose);
    }

    // ---- drawing (no GL: only text reaches the font renderer) ----------------------------------

    /** Draws this element and then its visible children. */
    public void render(int mouseX, int mouseY, float partialTicks) {
        if (!visible) {
            return;
        }
        drawBackground(mouseX, mouseY, partialTicks);
        renderBackgroundOverlay(mouseX, mouseY);
    }

    public void drawBackground(int mouseX, int mouseY, float partialTicks) {
    }

    public void renderBackgroundOverlay(int mouseX, int mouseY) {
    }

    /** Draws this element's own background, then each visible child. */
    public void renderTree(int mouseX, int mouseY, float partialTicks) {
        if (!visible) {
            return;
        }
        render(mouseX, mouseY, partialTicks);
        for (GuiElement child : new ArrayList<>(children)) {
            child.renderTree(mouseX, mouseY, partialTicks);
        }
    }

    /** Foreground of this element, then of each visible child. */
    public void onRenderForeground(int mouseX, int mouseY) {
        if (!visible) {
            return;
        }
        renderForeground(mouseX, mouseY);
        for (GuiElement child : new ArrayList<>(children)) {
            child.onRenderForeground(mouseX, mouseY);
        }
    }

    public void renderForeground(int mouseX, int mouseY) {
    }

    public void renderToolTip(int mouseX, int mouseY) {
        for (GuiElement child : new ArrayList<>(children)) {
            if (child.visible && child.isMouseOver(mouseX, mouseY)) {
                child.renderToolTip(mouseX, mouseY);
            }
        }
    }

    public void renderBackgroundTexture(ResourceLocation resource, int sideWidth, int sideHeight) {
    }

    public void displayTooltip(ITextComponent text, int mouseX, int mouseY) {
        gui.displayTooltip(text, mouseX, mouseY);
    }

    public void displayTooltips(List<String> lines, int mouseX, int mouseY) {
        gui.displayTooltips(lines, mouseX, mouseY);
    }

    public void displayTooltips(List<String> lines, int mouseX, int mouseY, int maxWidth) {
        gui.displayTooltips(lines, mouseX, mouseY);
    }

    // ---- hit testing ---------------------------------------------------------------------------

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** False when a window that is in front of this element covers the point. */
    public boolean checkWindows(double mouseX, double mouseY) {
        if (gui == null) {
            return true;
        }
        GuiWindow hovering = gui.getWindowHovering(mouseX, mouseY);
        if (hovering == null) {
            return true;
        }
        GuiWindow owner = gui.windowOf(this);
        return owner == hovering;
    }

    public boolean isMouseOverCheckWindows(double mouseX, double mouseY) {
        return isMouseOver(mouseX, mouseY) && checkWindows(mouseX, mouseY);
    }

    public boolean containsElement(GuiElement element) {
        if (element == this) {
            return true;
        }
        for (GuiElement child : children) {
            if (child.containsElement(element)) {
                return true;
            }
        }
        return false;
    }

    // ---- input ---------------------------------------------------------------------------------

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) {
            return false;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            if (i < children.size() && children.get(i).mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        if (active && isMouseOver(mouseX, mouseY) && isValidClickButton(button)) {
            pressed = true;
            onClick(mouseX, mouseY, button);
            return true;
        }
        return false;
    }

    protected boolean isValidClickButton(int button) {
        return button == 0 || button == 1;
    }

    /** Click on this element; by default only the left button reaches {@link #onClick(double, double)}. */
    public void onClick(double mouseX, double mouseY, int button) {
        if (button == 0) {
            onClick(mouseX, mouseY);
        }
    }

    public void onClick(double mouseX, double mouseY) {
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (i < children.size() && children.get(i).mouseReleased(mouseX, mouseY, button)) {
                return true;
            }
        }
        if (pressed) {
            pressed = false;
            onRelease(mouseX, mouseY);
            return true;
        }
        return false;
    }

    public void onRelease(double mouseX, double mouseY) {
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (i < children.size() && children.get(i).mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) {
                return true;
            }
        }
        if (pressed) {
            onDrag(mouseX, mouseY, deltaX, deltaY);
            return true;
        }
        return false;
    }

    public void onDrag(double mouseX, double mouseY, double deltaX, double deltaY) {
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!visible) {
            return false;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            if (i < children.size() && children.get(i).mouseScrolled(mouseX, mouseY, delta)) {
                return true;
            }
        }
        return false;
    }

    /** A typed key; children first. Returns true when consumed. */
    public boolean keyTyped(char typedChar, int keyCode) {
        if (!visible) {
            return false;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            if (i < children.size() && children.get(i).keyTyped(typedChar, keyCode)) {
                return true;
            }
        }
        return false;
    }

    /** Clicks anywhere on the screen reach every element through this, e.g. to drop text focus. */
    public void onScreenClick(double mouseX, double mouseY, int button) {
        for (GuiElement child : new ArrayList<>(children)) {
            child.onScreenClick(mouseX, mouseY, button);
        }
    }

    /** A callback for hover (tooltips) used by buttons. */
    @FunctionalInterface
    public interface IHoverable {

        void onHover(GuiElement element, int mouseX, int mouseY);
    }

    /** A callback for clicks, returning true when handled. */
    @FunctionalInterface
    public interface IClickable {

        boolean onClick(GuiElement element, int mouseX, int mouseY);
    }
}
