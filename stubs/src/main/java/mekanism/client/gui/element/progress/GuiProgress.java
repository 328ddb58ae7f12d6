// Stand-in for Mekanism's mekanism.client.gui.element.progress.GuiProgress (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.progress;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.warning.WarningTracker;

/** A progress bar reading a 0..1 progress from its supplier. */
public class GuiProgress extends GuiElement {

    private final DoubleSupplier progress;
    private final ProgressType type;
    private final WarningTracker warnings = new WarningTracker();

    public GuiProgress(DoubleSupplier progress, ProgressType type, IGuiWrapper gui, int x, int y) {
        super(gui, x, y, type.getWidth(), type.getHeight());
        this.progress = progress;
        this.type = type;
        this.active = false;
    }

    public ProgressType getType() {
        return type;
    }

    /** The supplier's value clamped to 0..1. */
    public double getProgress() {
        return Math.max(0, Math.min(1, progress.getAsDouble()));
    }

    public GuiProgress warning(WarningTracker.WarningType warning, BooleanSupplier condition) {
        warnings.trackWarning(warning, condition);
        return this;
    }

    public boolean hasWarning() {
        return warnings.hasWarning();
    }
}
