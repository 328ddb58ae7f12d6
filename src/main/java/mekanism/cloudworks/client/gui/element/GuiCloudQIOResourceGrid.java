/*
 * Draws QIO resources in a grid of 18-pixel slots with a scroll bar on the right, taking entries
 * from a supplier. The supplier is read at construction and on every tick, copied, sorted
 * case-insensitively by display name and cached as an unmodifiable list. Drawing, tooltips,
 * ingredient lookup and entryAt all index that cache as scroll row × columns + slot index. Each
 * resource is drawn by a renderer registered for its descriptor's codec if one resolves, otherwise
 * by item rendering for non-empty items, and otherwise as a coloured square with a fluid or gas
 * sprite and a letter marker.
 */
package mekanism.cloudworks.client.gui.element;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import mekanism.api.EnumColor;
import mekanism.api.gas.GasStack;
import mekanism.api.qio.client.QIOResourceRenderer;
import mekanism.api.qio.client.QIOResourceRendererRegistry;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.GuiUtils;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.scroll.GuiScrollBar;
import mekanism.client.jei.interfaces.IJEIIngredientHelper;
import mekanism.client.render.MekanismRenderer;
import mekanism.cloudworks.client.gui.line.CloudworksInfuseRenderer;
import mekanism.common.Mekanism;
import mekanism.common.MekanismLang;
import mekanism.common.content.qio.QIOAmount;
import mekanism.common.content.qio.QIOResourceEntry;
import mekanism.common.content.qio.QIOResourceKind;
import mekanism.common.util.LangUtils;
import mekanism.common.util.MekanismUtils;
import mekanism.common.util.UnitDisplayUtils;
import mekanism.common.util.text.TextUtils;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.FluidStack;

/**
 * A scrollable QIO resource grid fed from a supplied list of entries. Item, fluid and gas
 * resources share the same slots, sorted by display name.
 */
public class GuiCloudQIOResourceGrid extends GuiElement implements IJEIIngredientHelper {

    private static final ResourceLocation SLOTS       = MekanismUtils.getResource(MekanismUtils.ResourceType.GUI_SLOT, "slots.png");
    private static final ResourceLocation SLOTS_DARK = MekanismUtils.getResource(MekanismUtils.ResourceType.GUI_SLOT, "slots_dark.png");

    private final int columns;
    private final int rows;
    private final Supplier<List<Entry>> entriesSupplier;
    private final GuiScrollBar scrollBar;
    private List<Entry> cachedSortedEntries = Collections.emptyList();

    public GuiCloudQIOResourceGrid(IGuiWrapper gui, int x, int y, int columns, int rows, Supplier<List<Entry>> entriesSupplier) {
        // The extra 18 pixels of width hold the scroll bar, which sits at relativeX + columns ×
        // 18.
        super(gui, x, y, columns * 18 + 18, rows * 18);
        // Columns and rows are clamped to at least one, which keeps the divisions and modulo by
        // columns in this class from dividing by zero.
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
        this.entriesSupplier = entriesSupplier;
        CloudworksInfuseRenderer.register();
        this.scrollBar = addChild(new GuiScrollBar(gui, relativeX + this.columns * 18, relativeY, this.rows * 18, this::getTotalRows, () -> this.rows));
        // Fills the cache before the first frame, since drawing reads only the cache.
        refreshSortedEntries();
        this.active = true;
    }

    @Override
    public void tick() {
        super.tick();
        // Re-sorting every tick keeps indices consistent between drawing and hit tests within a
        // tick, at the cost of a copy and sort per tick.
        refreshSortedEntries();
    }

