// Stand-in for Mekanism's mekanism.client.gui.element.slot.GuiDynamicResourceSlot (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.slot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import mekanism.api.processing.MachineResourceStack;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.jei.interfaces.IJEIIngredientHelper;

import net.minecraft.item.ItemStack;

/**
 * A frame showing a changing list of resources (items, fluids, gases, QIO resources) in 18-pixel cells,
 * columns x rows of them. With auto-fit spacing the cells squeeze together so every resource fits the
 * frame width. A click runs the click handler; hovering a cell tells which resource is there.
 */
public class GuiDynamicResourceSlot extends GuiElement implements IJEIIngredientHelper {

    private static final int CELL = 18;

    private final Supplier<List<MachineResourceStack>> resources;
    private final int columns;
    private final int rows;
    private int autoFitSpacing = -1;
    private BorderColor borderColor = BorderColor.NORMAL;
    @Nullable
    private IClickable clickHandler;

    public GuiDynamicResourceSlot(IGuiWrapper gui, int x, int y, int columns, int rows, Supplier<List<MachineResourceStack>> resources) {
        this(gui, x, y, columns * CELL, rows * CELL, columns, rows, resources);
    }

    private GuiDynamicResourceSlot(IGuiWrapper gui, int x, int y, int width, int height, int columns, int rows,
          Supplier<List<MachineResourceStack>> resources) {
        super(gui, x, y, width, height);
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
        this.resources = resources;
    }

    /** A frame frameWidth pixels wide and rows cells high. */
    public static GuiDynamicResourceSlot withFrameWidth(IGuiWrapper gui, int x, int y, int frameWidth, int rows,
          Supplier<List<MachineResourceStack>> resources) {
        return new GuiDynamicResourceSlot(gui, x, y, frameWidth, Math.max(1, rows) * CELL, Math.max(1, frameWidth / CELL), rows, resources);
    }

    public GuiDynamicResourceSlot autoFitSpacing(int minimumSpacing) {
        this.autoFitSpacing = minimumSpacing;
        return this;
    }

    public GuiDynamicResourceSlot borderColor(BorderColor color) {
        this.borderColor = color;
        return this;
    }

    public BorderColor getBorderColor() {
        return borderColor;
    }

    public GuiDynamicResourceSlot click(@Nullable IClickable handler) {
        this.clickHandler = handler;
        return this;
    }

    public List<MachineResourceStack> getResources() {
        List<MachineResourceStack> list = resources.get();
        return list == null ? Collections.emptyList() : list;
    }

    /** Horizontal distance between cells: 18, or less when auto-fit squeezes every resource in. */
    private double cellStep(int count) {
        int perRow = (int) Math.ceil(count / (double) rows);
        if (autoFitSpacing < 0 || perRow <= 1 || perRow <= width / CELL) {
            return CELL;
        }
        return Math.max(1, (width - CELL) / (double) (perRow - 1));
    }

    private int capacity(int count) {
        return autoFitSpacing < 0 ? columns * rows : count;
    }

    /** Index in the resource list of the cell under the point, or -1. */
    public int indexAt(double mouseX, double mouseY) {
        if (!isMouseOver(mouseX, mouseY)) {
            return -1;
        }
        List<MachineResourceStack> list = getResources();
        int count = Math.min(list.size(), capacity(list.size()));
        if (count == 0) {
            return -1;
        }
        int perRow = autoFitSpacing < 0 ? columns : (int) Math.ceil(count / (double) rows);
        double step = cellStep(count);
        int row = (int) ((mouseY - y) / CELL);
        int column = (int) Math.min(perRow - 1, (mouseX - x) / step);
        int index = row * perRow + column;
        return index >= 0 && index < count ? index : -1;
    }

    @Nullable
    @Override
    public Object getIngredient(double mouseX, double mouseY) {
        int index = indexAt(mouseX, mouseY);
        if (index < 0) {
            return null;
        }
        MachineResourceStack stack = getResources().get(index);
        if (stack.isItem()) {
            return stack.getItemStack();
        } else if (stack.isFluid()) {
            return stack.getFluidStack();
        } else if (stack.isGas()) {
            return stack.getGasStack();
        }
        return stack.getDescriptor();
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (clickHandler != null) {
            clickHandler.onClick(this, (int) mouseX, (int) mouseY);
        }
    }

    @Override
    public void drawBackground(int mouseX, int mouseY, float partialTicks) {
        super.drawBackground(mouseX, mouseY, partialTicks);
        for (MachineResourceStack stack : getResources()) {
            if (stack.isItem()) {
                ItemStack item = stack.getItemStack();
                if (item != null && !item.func_190926_b()) {
                    gui().renderItem(item, relativeX + 1, relativeY + 1);
                }
            }
        }
    }

    @Override
    public void renderToolTip(int mouseX, int mouseY) {
        super.renderToolTip(mouseX, mouseY);
        int index = indexAt(mouseX, mouseY);
        if (index >= 0) {
            List<String> lines = new ArrayList<>();
            lines.add(String.valueOf(getResources().get(index)));
            displayTooltips(lines, mouseX, mouseY);
        }
    }

    /** Frame colours by role. */
    public enum BorderColor {
        NORMAL(0xFF8B8B8B),
        INPUT(0xFF3F6FD8),
        INPUT_2(0xFF78A0F0),
        OUTPUT(0xFFD8513F),
        OUTPUT_2(0xFFF08C78);

        private final int argb;

        BorderColor(int argb) {
            this.argb = argb;
        }

        public int argb() {
            return argb;
        }
    }
}
