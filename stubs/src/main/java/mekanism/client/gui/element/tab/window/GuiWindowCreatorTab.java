// Stand-in for Mekanism's mekanism.client.gui.element.tab.window.GuiWindowCreatorTab (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.tab.window;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInsetElement;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;

/**
 * A side tab that opens a window when clicked. While its window is open the tab is inactive; closing the
 * window makes it active again.
 */
public abstract class GuiWindowCreatorTab<DATA_SOURCE, ELEMENT extends GuiWindowCreatorTab<DATA_SOURCE, ELEMENT>>
      extends GuiInsetElement<DATA_SOURCE> {

    private final Supplier<ELEMENT> elementSupplier;
    @Nullable
    private GuiWindow openWindow;

    public GuiWindowCreatorTab(ResourceLocation overlay, IGuiWrapper gui, DATA_SOURCE dataSource, int x, int y, int width, int height,
          boolean left, Supplier<ELEMENT> elementSupplier) {
        super(overlay, gui, dataSource, x, y, width, height, left);
        this.elementSupplier = elementSupplier;
    }

    protected abstract GuiWindow createWindow(SelectedWindowData data);

    protected abstract SelectedWindowData getNextWindowData();

    @Nullable
    protected Integer getTabColor() {
        return null;
    }

    @Nullable
    protected ITextComponent getTooltipText() {
        return null;
    }

    /** The tab as it is now (the screen may have rebuilt it since this one was made). */
    protected ELEMENT getElement() {
        return elementSupplier.get();
    }

    @Nullable
    public GuiWindow getOpenWindow() {
        return openWindow;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        openWindow();
    }

    /** Creates the window and adds it to the screen; the tab is disabled until the window closes. */
    public GuiWindow openWindow() {
        return openWindow(getNextWindowData());
    }

    protected GuiWindow openWindow(SelectedWindowData data) {
        GuiWindow window = createWindow(data);
        openWindow = window;
        window.setTabListeners(closed -> {
            ELEMENT current = getElement();
            GuiWindowCreatorTab<?, ?> tab = current == null ? this : current;
            tab.active = true;
            if (tab.openWindow == closed) {
                tab.openWindow = null;
            }
            if (this.openWindow == closed) {
                this.openWindow = null;
            }
        }, reattached -> {
            ELEMENT current = getElement();
            GuiWindowCreatorTab<?, ?> tab = current == null ? this : current;
            tab.active = false;
        });
        active = false;
        gui().addWindow(window);
        return window;
    }

    /** Reopens the window when its window data says it was left pinned. */
    public void openPinnedWindows() {
        SelectedWindowData data = getNextWindowData();
        if (data != null && data.wasPinned()) {
            openWindow(data);
        }
    }

    @Override
    public void renderToolTip(int mouseX, int mouseY) {
        super.renderToolTip(mouseX, mouseY);
        ITextComponent text = getTooltipText();
        if (text != null) {
            displayTooltip(text, mouseX, mouseY);
        }
    }
}
