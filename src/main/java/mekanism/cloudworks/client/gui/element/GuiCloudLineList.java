/*
 * Draws a scrollable list of cloud lines and turns clicks into select and open events. The entry
 * list and the selected id come from suppliers and are read again each frame, so the list keeps no
 * copy of its own. Each visible row has one marker slot row, made in the constructor. That slot
 * row works out its entry as the scroll position plus its row index. Selection goes out through
 * selectHandler. setSelected sends a second click on the same entry within 350 ms to openHandler.
 * renderElements draws the row highlights and sets which slot rows show, and renderForeground
 * draws the text.
 */
package mekanism.cloudworks.client.gui.element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import mekanism.api.processing.MachineResourceStack;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.GuiUtils;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInnerScreen;
import mekanism.client.gui.element.scroll.GuiScrollList;
import mekanism.client.gui.element.slot.GuiDynamicResourceSlot;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.common.util.LangUtils;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextComponentString;

/**
 * Scrollable list of cloud lines. Each visible row shows read-only marker resource slots, the line name, its state and an
 * energy summary; a double click opens the entry.
 */
public final class GuiCloudLineList extends GuiScrollList {

    private final Supplier<List<Entry>>     entries;
    private final Supplier<UUID>            selectedId;
    private final Consumer<Entry>           selectHandler;
    private final Consumer<Entry>           openHandler;
    /**
     * The last clicked id and its time are set and reset together; a null id never equals an entry
     * id, so the time is then not checked.
     */
    private       UUID                      lastClickedId;
    private       long                      lastClickTime = Long.MIN_VALUE;
    private final List<GuiDynamicResourceSlot> markerRows = new ArrayList<>();

    public GuiCloudLineList(final IGuiWrapper gui, final int x, final int y, final int width, final int height,
                            final Supplier<List<Entry>> entries,
                            final Supplier<UUID> selectedId,
                            final Consumer<Entry> selectHandler,
                            final Consumer<Entry> openHandler) {
        super(gui, x, y, width, height, 26, GuiInnerScreen.SCREEN, GuiInnerScreen.SCREEN_SIZE);
        this.entries = entries;
        this.selectedId = selectedId;
        this.selectHandler = selectHandler;
        this.openHandler = openHandler;

        // Each row is 26 px high, with 2 px of border left out; a height of 80 gives 78 / 26 = 3
        // rows.
        int maxRows = (height - 2) / 26;
        for (int row = 0; row < maxRows; row++) {
            final int visibleRow = row;
            GuiDynamicResourceSlot markers = addChild(new GuiDynamicResourceSlot(gui, relativeX + 3, relativeY + 5 + row * 26, 3, 1, () -> resources(visibleRow)));
            markerRows.add(markers);
            markers.click((button, mouseX, mouseY) -> {
                // Slot clicks go through setSelected, so clicking a marker also counts toward a
                // double click.
                setSelected(getCurrentSelection() + visibleRow);
                return true;
            });
        }
    }

    private List<MachineResourceStack> resources(final int visibleRow) {
        List<Entry> list = entries.get();
        // Rows past the end of the list get an empty list, so their slots show nothing.
        int entryIndex = getCurrentSelection() + visibleRow;
        List<MachineResourceStack> out = new ArrayList<>();
        if (entryIndex < 0 || entryIndex >= list.size()) {
            return out;
        }
        Entry entry = list.get(entryIndex);
        for (QIOResourceDescriptor marker : entry.markers) {
            out.add(MachineResourceStack.resource("", marker, 1L));
        }
        // The icon is shown as one item only when the entry has no markers and func_190926_b on
        // the icon returns false.
        if (out.isEmpty() && !entry.icon.func_190926_b()) {
            out.add(MachineResourceStack.item("", entry.icon, 1L));
        }
        return out;
    }

    @Override
    protected int getMaxElements() {
        return entries.get().size();
    }

    @Override
    public boolean hasSelection() {
        return selectedId.get() != null;
    }

    @Override
    protected void setSelected(final int selection) {
        List<Entry> list = entries.get();
        // An index outside the list is ignored, and the click state stays as it was.
        if (selection >= 0 && selection < list.size()) {
            Entry entry = list.get(selection);
            selectHandler.accept(entry);
            long now = System.currentTimeMillis();
            // For example, a click at 1000 ms and another on the same entry at 1200 ms opens it,
            // since 200 < 350. The state is then reset, so a third click at 1300 ms starts a new
            // pair and does not open again.
            if (entry.id.equals(lastClickedId) && now - lastClickTime < 350L) {
                openHandler.accept(entry);
                lastClickedId = null;
                lastClickTime = Long.MIN_VALUE;
            } else {
                lastClickedId = entry.id;
                lastClickTime = now;
            }
        }
    }

    @Override
    public void clearSelection() {
        // Clearing sends null to the select handler, and the owner decides what no selection
        // means.
        selectHandler.accept(null);
        lastClickedId = null;
        lastClickTime = Long.MIN_VALUE;
    }

