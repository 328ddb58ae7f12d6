// Stand-in for Mekanism's mekanism.client.gui.GuiMekanism (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.tab.window.GuiWindowCreatorTab;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.util.text.TextComponentTranslation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Base screen: keeps a list of elements (added by {@link #addGuiElements()} on every init) and a list of
 * open windows, front first. Mouse and key input go to the front-most window under the mouse, then to
 * the elements (topmost first, children before parents), then to the container screen. Drawing paints
 * nothing; text goes through the font renderer.
 */
public abstract class GuiMekanism<CONTAINER extends Container> extends GuiContainer implements IGuiWrapper, IFancyFontRenderer {

    private final CONTAINER menu;
    private final List<GuiElement> elements = new ArrayList<>();
    private final LinkedList<GuiWindow> windows = new LinkedList<>();
    private final List<GuiWindow> closeQueue = new ArrayList<>();
    private final long openedAt = System.currentTimeMillis();
    @Nullable
    private SelectedWindowData selectedWindow;
    protected boolean switchingToJEI;
    protected boolean dynamicSlots;
    protected int titleLabelY = 6;
    protected int inventoryLabelY = -1;
    private boolean initialized;
    private int lastLeft;
    private int lastTop;
    private int lastMouseX;
    private int lastMouseY;

    protected GuiMekanism(CONTAINER container) {
        super(container);
        this.menu = container;
        this.field_146999_f = 176;
        this.field_147000_g = 166;
    }

    public CONTAINER getContainer() {
        return menu;
    }

    // ---- IGuiWrapper / IFancyFontRenderer ------------------------------------------------------

    @Override
    public int getLeft() {
        return field_147003_i;
    }

    @Override
    public int getTop() {
        return field_147009_r;
    }

    @Override
    public int getWidth() {
        return field_146999_f;
    }

    @Override
    public int getHeight() {
        return field_147000_g;
    }

    @Override
    public int getXSize() {
        return field_146999_f;
    }

    @Override
    public FontRenderer getFont() {
        if (field_146289_q != null) {
            return field_146289_q;
        }
        Minecraft minecraft = field_146297_k != null ? field_146297_k : Minecraft.func_71410_x();
        return minecraft == null ? null : minecraft.field_71466_p;
    }

    @Override
    public float textX(float x) {
        return field_147003_i + x;
    }

    @Override
    public float textY(float y) {
        return field_147009_r + y;
    }

    public long getTimeOpened() {
        return openedAt;
    }

    // ---- elements ------------------------------------------------------------------------------

    protected <T extends GuiElement> T addButton(T element) {
        elements.add(element);
        return element;
    }

    public List<GuiElement> getElements() {
        return Collections.unmodifiableList(elements);
    }

    protected void addGuiElements() {
    }

    /** Re-opens the windows that window-creator tabs remember as pinned. */
    protected void initPinnedWindows() {
        for (GuiElement element : new ArrayList<>(elements)) {
            if (element instanceof GuiWindowCreatorTab) {
                ((GuiWindowCreatorTab<?, ?>) element).openPinnedWindows();
            }
        }
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        field_147003_i = (field_146294_l - field_146999_f) / 2;
        field_147009_r = (field_146295_m - field_147000_g) / 2;
        elements.clear();
        addGuiElements();
        if (initialized) {
            for (GuiWindow window : new ArrayList<>(windows)) {
                window.resize(lastLeft, lastTop, field_147003_i, field_147009_r);
            }
        }
        lastLeft = field_147003_i;
        lastTop = field_147009_r;
        if (!initialized) {
            initialized = true;
            initPinnedWindows();
        }
    }

    // ---- windows -------------------------------------------------------------------------------

    public Collection<GuiWindow> getWindows() {
        return Collections.unmodifiableList(windows);
    }

    @Override
    public void addWindow(GuiWindow window) {
        if (windows.contains(window)) {
            focusWindow(window);
            return;
        }
        windows.addFirst(window);
        window.onFocused();
    }

    @Override
    public void removeWindow(GuiWindow window) {
        boolean wasFront = !windows.isEmpty() && windows.getFirst() == window;
        if (!windows.remove(window)) {
            return;
        }
        if (windows.isEmpty()) {
            setSelectedWindow(null);
        } else if (wasFront) {
            windows.getFirst().onFocused();
        }
    }

