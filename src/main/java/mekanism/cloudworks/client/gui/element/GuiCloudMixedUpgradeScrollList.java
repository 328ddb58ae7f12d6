/*
 * Shows a scrolling list of upgrade entries drawn with the upgrade-selection texture, each row
 * labelled with the entry name, a "×" and the count that poolCount returns for it.
 * getCurrentInstalled fetches the list from the supplier on every call and re-matches the current
 * selection against that fresh list. setSelected reports to the callback only when the selected
 * reference changes, so repeats of the same selection are not reported.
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

/**
 * Upgrade list for {@link CloudUpgradeEntry} values. Rows show the pool count as text next to the name.
 */
public final class GuiCloudMixedUpgradeScrollList extends GuiInstallableScrollList<CloudUpgradeEntry> {

    private static final ResourceLocation UPGRADE_SELECTION = MekanismUtils.getResource(MekanismUtils.ResourceType.GUI, "upgrade_selection.png");
    private static final int TEXTURE_WIDTH  = 100;
    private static final int TEXTURE_HEIGHT = 36;

    private final ToIntFunction<CloudUpgradeEntry> poolCount;
    private final Consumer<CloudUpgradeEntry> selectionChanged;
    private final Supplier<List<CloudUpgradeEntry>> entries;

    public GuiCloudMixedUpgradeScrollList(IGuiWrapper gui, int x, int y, int height, Supplier<List<CloudUpgradeEntry>> entries, ToIntFunction<CloudUpgradeEntry> poolCount,
          Consumer<CloudUpgradeEntry> selectionChanged) {
        super(gui, x, y, height, GuiElementHolder.HOLDER, 32, UPGRADE_SELECTION, TEXTURE_WIDTH, TEXTURE_HEIGHT);
        this.entries = entries;
        this.poolCount = poolCount;
        this.selectionChanged = selectionChanged;
    }

    /**
     * indexOf matches by equals while setSelected compares references. An equal entry rebuilt by
     * the supplier therefore becomes the new selection and fires the callback. A selection no
     * longer in the list is cleared to null.
     */
    protected List<CloudUpgradeEntry> getCurrentInstalled() {
        List<CloudUpgradeEntry> installed = entries.get();
        if (selectedType != null) {
            int index = installed.indexOf(selectedType);
            setSelected(index < 0 ? null : installed.get(index));
        }
        return installed;
    }

    @Override
    protected void drawName(CloudUpgradeEntry type, int leftAlign) {
        // A row for an entry named Speed with a pool count of 3 reads "Speed ×3".
        drawNameText(leftAlign, new TextComponentString(type.name + " ×" + poolCount.applyAsInt(type)), titleTextColor(), 1F);
    }

    @Override
    protected ItemStack getRenderStack(CloudUpgradeEntry type) {
        return type.stack;
    }

    @Nullable
    @Override
    protected EnumColor getColor(CloudUpgradeEntry type) {
        return type.color;
    }

    @Override
    protected void setSelected(@Nullable CloudUpgradeEntry newSelection) {
        if (selectedType != newSelection) {
            selectedType = newSelection;
            selectionChanged.accept(newSelection);
        }
    }

    @Override
    public void renderToolTip(int mouseX, int mouseY) {
        super.renderToolTip(mouseX, mouseY);
        // Only x positions from one pixel inside the left edge up to one pixel before barXShift
        // count as the list body.
        if (mouseX < getX() + 1 || mouseX >= getX() + barXShift - 1) {
            // Not hovering the list; the base handler already ran.
            return;
        }
        List<CloudUpgradeEntry> current = getCurrentInstalled();
        int mouseOver = getCurrentSelection() + (mouseY - getY() - 1) / elementHeight;
        // The mouseY test is needed because integer division truncates toward zero. A pointer one
        // pixel above the body gives -1 / elementHeight = 0 and would otherwise map to the first
        // visible row.
        if (mouseY < getY() + 1 || mouseOver < 0 || mouseOver >= current.size()) {
            return;
        }
        CloudUpgradeEntry type = current.get(mouseOver);
        // The first tooltip line repeats the row label, and the description lines follow it.
        List<String> lines = new ArrayList<>(1 + type.description.size());
        lines.add(type.name + " ×" + poolCount.applyAsInt(type));
        lines.addAll(type.description);
        displayTooltips(lines, mouseX, mouseY, getGuiWidth());
    }

    @Override
    protected void renderElements(int mouseX, int mouseY, float partialTicks) {
        super.renderElements(mouseX, mouseY, partialTicks);
        // Restores the default renderer colour once the base class has drawn the rows.
        MekanismRenderer.resetColor();
    }
}
