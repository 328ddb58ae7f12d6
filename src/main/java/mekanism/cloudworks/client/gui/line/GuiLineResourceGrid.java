/*
 * Shows a scrolling grid of QIO resource entries supplied by the owner and turns clicks into
 * callbacks. A left click on an entry selects it, and a right click removes it when a remove
 * callback exists. A click while holding a carried stack, or a recipe-viewer ghost drop, adds the
 * resolved resource when an add callback exists. The entry list and the highlighted resource are
 * read through suppliers on each call, so the owner keeps the state and the grid only reflects it.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.qio.QIOResourceSelection;
import mekanism.client.recipe_viewer.interfaces.IRecipeViewerGhostTarget;
import mekanism.cloudworks.client.gui.element.GuiCloudQIOResourceGrid;
import mekanism.common.content.qio.QIOAmount;
import mekanism.common.content.qio.QIOResourceEntry;
import mekanism.common.util.text.TextUtils;

public final class GuiLineResourceGrid extends GuiCloudQIOResourceGrid implements IRecipeViewerGhostTarget {

    /**
     * Read again on every sort and draw request, so the owner can change the list without telling
     * the grid.
     */
    private final Supplier<List<Entry>> entries;
    private final Supplier<QIOResourceDescriptor> selected;
    private final Consumer<QIOResourceDescriptor> select;
    private final Consumer<QIOResourceDescriptor> remove;
    private final Consumer<QIOResourceDescriptor> add;

    public GuiLineResourceGrid(IGuiWrapper gui, int x, int y, int columns, int rows,
                               Supplier<List<Entry>> entries, Consumer<QIOResourceDescriptor> select,
                               Consumer<QIOResourceDescriptor> remove, Consumer<QIOResourceDescriptor> add) {
        // With no selection supplier, selected.get() is null and equals(null) is false, so no
        // entry is ever highlighted.
        this(gui, x, y, columns, rows, entries, () -> null, select, remove, add);
    }

    public GuiLineResourceGrid(IGuiWrapper gui, int x, int y, int columns, int rows,
                               Supplier<List<Entry>> entries, Supplier<QIOResourceDescriptor> selected,
                               Consumer<QIOResourceDescriptor> select, Consumer<QIOResourceDescriptor> remove,
                               Consumer<QIOResourceDescriptor> add) {
        super(gui, x, y, columns, rows, entries);
        this.entries = entries;
        this.selected = selected;
        this.select = select;
        this.remove = remove;
        this.add = add;
        // Called on each construction, not once per session.
        CloudworksInfuseRenderer.register();
    }

    protected boolean isValidClickButton(int button) {
        // && binds tighter than ||, so button 0 is always accepted and button 1 only when remove
        // is non-null; other buttons are rejected.
        return button == 0 || button == 1 && remove != null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (active && visible && isMouseOverCheckWindows(mouseX, mouseY)) {
            // A carried stack takes precedence over the entry under the cursor. It is resolved
            // with the pressed button, and only a unique resolution is added and consumes the
            // click; an ambiguous one falls through to the normal grid click.
            if (add != null && !minecraft.field_71439_g.field_71071_by.func_70445_o().func_190926_b()) {
                QIOResourceSelection.Resolution resource = QIOResourceSelection.fromCarried(minecraft.field_71439_g.field_71071_by.func_70445_o(), button);
                if (resource.isUnique()) {
                    add.accept(resource.getDescriptor());
                    return true;
                }
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }
        return false;
    }

    @Override
    protected List<Entry> getSortedEntries() {
        return entries.get();
    }

    @Override
    protected boolean isSelected(QIOResourceEntry entry) {
        return entry.getDescriptor().equals(selected.get());
    }

    /**
     * Looks up the entry under the cursor; clicks on empty cells, and right clicks when remove is
     * null, do nothing.
     */
    public void onClick(double mouseX, double mouseY, int button) {
        Entry entry = entryAt(mouseX, mouseY);
        if (entry != null) {
            if (button == 0) {
                select.accept(entry.descriptor());
            } else if (button == 1 && remove != null) {
                remove.accept(entry.descriptor());
            }
        }
    }

    @Override
    protected String getResourceName(QIOResourceEntry entry) {
        return CloudworksResourceCatalog.name(entry.getDescriptor());
    }

    @Override
    protected String getStoredTooltip(QIOAmount amount) {
        // Joins the translated amount label with the amount formatted from its BigInteger form, so
        // counts beyond long range still display.
        return GuiLineWindow.tr("resource_amount") + ": " + TextUtils.format(amount.toBigInteger());
    }

    public IGhostIngredientConsumer getGhostHandler() {
        // Returning null tells the recipe viewer this grid takes no drops, which happens when
        // adding is disabled or the grid is hidden or inactive.
        if (add == null || !visible || !active) {
            return null;
        }
        return new IGhostIngredientConsumer() {
            public Object supportedTarget(Object ingredient) {
                // Only ingredients that resolve to exactly one descriptor are offered as drop
                // targets, and the ingredient itself is returned as the target.
                return QIOResourceSelection.fromIngredient(ingredient).isUnique() ? ingredient : null;
            }

            public void accept(Object ingredient) {
                QIOResourceSelection.Resolution result = QIOResourceSelection.fromIngredient(ingredient);
                // Visibility and activity are checked again at drop time because they may have
                // changed after the handler was created.
                if (active && visible && result.isUnique()) {
                    add.accept(result.getDescriptor());
                }
            }
        };
    }
}
