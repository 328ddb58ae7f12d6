// Stand-in for Mekanism's mekanism.client.gui.element.gauge.GuiGauge (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.gauge;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.warning.WarningTracker;

/** A gauge: shows how full something is (0..1) and lists its contents in the tooltip. */
public abstract class GuiGauge extends GuiElement {

    protected final GaugeType gaugeType;
    private final WarningTracker warnings = new WarningTracker();

    protected GuiGauge(GaugeType type, IGuiWrapper gui, int x, int y) {
        super(gui, x, y, type.getGaugeWidth(), type.getGaugeHeight());
        this.gaugeType = type;
        this.active = false;
    }

    public GaugeType getGaugeType() {
        return gaugeType;
    }

    /** Filled fraction, 0 to 1. */
    public abstract double getLevel();

    public List<String> getTooltipText() {
        return Collections.emptyList();
    }

    public GuiGauge warning(WarningTracker.WarningType type, BooleanSupplier condition) {
        warnings.trackWarning(type, condition);
        return this;
    }

    public boolean hasWarning() {
        return warnings.hasWarning();
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return super.isMouseOver(mouseX, mouseY);
    }

    @Override
    public void renderToolTip(int mouseX, int mouseY) {
        super.renderToolTip(mouseX, mouseY);
        List<String> text = getTooltipText();
        if (text != null && !text.isEmpty()) {
            displayTooltips(text, mouseX, mouseY);
        }
    }
}
