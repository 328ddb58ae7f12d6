// Stand-in for Mekanism's mekanism.client.gui.element.slot.GuiSlot (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.slot;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.warning.WarningTracker;
import mekanism.common.inventory.container.slot.SlotOverlay;

/** A slot frame of the given type; subclasses draw what is inside with {@link #drawContents()}. */
public class GuiSlot extends GuiElement {

    private final SlotType slotType;
    @Nullable
    private SlotOverlay overlay;
    private boolean renderHover;
    @Nullable
    private Supplier<List<String>> tooltip;
    private final WarningTracker warnings = new WarningTracker();

    public GuiSlot(SlotType type, IGuiWrapper gui, int x, int y) {
        super(gui, x, y, type.getWidth(), type.getHeight());
        this.slotType = type;
    }

    public SlotType getSlotType() {
        return slotType;
    }

    public GuiSlot with(@Nullable SlotOverlay overlay) {
        this.overlay = overlay;
        return this;
    }

    @Nullable
    public SlotOverlay getOverlay() {
        return overlay;
    }

    public GuiSlot setRenderHover(boolean renderHover) {
        this.renderHover = renderHover;
        return this;
    }

    public GuiSlot tooltip(@Nullable Supplier<List<String>> tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public GuiSlot warning(WarningTracker.WarningType type, BooleanSupplier condition) {
        warnings.trackWarning(type, condition);
        return this;
    }

    public boolean hasWarning() {
        return warnings.hasWarning();
    }

    public List<WarningTracker.WarningType> activeWarnings() {
        return warnings.activeWarnings();
    }

    protected void drawContents() {
    }

    @Override
    public void drawBackground(int mouseX, int mouseY, float partialTicks) {
        // This stub stores the overlay and the hover flag but draws neither; Mekanism's GuiSlot
        // draws the overlay icon and a hover highlight on the slot.
        super.drawBackground(mouseX, mouseY, partialTicks);
        drawContents();
    }

    @Override
    public void renderToolTip(int mouseX, int mouseY) {
        super.renderToolTip(mouseX, mouseY);
        if (tooltip != null) {
            List<String> lines = tooltip.get();
            if (lines != null && !lines.isEmpty()) {
                displayTooltips(lines, mouseX, mouseY);
            }
        }
    }
}
