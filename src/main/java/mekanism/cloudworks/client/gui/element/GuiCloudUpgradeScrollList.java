/*
 * Lists upgrade entries taken fresh from a supplier, each drawn with its item stack, colour and a
 * name followed by "×" and a count from poolCount. The current selection is re-matched against the
 * fresh list on every tick and tooltip render, so it follows a replaced entry or clears when the
 * entry is gone. setSelected notifies selectionChanged only when the selected reference actually
 * changes. Hovering a row in the list area shows a tooltip with the same header plus the entry's
 * description lines.
 */
package mekanism.cloudworks.client.gui.element;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import mekanism.api.EnumColor;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElementHolder;
import mekanism.client.gui.element.scroll.GuiInstallableScrollList;
import mekanism.client.render.MekanismRenderer;
import mekanism.common.util.MekanismUtils;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentString;

public final class GuiCloudUpgradeScrollList extends GuiInstallableScrollList<CloudUpgradeEntry> {

    private static final ResourceLocation UPGRADE_SELECTION = MekanismUtils.getResource(MekanismUtils.ResourceType.GUI, "upgrade_selection.png");
    private static final int TEXTURE_WIDTH = 100;
    private static final int TEXTURE_HEIGHT = 36;

    /**
     * Supplies the count shown after "×" in both the row label and the tooltip.
     */
    private final ToIntFunction<CloudUpgradeEntry> poolCount;
    /**
     * Receives each new selection, including null when the selection clears.
     */
    private final Consumer<CloudUpgradeEntry> selectionChanged;
    /**
     * Polled on every call to getCurrentInstalled, so rows always reflect the latest list.
     */
    private final Supplier<List<CloudUpgradeEntry>> entries;

    public GuiCloudUpgradeScrollList(IGuiWrapper gui, int x, int y, int height, Supplier<List<CloudUpgradeEntry>> entries,
          ToIntFunction<CloudUpgradeEntry> poolCount, Consumer<CloudUpgradeEntry> selectionChanged) {
        super(gui, x, y, height, GuiElementHolder.HOLDER, 32, UPGRADE_SELECTION, TEXTURE_WIDTH, TEXTURE_HEIGHT);
        this.entries = entries;
        this.poolCount = poolCount;
        this.selectionChanged = selectionChanged;
    }

    protected List<CloudUpgradeEntry> getCurrentInstalled() {
        List<CloudUpgradeEntry> installed = this.entries.get();
        // Re-resolve the selection against the fresh list so it follows the current entry instance, or clears when
        // the entry is gone.
        if (this.selectedType != null) {
            // indexOf matches by equals, so an equal but newly built entry replaces the old
            // reference; setSelected's reference check then fires the callback for it.
            int index = installed.indexOf(this.selectedType);
            setSelected(index < 0 ? null : installed.get(index));
        }
        return installed;
    }

    @Override
    public void tick() {
        super.tick();
        // Runs even without hovering, so a removed entry is deselected and the callback fires on
        // the next tick; the returned list is not needed here.
        getCurrentInstalled();
    }

    @Override
    protected void drawName(CloudUpgradeEntry entry, int y) {
        // For a count of 3 this reads "<name> ×3".
        drawNameText(y, new TextComponentString(entry.name + " \u00d7" + this.poolCount.applyAsInt(entry)), this.titleTextColor(), 1);
    }

    @Override
    protected ItemStack getRenderStack(CloudUpgradeEntry entry) {
        return entry.stack;
    }

    @Override
    protected @Nullable EnumColor getColor(CloudUpgradeEntry entry) {
        return entry.color;
    }

    @Override
    protected void setSelected(@Nullable CloudUpgradeEntry newSelection) {
        // Reference comparison: re-setting the same instance is a no-op and sends no callback.
        if (this.selectedType != newSelection) {
            this.selectedType = newSelection;
            this.selectionChanged.accept(newSelection);
        }
    }

    @Override
    public void renderToolTip(int mouseX, int mouseY) {
        super.renderToolTip(mouseX, mouseY);
        // Accepts only pointers between the 1-pixel left inset and the scroll bar, excluding the
        // 1-pixel margin before it.
        if (mouseX < getX() + 1 || mouseX >= getX() + this.barXShift - 1) {
            return;
        }
        List<CloudUpgradeEntry> current = getCurrentInstalled();
        // Adds the first visible row to the hovered row; with the list scrolled to row 2 and the
        // pointer one full row below the top inset, index is 3.
        int index = getCurrentSelection() + (mouseY - getY() - 1) / this.elementHeight;
        // The explicit top check is needed because integer division truncates toward zero, so a
        // pointer just above the inset would otherwise map to row 0.
        if (mouseY < getY() + 1 || index < 0 || index >= current.size()) {
            return;
        }
        CloudUpgradeEntry entry = current.get(index);
        List<String> lines = new ArrayList<>(1 + entry.description.size());
        lines.add(entry.name + " \u00d7" + this.poolCount.applyAsInt(entry));
        lines.addAll(entry.description);
        displayTooltips(lines, mouseX, mouseY, this.getGuiWidth());
    }

    @Override
    protected void renderElements(int mouseX, int mouseY, float partialTicks) {
        super.renderElements(mouseX, mouseY, partialTicks);
        // Resets the render colour after the rows are drawn, so a colour set while drawing them
        // does not carry into later drawing.
        MekanismRenderer.resetColor();
    }
}