    @Override
    public void focusWindow(GuiWindow window) {
        if (!windows.contains(window)) {
            return;
        }
        if (windows.getFirst() != window) {
            windows.getFirst().onFocusLost();
            windows.remove(window);
            windows.addFirst(window);
        }
        window.onFocused();
    }

    /** Closes the window at the end of the current tick, so a window may close itself from tick(). */
    public void queueWindowClose(GuiWindow window) {
        if (!closeQueue.contains(window)) {
            closeQueue.add(window);
        }
    }

    @Override
    public void setSelectedWindow(@Nullable SelectedWindowData selectedWindow) {
        if (!Objects.equals(this.selectedWindow, selectedWindow)) {
            this.selectedWindow = selectedWindow;
            if (menu instanceof mekanism.common.inventory.container.MekanismContainer container) {
                container.setSelectedWindow(selectedWindow);
                mekanism.common.Mekanism.packetHandler.sendToServer(new mekanism.common.network.PacketWindowSelect(selectedWindow));
            }
        }
    }

    @Nullable
    public SelectedWindowData getSelectedWindow() {
        return selectedWindow;
    }

    @Nullable
    @Override
    public GuiWindow getWindowHovering(double mouseX, double mouseY) {
        for (GuiWindow window : windows) {
            if (window.visible && window.isMouseOver(mouseX, mouseY)) {
                return window;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public GuiWindow windowOf(GuiElement element) {
        for (GuiWindow window : windows) {
            if (window.containsElement(element)) {
                return window;
            }
        }
        return null;
    }

    private boolean allowElements() {
        for (GuiWindow window : windows) {
            if (window.visible && !window.getInteractionStrategy().allowAll()) {
                return false;
            }
        }
        return true;
    }

    private boolean allowContainer() {
        for (GuiWindow window : windows) {
            if (window.visible && !window.getInteractionStrategy().allowContainer()) {
                return false;
            }
        }
        return true;
    }

    private void forEachRoot(Consumer<GuiElement> action) {
        new ArrayList<GuiElement>(windows).forEach(action);
        new ArrayList<>(elements).forEach(action);
    }

    /** A click on a container slot shown inside a window: handled like a click on the slot itself. */
    public void clickVirtualSlot(Slot slot, int button) {
        if (slot == null || field_146297_k == null) {
            return;
        }
        func_184098_a(slot, slot.field_75222_d, button, func_146272_n() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
    }

    // ---- tooltips and hover --------------------------------------------------------------------

    public GuiElement.IHoverable getOnHover(Supplier<?> text) {
        return (element, mouseX, mouseY) -> {
            Object value = text.get();
            if (value instanceof net.minecraft.util.text.ITextComponent) {
                displayTooltip((net.minecraft.util.text.ITextComponent) value, mouseX, mouseY);
            } else if (value != null) {
                displayTooltips(Collections.singletonList(value.toString()), mouseX, mouseY);
            }
        };
    }

    // ---- ticking -------------------------------------------------------------------------------

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        for (GuiElement element : new ArrayList<>(elements)) {
            element.tick();
        }
        for (GuiWindow window : new ArrayList<>(windows)) {
            window.tick();
        }
        if (!closeQueue.isEmpty()) {
            List<GuiWindow> queued = new ArrayList<>(closeQueue);
            closeQueue.clear();
            queued.forEach(GuiWindow::close);
        }
    }

    @Override
    public void func_146281_b() {
        if (!switchingToJEI) {
            for (GuiWindow window : new ArrayList<>(windows)) {
                window.close();
            }
        }
        super.func_146281_b();
    }

    // ---- drawing -------------------------------------------------------------------------------

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146976_a(partialTicks, mouseX, mouseY);
        for (GuiElement element : new ArrayList<>(elements)) {
            element.renderTree(mouseX, mouseY, partialTicks);
        }
        func_146979_b(mouseX, mouseY);
        List<GuiWindow> backToFront = new ArrayList<>(windows);
        Collections.reverse(backToFront);
        for (GuiWindow window : backToFront) {
            window.renderTree(mouseX, mouseY, partialTicks);
            window.onRenderForeground(mouseX, mouseY);
        }
        GuiWindow hovering = getWindowHovering(mouseX, mouseY);
        if (hovering != null) {
            hovering.renderToolTip(mouseX, mouseY);
        } else {
            for (int i = elements.size() - 1; i >= 0; i--) {
                GuiElement element = elements.get(i);
                if (element.visible && element.isMouseOver(mouseX, mouseY)) {
                    element.renderToolTip(mouseX, mouseY);
                    break;
                }
            }
        }
    }

    /**
     * This stub leaves the background step empty, so nothing is painted behind the elements and
     * windows, whereas Mekanism's screen draws its background texture at this step.
     */
    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        drawForegroundText(mouseX, mouseY);
        for (GuiElement element : new ArrayList<>(elements)) {
            element.onRenderForeground(mouseX, mouseY);
        }
    }

    /** Text of the screen itself, in coordinates relative to the GUI origin. */
    protected void drawForegroundText(int mouseX, int mouseY) {
    }

    protected void renderInventoryText() {
        int y = inventoryLabelY >= 0 ? inventoryLabelY : field_147000_g - 94;
        drawString(new TextComponentTranslation("container.inventory"), 8, y, titleTextColor());
    }

    // ---- input ---------------------------------------------------------------------------------

    @Override
    public void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        forEachRoot(element -> element.onScreenClick(mouseX, mouseY, button));
        // A window that was in front stays behind a window its click has just opened.
        GuiWindow top = windows.isEmpty() ? null : windows.getFirst();
        for (GuiWindow window : new ArrayList<>(windows)) {
            if (windows.contains(window) && window.mouseClicked(mouseX, mouseY, button)) {
                if (windows.contains(window) && window != top) {
                    focusWindow(window);
                }
                return;
            }
        }
        if (allowElements()) {
            for (int i = elements.size() - 1; i >= 0; i--) {
                if (i < elements.size() && elements.get(i).mouseClicked(mouseX, mouseY, button)) {
                    return;
                }
            }
        }
        if (allowContainer()) {
            super.func_73864_a(mouseX, mouseY, button);
        }
    }

