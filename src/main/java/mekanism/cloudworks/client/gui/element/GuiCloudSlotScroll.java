/*
 * Draws a scrollable grid of item slots, xSlots wide and ySlots tall, with a scroll bar in an
 * extra 18-pixel column on the right. Every path reads the slots through getSlotList. That method
 * either calls the supplier each time or, after cacheByVersion, calls it again only when the
 * version number changes. The scroll bar's selection counts whole rows, so the slot under grid
 * cell (column, row) is (row + scroll) * xSlots + column. The background pass draws textures,
 * stacks and counts, and the foreground pass draws per-slot state. Tooltips and clicks map the
 * mouse to an absolute slot index through slotAt. Clicks reach the handler only for the left
 * button on an enabled slot.
 */
package mekanism.cloudworks.client.gui.element;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import mekanism.client.gui.GuiUtils;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.scroll.GuiScrollBar;
import mekanism.client.render.MekanismRenderer;
import mekanism.common.inventory.ISlotClickHandler.IScrollableSlot;
import mekanism.common.lib.inventory.HashedItem;
import mekanism.common.util.MekanismUtils;
import mekanism.common.util.MekanismUtils.ResourceType;
import mekanism.common.util.UnitDisplayUtils;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public class GuiCloudSlotScroll extends GuiElement {

    private static final ResourceLocation SLOTS = MekanismUtils.getResource(ResourceType.GUI_SLOT, "slots.png");
    private static final ResourceLocation SLOTS_DARK = MekanismUtils.getResource(ResourceType.GUI_SLOT, "slots_dark.png");
    private final int xSlots;
    private final int ySlots;
    private final Supplier<List<IScrollableSlot>> slotList;
    private final IntConsumer clickHandler;
    private final IntSupplier selectedIndex;
    private final Function<Integer, List<String>> tooltipLines;
    private final GuiScrollBar scrollBar;
    /**
     * Defaults to treating every slot index as enabled. The predicate gets absolute list indexes
     * and gates both click handling and the enabled flag passed to the slot renderer.
     */
    private IntPredicate enabledSlot = index -> true;
    private LongSupplier slotVersion;
    /**
     * Long.MIN_VALUE marks "nothing cached yet". A version supplier that reports Long.MIN_VALUE
     * matches this reset state and gets the empty list without the slot supplier being called.
     */
    private long cachedSlotVersion = Long.MIN_VALUE;
    private List<IScrollableSlot> cachedSlots = Collections.emptyList();

    /**
     * Turns on version-based caching and discards any cached list. The element returns itself so
     * the call can be chained after construction.
     */
    public GuiCloudSlotScroll cacheByVersion(LongSupplier version) {
        slotVersion = version;
        cachedSlotVersion = Long.MIN_VALUE;
        cachedSlots = Collections.emptyList();
        return this;
    }

    public GuiCloudSlotScroll enabledSlots(IntPredicate predicate) {
        enabledSlot = predicate;
        return this;
    }

    public void resetScroll() {
        scrollBar.resetScroll();
    }

    public GuiCloudSlotScroll(IGuiWrapper gui, int x, int y, int xSlots, int ySlots,
          Supplier<List<IScrollableSlot>> slotList, IntConsumer clickHandler, IntSupplier selectedIndex,
          Function<Integer, List<String>> tooltipLines) {
        // Width is the slot columns plus one 18-pixel column for the scroll bar. Height is exactly
        // the visible slot rows.
        super(gui, x, y, xSlots * 18 + 18, ySlots * 18);
        this.xSlots = xSlots;
        this.ySlots = ySlots;
        this.slotList = slotList;
        this.clickHandler = clickHandler;
        this.selectedIndex = selectedIndex;
        this.tooltipLines = tooltipLines;
        // The scroll bar's total is the number of slot rows, rounded up: 19 slots in 9 columns
        // give ceil(19/9) = 3 rows, with ySlots rows visible at once.
        scrollBar = addChild(new GuiScrollBar(gui, relativeX + xSlots * 18, y, ySlots * 18,
              () -> (int) Math.ceil((double) getSlotList().size() / xSlots), () -> ySlots));
    }

    @Override
    public void drawBackground(int mouseX, int mouseY, float partialTicks) {
        super.drawBackground(mouseX, mouseY, partialTicks);
        List<IScrollableSlot> list = getSlotList();
        // The dark slot texture marks an empty list, and the normal one is used otherwise.
        minecraft.field_71446_o.func_110577_a(list.isEmpty() ? SLOTS_DARK : SLOTS);
        GuiUtils.blit(relativeX, relativeY, 0, 0, xSlots * 18, ySlots * 18, 18 * 16, 18 * 16);
        // The scroll selection counts rows, so multiplying by xSlots gives the list index of the
        // top-left visible cell.
        int slotStart = scrollBar.getCurrentSelection() * xSlots;
        for (int i = 0; i < xSlots * ySlots; i++) {
            int slot = slotStart + i;
            if (slot >= list.size()) {
                break;
            }
            // Turns the visible-cell counter into grid coordinates. With 9 columns, i = 10 falls
            // in column 1, row 1, at offset (18, 18).
            int slotX = relativeX + i % xSlots * 18;
            int slotY = relativeY + i / xSlots * 18;
            ItemStack stack = list.get(slot).getInternalStack();
            // Slots with an empty stack stay blank, with no count label.
            if (!stack.func_190926_b()) {
                gui().renderItemWithOverlay(stack, slotX + 1, slotY + 1, 1, "");
                renderSlotCount(list.get(slot).count(), slotX + 1, slotY + 1);
            }
        }
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        int hoveredSlot = slotAt(mouseX, mouseY);
        int selected = selectedIndex.getAsInt();
        int firstSlot = scrollBar.getCurrentSelection() * xSlots;
        List<IScrollableSlot> list = getSlotList();
        for (int visible = 0; visible < xSlots * ySlots; visible++) {
            int slotIndex = firstSlot + visible;
            if (slotIndex >= list.size()) {
                break;
            }
            int slotX = relativeX + visible % xSlots * 18;
            int slotY = relativeY + visible / xSlots * 18;
            boolean enabled = enabledSlot.test(slotIndex);
            // Each visible slot gets its selected, enabled and hovered flags. All three
            // comparisons use absolute list indexes, so they stay correct after scrolling.
            CloudworksSlotRenderer.draw(slotX, slotY, slotIndex == selected, enabled, slotIndex == hoveredSlot);
        }
    }

    @Override
    public void renderToolTip(int mouseX, int mouseY) {
        super.renderToolTip(mouseX, mouseY);
        int slot = slotAt(mouseX, mouseY);
        List<IScrollableSlot> list = getSlotList();
        if (slot < 0 || slot >= list.size()) {
            return;
        }
        ItemStack stack = list.get(slot).getInternalStack();
        // Extra lines are looked up by absolute slot index. A null or empty result shows only the
        // stack's normal tooltip.
        List<String> extra = tooltipLines.apply(slot);
        if (extra == null || extra.isEmpty()) {
            gui().renderItemTooltip(stack, mouseX, mouseY);
        } else {
            gui().renderItemTooltipWithExtra(stack, mouseX, mouseY, extra);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Scrolls only while the mouse is over the element and the bar accepts the change.
        // Otherwise the event goes on to the parent handling.
        return isMouseOverCheckWindows(mouseX, mouseY) && scrollBar.adjustScroll(delta) || super.mouseScrolled(mouseX, mouseY, delta);
    }

    public void onClick(double mouseX, double mouseY, int button) {
        int slot = slotAt(mouseX, mouseY);
        if (slot >= 0 && button == 0 && enabledSlot.test(slot)) {
            clickHandler.accept(slot);
        }
    }

    /**
     * A null list from the supplier is treated as empty on both paths. With caching on, an
     * unchanged version returns the same cached list object.
     */
    private List<IScrollableSlot> getSlotList() {
        if (slotVersion != null) {
            long version = slotVersion.getAsLong();
            if (version == cachedSlotVersion) {
                return cachedSlots;
            }
            List<IScrollableSlot> list = slotList.get();
            cachedSlots = list == null ? Collections.emptyList() : list;
            cachedSlotVersion = version;
            return cachedSlots;
        }
        List<IScrollableSlot> list = slotList.get();
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * Divides the mouse offset into 18-pixel cells, then accepts only the 16x16 area one pixel
     * inside each cell. Over a window that checkWindows rejects, or past the end of the list, the
     * result is -1.
     */
    private int slotAt(double mouseX, double mouseY) {
        int slotX = (int) ((mouseX - getX()) / 18D);
        int slotY = (int) ((mouseY - getY()) / 18D);
        int slotStartX = getX() + slotX * 18 + 1;
        int slotStartY = getY() + slotY * 18 + 1;
        // The inner-square test also rejects positions left of or above the grid. Casting
        // truncates toward zero, so an offset of -5 becomes cell 0, but then its start of getX()+1
        // lies to the right of the mouse. For example, with getX() = 10, mouseX 47 is column 2
        // (start 47, a hit), while mouseX 46 is also column 2 but falls in the border.
        if (mouseX < slotStartX || mouseX >= slotStartX + 16 || mouseY < slotStartY || mouseY >= slotStartY + 16
              || slotX < 0 || slotY < 0 || slotX >= xSlots || slotY >= ySlots || !checkWindows(mouseX, mouseY)) {
            return -1;
        }
        // Adds the scroll offset in rows before converting to a list index.
        int slot = (slotY + scrollBar.getCurrentSelection()) * xSlots + slotX;
        return slot < getSlotList().size() ? slot : -1;
    }

    /**
     * Counts of 0 or 1 get no label. Below 10,000 the digits are printed as they are; larger
     * counts use UnitDisplayUtils.getDisplay with 1 as its second argument.
     */
    private void renderSlotCount(long count, int x, int y) {
        if (count <= 1) {
            return;
        }
        String text = count < 10_000 ? Long.toString(count) : UnitDisplayUtils.getDisplay(count, 1);
        GlStateManager.func_179094_E();
        MekanismRenderer.resetColor();
        float scale = 0.6F;
        int width = getFont().func_78256_a(text);
        // Shrinks the base 0.6 scale further so the label never exceeds 16 pixels. A 30-pixel
        // string gives 18 at 0.6, so the scale becomes 0.6 * 16/18 ≈ 0.533 and the label is
        // exactly 16 wide.
        scale = Math.min(1, 16 / (width * scale)) * scale;
        // Adjusts the vertical offset for the scaled 8-pixel text height. At 0.6 this is 4 - 2.4 =
        // 1.6.
        float yAdd = (4 - (8 * scale) / 2F);
        // The x offset puts the right edge of the scaled text at x + 16. The 200 depth value draws
        // the label above the item.
        GlStateManager.func_179109_b(x + 16 - (width * scale), y + 9 + yAdd, 200);
        GlStateManager.func_179152_a(scale, scale, scale);
        getFont().func_78276_b(text, 0, 0, 0xFFFFFF);
        GlStateManager.func_179121_F();
    }

    /**
     * Builds a display-only slot around a stack and a fixed count. The HashedItem is created once,
     * when the slot is made, and itemUUID always returns null.
     */
    public static IScrollableSlot slot(ItemStack stack, long count) {
        return new IScrollableSlot() {
            private final HashedItem item = HashedItem.create(stack);

            public HashedItem item() {
                return item;
            }

            public UUID itemUUID() {
                return null;
            }

            @Override
            public long count() {
                return count;
            }
        };
    }
}
