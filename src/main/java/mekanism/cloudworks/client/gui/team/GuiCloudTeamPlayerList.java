/*
 * Scrollable list of team player rows, each with a face, a colored title, a detail line and a
 * colored left stripe. The row list, the current selection and the click handler all come from the
 * caller through suppliers and a callback. The list therefore keeps no state of its own and
 * redraws whatever the supplier returns each frame. Selection is reported out through the callback
 * and read back by id, and that id is how the selected row gets its highlight.
 */
package mekanism.cloudworks.client.gui.team;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import mekanism.client.gui.GuiUtils;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInnerScreen;
import mekanism.client.gui.element.scroll.GuiScrollList;
import mekanism.client.render.IFancyFontRenderer;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

public final class GuiCloudTeamPlayerList extends GuiScrollList {
    public static final int ROW_HEIGHT = 28;
    public static final int AUTO_COLOR = 0xFF72CE8C;
    public static final int APPROVAL_COLOR = 0xFFB8BEC2;
    public static final int REQUESTED_COLOR = 0xFF66D5DF;
    private final Supplier<List<Entry>> entries;
    private final Supplier<UUID> selection;
    private final Consumer<Entry> clicked;
    private final ITextComponent emptyText;

    public GuiCloudTeamPlayerList(IGuiWrapper gui, int x, int y, int width, int height,
                                  Supplier<List<Entry>> entries, Supplier<UUID> selection,
                                  Consumer<Entry> clicked, ITextComponent emptyText) {
        super(gui, x, y, width, height, ROW_HEIGHT, GuiInnerScreen.SCREEN, GuiInnerScreen.SCREEN_SIZE);
        this.entries = entries;
        this.selection = selection;
        this.clicked = clicked;
        this.emptyText = emptyText;
    }

    @Override
    protected int getMaxElements() {
        // Queried each time, so the scroll range follows the supplier as rows appear or vanish.
        return entries.get().size();
    }

    public boolean hasSelection() {
        return selection.get() != null;
    }

    public void clearSelection() {
        // Reports null to the owner's callback; the selection itself is held by the caller.
        clicked.accept(null);
    }

    @Override
    protected void setSelected(int index) {
        List<Entry> rows = entries.get();
        // Out-of-range indexes and disabled rows are ignored, so a disabled entry can never become
        // selected.
        if (index >= 0 && index < rows.size() && rows.get(index).enabled) {
            clicked.accept(rows.get(index));
        }
    }

    @Override
    protected void renderElements(int mouseX, int mouseY, float partialTicks) {
        List<Entry> rows = entries.get();
        int first = getCurrentSelection();
        // Draws only rows that exist below the scroll position; with 5 rows, first row 3 and 3
        // visible slots, count is min(3, 2) = 2.
        int count = Math.min(getFocusedElements(), Math.max(0, rows.size() - first));
        for (int row = 0; row < count; row++) {
            Entry entry = rows.get(first + row);
            int y = relativeY + 1 + row * elementHeight;
            boolean hovered = entry.enabled && mouseX >= getX() + 1 && mouseX < getX() + barXShift - 1
                  && mouseY >= getY() + 1 + row * elementHeight && mouseY < getY() + 1 + (row + 1) * elementHeight;
            // Selected takes priority over hovered, which takes priority over the row's own tint.
            // The tint keeps the entry's RGB with a fixed low alpha, so color 0xFF72CE8C gives
            // 0x1872CE8C. The comparison is called on entry.id, so each entry needs a non-null id.
            int background = entry.id.equals(selection.get()) ? -2141547090
                  : hovered ? 1080002455
                  : (0x18000000 | entry.color & 0xFFFFFF);
            GuiUtils.fill(relativeX + 1, y, relativeX + barXShift - 1, y + elementHeight, background);
            // A 2-pixel stripe in the full entry color marks the row's left edge, one pixel
            // shorter than the row.
            GuiUtils.fill(relativeX + 1, y, relativeX + 3, y + elementHeight - 1, entry.color);
        }
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        List<Entry> rows = entries.get();
        if (rows.isEmpty()) {
            // With no rows, a hint is centered vertically but kept at least 6 pixels down; height
            // 60 gives (60 - 9) / 2 = 25.
            drawScaledScrollingString(emptyText, 6.0F, Math.max(6, (height - 9) / 2), IFancyFontRenderer.TextAlignment.LEFT,
                  APPROVAL_COLOR, barXShift - 12, 0.0F, false, 0.8F, 0L);
            return;
        }
        int first = getCurrentSelection();
        int count = Math.min(getFocusedElements(), Math.max(0, rows.size() - first));
        for (int row = 0; row < count; row++) {
            Entry entry = rows.get(first + row);
            int y = 1 + row * elementHeight;
            CloudworksTeamGui.avatar(entry.avatar, relativeX + 6, relativeY + y + 5, 18);
            drawScaledScrollingString(new TextComponentString(entry.title), 30.0F, y + 4, IFancyFontRenderer.TextAlignment.LEFT,
                  entry.color, barXShift - 34, 0.0F, false, 0.85F, 0L);
            drawScaledScrollingString(new TextComponentString(entry.detail), 30.0F, y + 16, IFancyFontRenderer.TextAlignment.LEFT,
                  0xFFABB4BC, barXShift - 34, 0.0F, false, 0.7F, 0L);
        }
    }

    public static final class Entry {
        public final UUID id;
        public final UUID avatar;
        public final String title;
        public final String detail;
        public final int color;
        public final boolean enabled;

        public Entry(UUID id, UUID avatar, String title, String detail, int color, boolean enabled) {
            this.id = id;
            this.avatar = avatar;
            this.title = title;
            this.detail = detail;
            this.color = color;
            this.enabled = enabled;
        }
    }
}
