/*
 * Draws a read-only pane for the selected upgrade entry: its name, an amount line from a
 * caller-supplied function, then each description line. The selection supplier is polled on every
 * foreground render. When the entry's wireId changes, a timer restarts, and both the vertical and
 * the per-row horizontal marquee offsets are computed from that elapsed time. Row height depends
 * on whether the pane shows three or four rows. Three-row panes leave a strip below the text, and
 * all text is drawn inside a scissor clip over the padded area.
 */
package mekanism.cloudworks.client.gui.element;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.GuiInnerScreen;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.common.util.LangUtils;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

/**
 * Read-only, marquee-scrolling detail pane for the selected upgrade. Three-row panes reserve a small bottom button
 * strip.
 */
public final class GuiCloudUpgradeDetails extends GuiInnerScreen {

    public static final int WIDTH = 59;
    public static final int HEIGHT = 50;
    public static final int CLOUD_LINES = 3;
    public static final int MACHINE_LINES = 4;

    private static final int PADDING = 2;
    private static final int CLOUD_BUTTON_STRIP = 16;
    private static final float TEXT_SCALE = 0.6F;

    private final int visibleLines;
    private final Supplier<CloudUpgradeEntry> selection;
    private final Function<CloudUpgradeEntry, ITextComponent> amount;
    /**
     * Built once with the localized no-selection text and reused on every frame that has no entry.
     */
    private final IFancyFontRenderer.WrappedTextRenderer noSelection = new IFancyFontRenderer.WrappedTextRenderer(this, LangUtils.localize("gui.upgrades.noSelection"));
    /**
     * wireId of the entry last rendered, paired with selectedAt, the time it was first seen; both
     * restart the marquee when the selection changes.
     */
    private String selectedId;
    private long selectedAt;

    public GuiCloudUpgradeDetails(IGuiWrapper gui, int x, int y, int visibleLines, Supplier<CloudUpgradeEntry> selection,
          Function<CloudUpgradeEntry, ITextComponent> amount) {
        super(gui, x, y, WIDTH, HEIGHT);
        // Only the two supported row counts pass, because rowHeight and the clip bounds are
        // derived from them.
        if (visibleLines != CLOUD_LINES && visibleLines != MACHINE_LINES) {
            throw new IllegalArgumentException("Upgrade details require three or four visible rows");
        }
        this.visibleLines = visibleLines;
        this.selection = selection;
        this.amount = amount;
    }

    /**
     * Subtracts padding on both sides and, for three rows, the button strip, then divides with
     * integer truncation: three rows give (50-4-16)/3 = 10, four rows give (50-4)/4 = 11.
     */
    static int rowHeight(int visibleLines) {
        return (HEIGHT - PADDING * 2 - (visibleLines == CLOUD_LINES ? CLOUD_BUTTON_STRIP : 0)) / visibleLines;
    }

    /**
     * Passes content height and window height in pixels; with five lines of 10-pixel rows in three
     * rows, that is 50 against 30. The result is subtracted from every row's y.
     */
    static float scroll(int lines, int visibleLines, int rowHeight, long elapsedMillis) {
        return IGuiWrapper.marqueeOffset((double) lines * rowHeight, (double) visibleLines * rowHeight, elapsedMillis);
    }

    /**
     * Order is fixed: name, then amount, then descriptions; capacity is the description count plus
     * those two header lines.
     */
    static List<ITextComponent> content(CloudUpgradeEntry entry, ITextComponent amount) {
        List<ITextComponent> lines = new ArrayList<>(entry.description.size() + 2);
        lines.add(new TextComponentString(entry.name));
        lines.add(amount);
        for (String description : entry.description) {
            lines.add(new TextComponentString(description));
        }
        return lines;
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        CloudUpgradeEntry entry = selection.get();
        if (entry == null) {
            // Clearing the id means re-selecting the same entry later restarts its scroll from the
            // start.
            selectedId = null;
            noSelection.renderWithScale(this.relativeX + PADDING, this.relativeY + PADDING, this.screenTextColor(), this.width - PADDING * 2, 0.8F);
            return;
        }
        // Objects.equals also covers the null left by an earlier empty selection.
        if (!Objects.equals(selectedId, entry.wireId)) {
            selectedId = entry.wireId;
            selectedAt = GuiElement.getMillis();
        }
        List<ITextComponent> lines = content(entry, this.amount.apply(entry));
        // Clamped so a clock reading earlier than selectedAt cannot yield a negative elapsed time.
        long elapsed = Math.max(0L, GuiElement.getMillis() - selectedAt);
        int rowHeight = rowHeight(this.visibleLines);
        float offset = scroll(lines.size(), this.visibleLines, rowHeight, elapsed);
        float minX = this.relativeX + PADDING;
        float maxX = this.relativeX + this.width - PADDING;
        float minY = this.relativeY + PADDING;
        // The clip ends after the visible rows: 2+30 = 32 for three rows, leaving the strip below
        // unclipped, or 2+44 = 46 for four.
        float maxY = minY + this.visibleLines * rowHeight;
        CloudworksGuiScissor.clipped(gui(), minX, minY, maxX, maxY, () -> {
            for (int row = 0; row < lines.size(); row++) {
                float y = minY + row * rowHeight - offset;
                // Rows lying wholly above or below the window are skipped rather than drawn and
                // clipped.
                if (y + rowHeight <= minY || y >= maxY) {
                    continue;
                }
                ITextComponent line = lines.get(row);
                float textWidth = this.getFont().func_78256_a(line.func_150254_d()) * TEXT_SCALE;
                // Each row scrolls by its own scaled text width against the pane's inner width,
                // all on the same elapsed clock.
                float horizontal = IGuiWrapper.marqueeOffset(textWidth, maxX - minX, elapsed);
                // This equals y + (rowHeight - fontHeight * TEXT_SCALE) / 2, which centres the
                // scaled font height in the row.
                float textY = (2 * y + rowHeight - this.getFont().field_78288_b * TEXT_SCALE) / 2F;
                IGuiWrapper.drawTextWithScale(this.getFont(), line, minX - horizontal, textY, this.screenTextColor(), false, TEXT_SCALE);
            }
        });
    }
}