    @Override
    public void drawBackground(int mouseX, int mouseY, float partialTicks) {
        super.drawBackground(mouseX, mouseY, partialTicks);
        List<Entry> entries = getSortedEntries();
        minecraft.field_71446_o.func_110577_a(entries.isEmpty() ? SLOTS_DARK : SLOTS);
        // The slot texture is 288 pixels tall, which is 16 rows of 18, so taller grids are drawn
        // in bands. For example, 20 rows draw 16 rows at yShift 0, then 4 rows at yShift 16.
        for (int yShift = 0; yShift < rows; yShift += 16) {
            int height = Math.min(16, rows - yShift);
            GuiUtils.blit(relativeX, relativeY + yShift * 18, 0, 0, columns * 18, height * 18, 288, 288);
        }
        // The first visible sorted index is the scrolled row count times columns. For example, 9
        // columns scrolled by 2 rows start at index 18.
        int first = scrollBar.getCurrentSelection() * columns;
        int totalSlots = columns * rows;
        for (int renderIndex = 0; renderIndex < totalSlots; renderIndex++) {
            int sortedIndex = first + renderIndex;
            if (sortedIndex >= entries.size()) {
                break;
            }
            // Slot position comes from renderIndex: with 9 columns, renderIndex 10 is column 1,
            // row 1, which is 18 pixels right and 18 pixels down.
            renderEntry(entries.get(sortedIndex).resource, relativeX + renderIndex % columns * 18, relativeY + renderIndex / columns * 18);
        }
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        List<Entry> entries = getSortedEntries();
        int first = scrollBar.getCurrentSelection() * columns;
        int hovered = getSlot(mouseX, mouseY);
        for (int renderIndex = 0; renderIndex < columns * rows; renderIndex++) {
            int sortedIndex = first + renderIndex;
            if (sortedIndex >= entries.size()) {
                break;
            }
            QIOResourceEntry entry = entries.get(sortedIndex).resource;
            int x = relativeX + renderIndex % columns * 18;
            int y = relativeY + renderIndex / columns * 18;
            // hovered is a visible-slot index from getSlot, so it is compared with renderIndex
            // rather than sortedIndex.
            CloudworksSlotRenderer.draw(x, y, isSelected(entry), true, renderIndex == hovered);
        }
    }

    /** Selection marker hook; subclasses override it to mark selected entries. */
    protected boolean isSelected(QIOResourceEntry entry) {
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollAmount) {
        // Scrolling is consumed only when the pointer is over the element and the scroll bar
        // accepts the change; otherwise the event goes to the base handler.
        return isMouseOverCheckWindows(mouseX, mouseY) && scrollBar.adjustScroll(scrollAmount) || super.mouseScrolled(mouseX, mouseY, scrollAmount);
    }

    @Override
    public void renderToolTip(int mouseX, int mouseY) {
        MekanismRenderer.resetGuiRenderState();
        super.renderToolTip(mouseX, mouseY);
        int hovered = getSlot(mouseX, mouseY);
        List<Entry> entries = getSortedEntries();
        // A hovered value of -1 stays -1, so the range check below rejects it.
        int sortedIndex = hovered < 0 ? -1 : scrollBar.getCurrentSelection() * columns + hovered;
        if (sortedIndex >= 0 && sortedIndex < entries.size()) {
            QIOResourceEntry entry = entries.get(sortedIndex).resource;
            ResolvedRenderer rendered = resolveRenderer(entry);
            // A renderer tooltip that is null or empty is replaced by the resource name. In every
            // branch the stored-amount line is added last.
            if (rendered != null) {
                List<String> tooltip = new ArrayList<>();
                List<String> renderTooltip = rendered.renderer.getTooltip(rendered.resource);
                if (renderTooltip != null) {
                    tooltip.addAll(renderTooltip);
                }
                if (tooltip.isEmpty()) {
                    tooltip.add(getResourceName(entry));
                }
                tooltip.add(getStoredTooltip(entry.getExactAmount()));
                displayTooltips(tooltip, mouseX, mouseY);
            } else if (entry.getKind() == QIOResourceKind.ITEM && !entry.getItem().func_190926_b()) {
                gui().renderItemTooltipWithExtra(entry.getItem(), mouseX, mouseY, Collections.singletonList(getStoredTooltip(entry.getExactAmount())));
            } else {
                displayTooltips(Arrays.asList(getResourceName(entry), getStoredTooltip(entry.getExactAmount())), mouseX, mouseY);
            }
            MekanismRenderer.resetGuiRenderState();
        }
    }

