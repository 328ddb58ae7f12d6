/*
 * Draws a scrolling, read-only list of resources, one 20-pixel row each, with an icon, a name and
 * a "×" amount. The entries supplier is read again on every getMaxElements and renderElements
 * call, so the list follows whatever the supplier returns without rebuilding the element. The
 * scroll bar's current selection is the index of the first visible row. Selection is turned off:
 * hasSelection always reports false and the two setters do nothing. Icons and names are resolved
 * by the resource's family string. Unknown families and resolution failures fall back to a gray
 * square and to the resource's codec id.
 */
package mekanism.cloudworks.client.gui.element;

import java.util.List;
import java.util.function.Supplier;

import mekanism.api.gas.GasStack;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.GuiUtils;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInnerScreen;
import mekanism.client.gui.element.scroll.GuiScrollList;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.common.Mekanism;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fluids.FluidStack;

public final class GuiCloudResourceList extends GuiScrollList {

    /**
     * Immutable pairing of a resource with the amount shown for it; the amount is printed as "×"
     * followed by the number, so 64 shows as "×64".
     */
    public static final class Entry {
        public final QIOResourceDescriptor resource;
        public final long amount;

        public Entry(QIOResourceDescriptor resource, long amount) {
            this.resource = resource;
            this.amount = amount;
        }
    }

    private final Supplier<List<Entry>> entries;

    public GuiCloudResourceList(IGuiWrapper gui, int x, int y, int width, int height,
          Supplier<List<Entry>> entries) {
        // The 20 passed here is the row height, used below as elementHeight for both drawing and
        // hover hit-testing.
        super(gui, x, y, width, height, 20, GuiInnerScreen.SCREEN, GuiInnerScreen.SCREEN_SIZE);
        this.entries = entries;
    }

    protected int getMaxElements() {
        return entries.get().size();
    }

    /**
     * The list shows data only; with no selection ever stored, clicks change nothing.
     */
    public boolean hasSelection() {
        return false;
    }

    protected void setSelected(int index) {
    }

    public void clearSelection() {
    }

    protected void renderElements(int mouseX, int mouseY, float partialTicks) {
        List<Entry> list = entries.get();
        // In this list the scroll position is the index of the first visible entry.
        int start = getCurrentSelection();
        // Caps the rows drawn at the entries left after the scroll offset. For example, 12
        // entries, start 10 and 5 visible rows give min(5, 2) = 2. Math.max keeps the count at
        // zero rather than negative if the list shrank below the current offset.
        int focused = Math.min(getFocusedElements(), Math.max(0, list.size() - start));
        for (int i = 0; i < focused; i++) {
            Entry entry = list.get(start + i);
            int rowY = relativeY + 2 + i * elementHeight;
            // Hover is tested in absolute screen coordinates (getX/getY), while drawing uses
            // relativeX/relativeY. Row i covers getY()+1+i*20 up to, but not including,
            // getY()+1+(i+1)*20.
            if (mouseX >= getX() + 1 && mouseX < getX() + barXShift - 1 && mouseY >= getY() + 1 + i * elementHeight
                  && mouseY < getY() + 1 + (i + 1) * elementHeight) {
                GuiUtils.fill(relativeX + 1, rowY - 1, relativeX + barXShift - 1, rowY + elementHeight - 1, 0x405F737D);
            }
            renderResource(entry.resource, relativeX + 3, rowY);
            // The width argument stays at least 8 even when barXShift is under 80, so a narrow
            // list never passes zero or a negative width.
            String name = getFont().func_78269_a(displayName(entry.resource), Math.max(8, barXShift - 72));
            // The name and the amount are drawn in the same row. The name is left-aligned in a
            // band ending 72 pixels before the bar. The amount is right-aligned in a wider band
            // ending 26 pixels before it, so the two can sit side by side.
            drawScrollingString(new TextComponentString(name), 22, rowY - relativeY + 1, IFancyFontRenderer.TextAlignment.LEFT,
                  0xFF4CDBB4, barXShift - 72, 3, false);
            String amount = "×" + entry.amount;
            drawScrollingString(new TextComponentString(amount), 22, rowY - relativeY + 1, IFancyFontRenderer.TextAlignment.RIGHT,
                  0xFFB6E7D7, barXShift - 26, 3, false);
        }
    }

    /**
     * A null resource draws nothing. Any RuntimeException from resolving or drawing is logged at
     * debug level with the codec id, and a gray placeholder square is drawn instead.
     */
    private void renderResource(QIOResourceDescriptor resource, int x, int y) {
        if (resource == null) {
            return;
        }
        try {
            switch (resource.getFamily()) {
                case "item": {
                    ItemStack stack = resource.resolveItemStackTemplate();
                    // An empty item template leaves the icon area blank instead of drawing an
                    // empty stack.
                    if (stack != null && !stack.func_190926_b()) {
                        gui().renderItemWithOverlay(stack, x, y, 1.0F, "");
                    }
                    break;
                }
                case "fluid": {
                    FluidStack stack = resource.resolveFluidStackTemplate();
                    if (stack != null) {
                        // Fluid and gas sprites start one pixel up and left and span 18 pixels,
                        // framing the 16-pixel icon area the item branch uses.
                        GuiUtils.drawFluidBarSprite(x - 1, y - 1, 18, 18, 16, stack, true);
                    }
                    break;
                }
                case "gas": {
                    GasStack stack = resource.resolveGasStackTemplate();
                    if (stack != null) {
                        GuiUtils.drawGasBarSprite(x - 1, y - 1, 18, 18, 16, stack, true);
                    }
                    break;
                }
                default:
                    GuiUtils.fill(x + 2, y + 2, x + 14, y + 14, 0xFF727272);
            }
        } catch (RuntimeException failure) {
            if (Mekanism.logger != null) {
                Mekanism.logger.debug("Could not render Cloudworks resource icon {}", resource.getCodecId(), failure);
            }
            GuiUtils.fill(x + 2, y + 2, x + 14, y + 14, 0xFF727272);
        }
    }

    /**
     * Returns "?" for a null resource. Otherwise it returns the localized item, fluid or gas name,
     * falling back to the codec id whenever the template or gas is missing, the family is unknown
     * or resolution throws.
     */
    private String displayName(QIOResourceDescriptor resource) {
        if (resource == null) {
            return "?";
        }
        try {
            switch (resource.getFamily()) {
                case "item":
                    ItemStack stack = resource.resolveItemStackTemplate();
                    return stack == null || stack.func_190926_b() ? resource.getCodecId().toString() : stack.func_82833_r();
                case "fluid":
                    FluidStack fluid = resource.resolveFluidStackTemplate();
                    return fluid == null ? resource.getCodecId().toString() : fluid.getLocalizedName();
                case "gas":
                    GasStack gas = resource.resolveGasStackTemplate();
                    return gas == null || gas.getGas() == null ? resource.getCodecId().toString() : gas.getGas().getLocalizedName();
                default:
                    return resource.getCodecId().toString();
            }
        } catch (RuntimeException failure) {
            if (Mekanism.logger != null) {
                Mekanism.logger.debug("Could not resolve Cloudworks resource name {}", resource.getCodecId(), failure);
            }
            return resource.getCodecId().toString();
        }
    }
}