    @Override
    public void func_146286_b(int mouseX, int mouseY, int state) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        boolean handled = false;
        for (GuiWindow window : new ArrayList<>(windows)) {
            if (window.mouseReleased(mouseX, mouseY, state)) {
                handled = true;
                break;
            }
        }
        if (!handled) {
            for (int i = elements.size() - 1; i >= 0; i--) {
                if (i < elements.size() && elements.get(i).mouseReleased(mouseX, mouseY, state)) {
                    handled = true;
                    break;
                }
            }
        }
        if (!handled) {
            super.func_146286_b(mouseX, mouseY, state);
        }
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
        double deltaX = mouseX - lastMouseX;
        double deltaY = mouseY - lastMouseY;
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        for (GuiWindow window : new ArrayList<>(windows)) {
            if (window.mouseDragged(mouseX, mouseY, clickedMouseButton, deltaX, deltaY)) {
                return;
            }
        }
        for (int i = elements.size() - 1; i >= 0; i--) {
            if (i < elements.size() && elements.get(i).mouseDragged(mouseX, mouseY, clickedMouseButton, deltaX, deltaY)) {
                return;
            }
        }
        super.func_146273_a(mouseX, mouseY, clickedMouseButton, timeSinceLastClick);
    }

    /** The mouse wheel over the screen: the front window under the mouse, then the elements. */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        GuiWindow hovering = getWindowHovering(mouseX, mouseY);
        if (hovering != null) {
            return hovering.mouseScrolled(mouseX, mouseY, delta);
        }
        if (!allowElements()) {
            return false;
        }
        for (int i = elements.size() - 1; i >= 0; i--) {
            if (i < elements.size() && elements.get(i).mouseScrolled(mouseX, mouseY, delta)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0 && field_146297_k != null && field_146297_k.field_71443_c > 0 && field_146297_k.field_71440_d > 0) {
            int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
            int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
            mouseScrolled(x, y, wheel > 0 ? 1 : -1);
        }
    }

    @Override
    public void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (!windows.isEmpty()) {
            GuiWindow front = windows.getFirst();
            if (front.keyTyped(typedChar, keyCode)) {
                return;
            }
            if (keyCode == Keyboard.KEY_ESCAPE) {
                front.close();
                return;
            }
        }
        for (int i = elements.size() - 1; i >= 0; i--) {
            if (i < elements.size() && elements.get(i).keyTyped(typedChar, keyCode)) {
                return;
            }
        }
        super.func_73869_a(typedChar, keyCode);
    }
}