    public Object getIngredient(double mouseX, double mouseY) {
        int hovered = getSlot(mouseX, mouseY);
        List<Entry> entries = getSortedEntries();
        int sortedIndex = hovered < 0 ? -1 : scrollBar.getCurrentSelection() * columns + hovered;
        if (sortedIndex < 0 || sortedIndex >= entries.size()) {
            return null;
        }
        QIOResourceEntry entry = entries.get(sortedIndex).resource;
        ResolvedRenderer rendered = resolveRenderer(entry);
        // A registered renderer decides the ingredient; otherwise the item, fluid or gas is
        // returned by kind, and an unknown kind gives null.
        if (rendered != null) {
            return rendered.renderer.getIngredient(rendered.resource);
        }
        QIOResourceKind kind = entry.getKind();
        if (kind == null) {
            return null;
        }
        return switch (kind) {
            case ITEM -> entry.getItem();
            case FLUID -> entry.getFluid();
            case GAS -> entry.getGas();
            default -> null;
        };
    }

    protected List<Entry> getSortedEntries() {
        return cachedSortedEntries;
    }

    private void refreshSortedEntries() {
        List<Entry> entries = entriesSupplier.get();
        // A null or empty supplier result becomes the shared empty list, so later code never sees
        // null.
        if (entries == null || entries.isEmpty()) {
            cachedSortedEntries = Collections.emptyList();
            return;
        }
        // Sorts a copy, so the supplier's own list is never reordered. List.sort is stable, so
        // entries with equal names keep the supplier's order.
        List<Entry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparing((Entry entry) -> getResourceName(entry.resource), String.CASE_INSENSITIVE_ORDER));
        cachedSortedEntries = Collections.unmodifiableList(sorted);
    }

    private int getTotalRows() {
        // Ceiling division: 10 entries over 9 columns give (10 + 8) / 9 = 2 rows.
        return (getSortedEntries().size() + columns - 1) / columns;
    }

    protected Entry entryAt(double mouseX, double mouseY) {
        int hovered = getSlot(mouseX, mouseY);
        List<Entry> entries = getSortedEntries();
        int sortedIndex = hovered < 0 ? -1 : scrollBar.getCurrentSelection() * columns + hovered;
        return sortedIndex < 0 || sortedIndex >= entries.size() ? null : entries.get(sortedIndex);
    }

    public void resetScroll() {
        scrollBar.resetScroll();
    }

    private int getSlot(double mouseX, double mouseY) {
        // The first test uses absolute bounds. The second turns the pointer into column and row
        // relative to the grid origin.
        if (mouseX < getX() || mouseY < getY() || mouseX >= getX() + columns * 18 || mouseY >= getY() + rows * 18) {
            return -1;
        }
        int slotX = (int) ((mouseX - getGuiLeft() - relativeX) / 18D);
        int slotY = (int) ((mouseY - getGuiTop() - relativeY) / 18D);
        if (slotX < 0 || slotY < 0 || slotX >= columns || slotY >= rows) {
            return -1;
        }
        // Only the 16×16 square one pixel inside each slot counts. The border pixels, and points
        // that fail checkWindows, give -1.
        int slotMinX = getX() + slotX * 18 + 1;
        int slotMinY = getY() + slotY * 18 + 1;
        if (mouseX < slotMinX || mouseX >= slotMinX + 16 || mouseY < slotMinY || mouseY >= slotMinY + 16 || !checkWindows(mouseX, mouseY)) {
            return -1;
        }
        // This is an index into the visible grid, not into the sorted list; callers add the scroll
        // offset.
        return slotY * columns + slotX;
    }

    private void renderEntry(QIOResourceEntry entry, int x, int y) {
        // Drawing is offset one pixel inside the slot to match the 16×16 hit area.
        boolean rendered = renderWithRegisteredRenderer(entry, x + 1, y + 1);
        QIOResourceKind kind = entry.getKind();
        if (!rendered && kind == QIOResourceKind.ITEM && !entry.getItem().func_190926_b()) {
            gui().renderItemWithOverlay(entry.getItem(), x + 1, y + 1, 1F, "");
            rendered = true;
        }
        if (!rendered) {
            // Fallback drawing: the square is tinted from the entry's UUID. The marker stays "?"
            // unless a fluid or gas stack exists, in which case its sprite is drawn and the marker
            // becomes F or G.
            int color = resourceColor(entry);
            GuiUtils.fill(x + 3, y + 3, x + 15, y + 15, color);
            String marker = "?";
            if (kind == QIOResourceKind.FLUID) {
                FluidStack fluid = entry.getFluid();
                if (fluid != null) {
                    GuiUtils.drawFluidBarSprite(x, y, 18, 18, 16, fluid, true);
                    marker = "F";
                }
            } else if (kind == QIOResourceKind.GAS) {
                GasStack gas = entry.getGas();
                if (gas != null) {
                    GuiUtils.drawGasBarSprite(x, y, 18, 18, 16, gas, true);
                    marker = "G";
                }
            }
            GlStateManager.func_179094_E();
            // The marker is drawn at 0.75 scale and z 100 so it lands on top of the square and
            // sprite.
            GlStateManager.func_179109_b(x + 5, y + 4, 100F);
            GlStateManager.func_179152_a(0.75F, 0.75F, 0.75F);
            getFont().func_78276_b(marker, 0, 0, 0xFFFFFFFF);
            GlStateManager.func_179121_F();
        }
        // A null count text means nothing is drawn, which happens for a plain amount of exactly
        // one. A zero amount is drawn in a different colour.
        String count = getCountText(entry.getExactAmount());
        if (count != null) {
            renderSlotText(count, x + 1, y + 1, entry.getExactAmount().isZero() ? 0xFFFFFF55 : 0xFFFFFFFF);
        }
    }

    private boolean renderWithRegisteredRenderer(QIOResourceEntry entry, int x, int y) {
        ResolvedRenderer resolved = resolveRenderer(entry);
        if (resolved == null) {
            return false;
        }
        // The matrix pop and colour reset run in finally, so a renderer that throws leaves the
        // stack balanced. Returning false then lets the item or square fallback draw the slot.
        GlStateManager.func_179094_E();
        try {
            resolved.renderer.render(resolved.resource, x, y);
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        } finally {
            GlStateManager.func_179121_F();
            MekanismRenderer.resetColor();
        }
    }

    private ResolvedRenderer resolveRenderer(QIOResourceEntry entry) {
        // Returns null when the descriptor is unresolved, no renderer is registered for its codec,
        // or the resolved value is null or not of the renderer's value class. That class check is
        // what makes the raw cast to QIOResourceRenderer<Object> hold.
        if (!entry.getDescriptor().isResolved()) {
            return null;
        }
        QIOResourceRenderer<?> renderer = QIOResourceRendererRegistry.INSTANCE.get(entry.getDescriptor().getCodecId());
        if (renderer == null) {
            return null;
        }
        Object resource = entry.getDescriptor().resolve();
        return resource == null || !renderer.getValueClass().isInstance(resource) ? null : new ResolvedRenderer((QIOResourceRenderer) renderer, resource);
    }

    protected String getResourceName(QIOResourceEntry entry) {
        ResolvedRenderer rendered = resolveRenderer(entry);
        if (rendered != null) {
            try {
                // A null or empty renderer name, or one that throws, falls through to the
                // kind-based name. Failures are logged only at debug level.
                String name = rendered.renderer.getDisplayName(rendered.resource);
                if (name != null && !name.isEmpty()) {
                    return name;
                }
            } catch (RuntimeException | LinkageError failure) {
                if (Mekanism.logger != null) {
                    Mekanism.logger.debug("Could not resolve Cloudworks QIO resource display name {}", entry.getDescriptor().getCodecId(), failure);
                }
            }
        }
        QIOResourceKind kind = entry.getKind();
        if (kind == null) {
            return entry.getDescriptor().getCodecId().toString();
        }
        switch (kind) {
            // Arrow cases do not fall through, so an empty item stack leaves the switch and ends
            // at the codec id string below.
            case ITEM -> {
                ItemStack item = entry.getItem();
                if (!item.func_190926_b()) {
                    return item.func_82833_r();
                }
            }
            case FLUID -> {
                FluidStack fluid = entry.getFluid();
                if (fluid != null && fluid.getFluid() != null) {
                    return fluid.getLocalizedName();
                }
                return LangUtils.localize("gui.qio.resource.unknown_fluid");
            }
            case GAS -> {
                GasStack gas = entry.getGas();
                if (gas != null && gas.getGas() != null) {
                    return gas.getGas().getLocalizedName();
                }
                return LangUtils.localize("gui.qio.resource.unknown_gas");
            }
            default -> {
            }
        }
        return entry.getDescriptor().getCodecId().toString();
    }

    protected String getStoredTooltip(QIOAmount amount) {
        // The stored line shows the full amount via its BigInteger form, unlike the shortened slot
        // text.
        return MekanismLang.QIO_STORED_COUNT.translateColored(EnumColor.GREY, EnumColor.INDIGO, TextUtils.format(amount.toBigInteger())).func_150254_d();
    }

    private String getCountText(QIOAmount count) {
        // Zero gives "0". A plain amount of 1 gives null, so no text is shown. Plain amounts under
        // 10,000 print as digits, and larger ones use UnitDisplayUtils. Expanded amounts become a
        // mantissa with up to two decimals: "1234567" becomes "1.23e6" and "5" becomes "5e0".
        if (count.isZero()) {
            return "0";
        }
        if (!count.isExpanded() && count.longValueClamped() == 1L) {
            return null;
        }
        if (!count.isExpanded()) {
            long value = count.longValueClamped();
            return value < 10_000L ? Long.toString(value) : UnitDisplayUtils.getDisplay(value, 1);
        }
        String digits = count.toString();
        String decimals = digits.substring(1, Math.min(3, digits.length()));
        return digits.charAt(0) + (decimals.isEmpty() ? "" : "." + decimals) + "e" + (digits.length() - 1);
    }

    private int resourceColor(QIOResourceEntry entry) {
        int hash = entry.getUUID().hashCode();
        // Each channel is 80 plus seven hash bits, so it stays within 80 to 207. Alpha is always
        // opaque, and equal UUIDs give equal colours.
        return 0xFF000000 | (80 + (hash & 0x7F)) << 16 | (80 + (hash >>> 8 & 0x7F)) << 8 | 80 + (hash >>> 16 & 0x7F);
    }

    private void renderSlotText(String text, int x, int y, int color) {
        GlStateManager.func_179094_E();
        MekanismRenderer.resetColor();
        float scale = 0.6F;
        int width = getFont().func_78256_a(text);
        if (width > 0) {
            // Text is drawn at 0.6 scale, shrunk further when it would exceed 16 pixels. For width
            // 40, 16 / 24 ≈ 0.667, so the scale becomes 0.4. For width 20, the factor clamps to 1
            // and 0.6 stays.
            scale = Math.min(1F, 16F / (width * scale)) * scale;
        }
        // The text is right-aligned at the slot's right edge and nudged down as scale shrinks, for
        // example 1.6 pixels at 0.6. It is drawn at z 200 so it sits above item rendering.
        float yAdd = 4 - scale * 4;
        GlStateManager.func_179109_b(x + 16 - width * scale, y + 9 + yAdd, 200);
        GlStateManager.func_179152_a(scale, scale, scale);
        getFont().func_78276_b(text, 0, 0, color);
        GlStateManager.func_179121_F();
    }

    /**
     * Wraps one QIO resource entry for the grid; the supplier provides these, and subclasses read
     * them back through entryAt.
     */
    public static final class Entry {

        private final QIOResourceEntry resource;

        public QIOResourceDescriptor descriptor() {
            return resource.getDescriptor();
        }

        public QIOResourceEntry resourceEntry() {
            return resource;
        }

        public Entry(QIOResourceDescriptor descriptor, long storedCount) {
            // UUID.nameUUIDFromBytes gives the same id for the same serialized descriptor, so an
            // entry keeps its fallback colour across rebuilds.
            UUID id = UUID.nameUUIDFromBytes(descriptor.write().toString().getBytes(StandardCharsets.UTF_8));
            this.resource = QIOResourceEntry.of(id, descriptor, QIOAmount.of(storedCount));
        }

        public Entry(QIOResourceEntry resource) {
            this.resource = resource;
        }
    }

    /**
     * Pairs a renderer with a resolved value already checked against the renderer's value class.
     */
    private static final class ResolvedRenderer {

        private final QIOResourceRenderer<Object> renderer;
        private final Object resource;

        private ResolvedRenderer(QIOResourceRenderer<Object> renderer, Object resource) {
            this.renderer = renderer;
            this.resource = resource;
        }
    }
}
