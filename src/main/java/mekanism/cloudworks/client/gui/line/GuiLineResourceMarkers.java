/*
 * Shows a grid of resource slots filled from a supplied list of machine resource stacks, and turns
 * clicks and recipe-viewer ghost drops into add, remove or select callbacks that take a QIO
 * descriptor. Each input is resolved through QIOResourceSelection, and a callback runs only when
 * the resolution is unique and the widget is active. A left click tries the carried resource first
 * and falls back to the hovered slot.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import mekanism.api.processing.MachineResourceStack;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.slot.GuiDynamicResourceSlot;
import mekanism.client.gui.qio.QIOResourceSelection;
import mekanism.client.recipe_viewer.interfaces.IRecipeViewerGhostTarget;

public final class GuiLineResourceMarkers extends GuiDynamicResourceSlot implements IRecipeViewerGhostTarget {

    private final Consumer<QIOResourceDescriptor> add;
    private final Consumer<QIOResourceDescriptor> remove;
    /**
     * Defaults to a no-op, so a left click on a hovered marker does nothing until select is
     * called; select returns this so it can be chained after construction.
     */
    private Consumer<QIOResourceDescriptor> select = resource -> {};

    public GuiLineResourceMarkers select(Consumer<QIOResourceDescriptor> select) {
        this.select = select;
        return this;
    }

    public GuiLineResourceMarkers(IGuiWrapper gui, int x, int y, int columns, int rows,
            Supplier<List<MachineResourceStack>> resources, Consumer<QIOResourceDescriptor> add,
            Consumer<QIOResourceDescriptor> remove) {
        // The method reference reads the supplier again on each call instead of capturing the list
        // once.
        super(gui, x, y, columns, rows, resources::get);
        this.add = add;
        this.remove = remove;
        borderColor(BorderColor.NORMAL);
    }

    @Override
    public IGhostIngredientConsumer getGhostHandler() {
        return new IGhostIngredientConsumer() {
            @Override
            public Object supportedTarget(Object ingredient) {
                // Returning the ingredient marks it as a drop target and null rejects it, so
                // non-unique ingredients and an inactive widget show no target.
                return active && QIOResourceSelection.fromIngredient(ingredient).isUnique() ? ingredient : null;
            }

            @Override
            public void accept(Object ingredient) {
                QIOResourceSelection.Resolution result = QIOResourceSelection.fromIngredient(ingredient);
                // active is checked again because it may change between the target query and the
                // drop.
                if (active && result.isUnique()) {
                    add.accept(result.getDescriptor());
                }
            }
        };
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (active && visible && isMouseOverCheckWindows(mouseX, mouseY)) {
            if (button == 1) {
                QIOResourceSelection.Resolution hovered = QIOResourceSelection.fromIngredient(getIngredient(mouseX, mouseY));
                if (hovered.isUnique()) {
                    remove.accept(hovered.getDescriptor());
                }
            } else if (button == 0) {
                // Only when the carried resource does not resolve uniquely does the click fall
                // back to selecting the hovered marker.
                QIOResourceSelection.Resolution carried = QIOResourceSelection.fromCarried(minecraft.field_71439_g.field_71071_by.func_70445_o(), 0);
                if (carried.isUnique()) {
                    add.accept(carried.getDescriptor());
                } else {
                    QIOResourceSelection.Resolution hovered = QIOResourceSelection.fromIngredient(getIngredient(mouseX, mouseY));
                    if (hovered.isUnique()) {
                        select.accept(hovered.getDescriptor());
                    }
                }
            }
            // Any click inside an active, visible widget is consumed, including other buttons and
            // non-unique resolutions where no callback ran.
            return true;
        }
        return false;
    }
}
