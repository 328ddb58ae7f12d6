// Stand-in for Mekanism's mekanism.client.gui.element.window.GuiWindow (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.window;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiTexturedElement;
import mekanism.common.inventory.container.SelectedWindowData;

/**
 * A movable window inside a screen. The screen keeps open windows in front-to-back order and offers them
 * input before its own elements. Dragging the 18-pixel header moves the window; close() removes it from
 * the screen and runs the close listener.
 */
public class GuiWindow extends GuiTexturedElement {

    private static final int HEADER_HEIGHT = 18;

    protected InteractionStrategy interactionStrategy = InteractionStrategy.CONTAINER;
    @Nullable
    private final SelectedWindowData windowData;
    @Nullable
    private Consumer<GuiWindow> closeListener;
    @Nullable
    private Consumer<GuiWindow> reattachListener;
    private boolean dragging;
    private double dragOffsetX;
    private double dragOffsetY;
    private boolean closed;

    public GuiWindow(IGuiWrapper gui, int x, int y, int width, int height, @Nullable SelectedWindowData.WindowType windowType) {
        super(null, gui, x, y, width, height);
        this.windowData = windowType == null ? null : new SelectedWindowData(windowType);
    }

    public GuiWindow(IGuiWrapper gui, int x, int y, int width, int height, @Nullable SelectedWindowData windowData) {
        super(null, gui, x, y, width, height);
        this.windowData = windowData;
    }

    @Nullable
    public SelectedWindowData getWindowData() {
        return windowData;
    }

    public InteractionStrategy getInteractionStrategy() {
        return interactionStrategy;
    }

    public void setTabListeners(@Nullable Consumer<GuiWindow> closeListener, @Nullable Consumer<GuiWindow> reattachListener) {
        this.closeListener = closeListener;
        this.reattachListener = reattachListener;
    }

    /** Called when the window comes to the front. */
    public void onFocused() {
        gui().setSelectedWindow(windowData);
    }

    public void onFocusLost() {
    }

    public boolean isClosed() {
        return closed;
    }

    /** Removes the window from its screen and tells the close listener; further calls do nothing. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        dragging = false;
        children.forEach(child -> child.onWindowClose());
        gui().removeWindow(this);
        if (closeListener != null) {
            closeListener.accept(this);
        }
    }

    /** Re-opened after the screen was rebuilt. */
    public void reattach() {
        closed = false;
        if (reattachListener != null) {
            reattachListener.accept(this);
        }
    }

    public boolean isDragging() {
        return dragging;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !active) {
            return false;
        }
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // A click anywhere on the window is the window's, even where no child is.
        return isMouseOver(mouseX, mouseY);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (mouseY < y + HEADER_HEIGHT) {
            dragging = true;
            dragOffsetX = mouseX - x;
            dragOffsetY = mouseY - y;
        }
    }

    @Override
    public void onDrag(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (dragging) {
            int newX = (int) Math.round(mouseX - dragOffsetX);
            int newY = (int) Math.round(mouseY - dragOffsetY);
            move(newX - x, newY - y);
        }
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        dragging = false;
    }

    @Override
    public boolean keyTyped(char typedChar, int keyCode) {
        return active && super.keyTyped(typedChar, keyCode);
    }

    /** How much of what lies behind an open window can still be used. */
    public enum InteractionStrategy {
        NONE,
        CONTAINER,
        ALL;

        public boolean allowContainer() {
            return this != NONE;
        }

        public boolean allowAll() {
            return this == ALL;
        }
    }
}