    @Override
    protected void renderElements(final int mouseX, final int mouseY, final float partialTicks) {
        List<Entry> list = entries.get();
        int first = getCurrentSelection();
        // Only rows that have an entry are drawn; for 10 entries, a scroll position of 8 and 3
        // focused rows, min(3, 2) gives 2.
        int rows = Math.min(getFocusedElements(), Math.max(0, list.size() - first));
        for (int i = 0; i < markerRows.size(); i++) {
            // Slot rows past the last entry are hidden, so empty rows show no slots and cannot be
            // clicked.
            markerRows.get(i).visible = i < rows;
        }
        for (int i = 0; i < rows; i++) {
            Entry entry = list.get(first + i);
            int y = relativeY + 1 + (i * elementHeight);
            // The hover area stops 1 px short of the scroll bar, which begins at barXShift.
            boolean hovered = mouseX >= getX() + 1 && mouseX < getX() + barXShift - 1
                  && mouseY >= getY() + 1 + (i * elementHeight)
                  && mouseY < getY() + 1 + ((i + 1) * elementHeight);
            // The selected row's fill wins over the hover fill.
            if (entry.id.equals(selectedId.get())) {
                GuiUtils.fill(relativeX + 1, y, relativeX + barXShift - 1, y + elementHeight, 0x80608AA0);
            } else if (hovered) {
                GuiUtils.fill(relativeX + 1, y, relativeX + barXShift - 1, y + elementHeight, 0x405F737D);
            }
        }
    }

    @Override
    public void renderForeground(final int mouseX, final int mouseY) {
        super.renderForeground(mouseX, mouseY);
        List<Entry> list = entries.get();
        if (list.isEmpty()) {
            // The empty message is centred by height but kept at least 4 px from the top.
            drawScrollingString(new TextComponentString(LangUtils.localize("cloudworks.cloud.empty")), 4, Math.max(4, (height - getFont().field_78288_b) / 2),
                  IFancyFontRenderer.TextAlignment.LEFT, 0xFF5A6266, barXShift - 8, 3, false);
            return;
        }
        int first = getCurrentSelection();
        int rows = Math.min(getFocusedElements(), Math.max(0, list.size() - first));
        for (int i = 0; i < rows; i++) {
            Entry entry = list.get(first + i);
            int y = relativeY + 3 + (i * elementHeight);
            // The text starts after the marker slots, and the last 70 px of the text width are
            // kept for the state label. For barXShift 200, textW is 134 and the name gets 64 px,
            // so the state starts at x 130.
            int textX = relativeX + 61;
            int textW = Math.max(8, barXShift - 66);
            String name = getFont().func_78269_a(entry.name, Math.max(8, textW - 70));
            drawScrollingString(new TextComponentString(name), textX - relativeX, y - relativeY,
                  IFancyFontRenderer.TextAlignment.LEFT, 0xFF40484C, textW - 70, 3, false);
            String state = LangUtils.localize(entry.enabled ? "cloudworks.cloud.state_on" : "cloudworks.cloud.state_off");
            drawScrollingString(new TextComponentString(state), barXShift - 70, y - relativeY,
                  IFancyFontRenderer.TextAlignment.LEFT, entry.enabled ? 0xFF347A52 : 0xFF667177, 66, 3, false);
            // Locale.ROOT keeps the number format the same whatever the client's locale is, and
            // %.0f rounds energy to whole joules.
            String stats = entry.nodes + " " + LangUtils.localize("cloudworks.cloud.nodes") + "  "
                  + String.format(Locale.ROOT, "%.0f/%.0f J", entry.energy, entry.maxEnergy);
            if (entry.runWhileOwnerOffline) {
                stats += "  " + LangUtils.localize("cloudworks.cloud.offline_enabled");
            }
            drawScrollingString(new TextComponentString(stats), textX - relativeX, y - relativeY + 11,
                  IFancyFontRenderer.TextAlignment.LEFT, 0xFF596368, textW, 3, false);
            // Draws a one-pixel line at the bottom of the row, then draws over it in the second
            // colour when the line is enabled.
            GuiUtils.fill(relativeX + 2, y + elementHeight - 2, relativeX + barXShift - 2, y + elementHeight - 1, 0xFFB5BEC2);
            if (entry.enabled) {
                GuiUtils.fill(relativeX + 2, y + elementHeight - 2, relativeX + barXShift - 2, y + elementHeight - 1, 0xFF4C9A6C);
            }
        }
    }

    public static final class Entry {

        public final UUID id;
        public final String name;
        public final boolean enabled;
        public final boolean runWhileOwnerOffline;
        public final int nodes;
        public final double energy;
        public final double maxEnergy;
        public final ItemStack icon;
        public final List<QIOResourceDescriptor> markers;

        /**
         * Makes an entry with no markers and with runWhileOwnerOffline set to false.
         */
        public Entry(final UUID id, final String name, final boolean enabled, final int nodes, final double energy, final double maxEnergy, final ItemStack icon) {
            this(id, name, enabled, nodes, energy, maxEnergy, icon, Collections.emptyList());
        }

        public Entry(final UUID id, final String name, final boolean enabled, final int nodes, final double energy, final double maxEnergy, final ItemStack icon, final List<QIOResourceDescriptor> markers) {
            this(id, name, enabled, nodes, energy, maxEnergy, icon, markers, false);
        }

        public Entry(final UUID id, final String name, final boolean enabled, final int nodes, final double energy, final double maxEnergy, final ItemStack icon, final List<QIOResourceDescriptor> markers, final boolean runWhileOwnerOffline) {
            this.id = id;
            this.name = name;
            this.enabled = enabled;
            this.runWhileOwnerOffline = runWhileOwnerOffline;
            this.nodes = nodes;
            this.energy = energy;
            this.maxEnergy = maxEnergy;
            this.icon = icon;
            // The markers are copied into a new list, so later changes to the caller's list do not
            // change this entry.
            this.markers = new ArrayList<>(markers);
        }
    }
}
