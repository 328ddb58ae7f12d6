/*
 * Edits a line's speed and energy upgrades with two side-by-side lists: the left lists kinds still
 * available in the cloud pool and the right lists kinds installed on the line, each showing only
 * counts above zero. Clicking a row records it as the left or right selection and clears the other
 * list, so only one side drives a button at a time. The add and remove buttons move one upgrade
 * through the shared editor model. Every tick re-checks which button is usable, so changes made
 * elsewhere in the model show up.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.client.gui.element.CloudUpgradeEntry;
import mekanism.cloudworks.client.gui.element.GuiCloudUpgradeScrollList;
import mekanism.common.Upgrade;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.text.TextComponentString;

public final class GuiLineUpgradeWindow extends GuiLineWindow {
    /**
     * Columns sit at x 8 and 124, each 108 wide, so 8 + 108 = 116 leaves an 8-pixel gap before the
     * line column, and 124 + 108 = 232 leaves 8 pixels before the 240 edge.
     */
    static final int WIDTH = 240;
    static final int CLOUD_X = 8;
    static final int LINE_X = 124;
    static final int COLUMN_WIDTH = 108;
    static final int LIST_Y = 32;
    static final int LIST_HEIGHT = 44;
    private static final SelectedWindowData.WindowType TYPE = type("upgrades");
    private final CloudworksLineEditorModel model;
    /**
     * Only these two kinds are offered; an entry whose wireId is "speed" maps to the model's speed
     * counts, and any other maps to its energy counts.
     */
    private final List<CloudUpgradeEntry> entries = Arrays.asList(CloudUpgradeEntry.nativeType(Upgrade.SPEED), CloudUpgradeEntry.nativeType(Upgrade.ENERGY));
    private final GuiCloudUpgradeScrollList cloudList;
    private final GuiCloudUpgradeScrollList lineList;
    private CloudUpgradeEntry left;
    private CloudUpgradeEntry right;
    private final MekanismButton add;
    private final MekanismButton remove;

    public GuiLineUpgradeWindow(IGuiWrapper gui, CloudworksLineEditorModel model) {
        super(gui, 30, 74, WIDTH, 106, "upgrades", TYPE);
        this.model = model;
        cloudList = addChild(new GuiCloudUpgradeScrollList(gui, relativeX + CLOUD_X, relativeY + LIST_Y, LIST_HEIGHT, () -> installedEntries(true),
              entry -> model.pool("speed".equals(entry.wireId)), selected -> select(true, selected)));
        lineList = addChild(new GuiCloudUpgradeScrollList(gui, relativeX + LINE_X, relativeY + LIST_Y, LIST_HEIGHT, () -> installedEntries(false),
              entry -> model.installed("speed".equals(entry.wireId)), selected -> select(false, selected)));
        // Buttons sit at y 81, five pixels below the lists, which end at 32 + 44 = 76.
        add = addChild(new MekanismButton(gui, relativeX + CLOUD_X, relativeY + 81, COLUMN_WIDTH, 18,
              new TextComponentString(tr("add_upgrade")), () -> transfer(true), null));
        remove = addChild(new MekanismButton(gui, relativeX + LINE_X, relativeY + 81, COLUMN_WIDTH, 18,
              new TextComponentString(tr("uninstall")), () -> transfer(false), null));
        // Runs only after both buttons are built, because the button refresh reads them.
        tick();
    }

    private List<CloudUpgradeEntry> installedEntries(boolean cloud) {
        List<CloudUpgradeEntry> installed = new ArrayList<>();
        for (CloudUpgradeEntry entry : entries) {
            boolean speed = "speed".equals(entry.wireId);
            if ((cloud ? model.pool(speed) : model.installed(speed)) > 0) {
                installed.add(entry);
            }
        }
        return installed;
    }

    private void select(boolean cloud, CloudUpgradeEntry selected) {
        if (cloud) {
            left = selected;
            if (selected != null) {
                lineList.clearSelection();
            }
        } else {
            right = selected;
            if (selected != null) {
                cloudList.clearSelection();
            }
        }
        updateEnabledButtons();
    }

    private void transfer(boolean install) {
        CloudUpgradeEntry selected = install ? left : right;
        if (selected == null) {
            return;
        }
        boolean speed = "speed".equals(selected.wireId);
        model.upgrade(speed, install, GuiScreen.func_146272_n());
        // When the source side reaches zero the entry drops out of that list, since
        // installedEntries keeps only positive counts, so its stale selection is cleared.
        if ((install ? model.pool(speed) : model.installed(speed)) == 0) {
            (install ? cloudList : lineList).clearSelection();
        }
        updateEnabledButtons();
    }

    @Override
    public void tick() {
        super.tick();
        updateEnabledButtons();
    }

    private void updateEnabledButtons() {
        boolean speed = left != null && "speed".equals(left.wireId);
        // Adding needs a pool upgrade and room below the draft's cap for that kind; for example,
        // with maxSpeed 8 and 8 speed installed, add stays off even if the pool has more.
        add.active = left != null
              && model.pool(speed) > 0
              && model.installed(speed) < (speed ? model.draft.maxSpeed : model.draft.maxEnergy);
        remove.active = right != null && model.installed("speed".equals(right.wireId)) > 0;
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawScrollingString(new TextComponentString(tr("cloud_pool")), 8.0F, 21.0F, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, COLUMN_WIDTH, 3.0F, false);
        drawScrollingString(new TextComponentString(tr("line_pool")), 124.0F, 21.0F, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, COLUMN_WIDTH, 3.0F, false);
    }
}
