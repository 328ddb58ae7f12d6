/*
 * Read-only window comparing the speed and energy upgrade counts held in the cloud pool with those
 * applied to one line, shown as two scroll lists side by side. Counts come from the container each
 * time the lists ask, so the window only renders current data. Selecting an entry in one list
 * clears the selection in the other.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.client.gui.element.CloudUpgradeEntry;
import mekanism.cloudworks.client.gui.element.GuiCloudUpgradeScrollList;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.common.Upgrade;

import net.minecraft.util.text.TextComponentString;

public final class GuiLineUpgradeViewWindow extends GuiLineWindow {

    private final ContainerCloudworks container;
    private final UUID line;
    /**
     * Only these two types can ever be listed.
     */
    private final List<CloudUpgradeEntry> types = Arrays.asList(CloudUpgradeEntry.nativeType(Upgrade.SPEED),
          CloudUpgradeEntry.nativeType(Upgrade.ENERGY));
    private final GuiCloudUpgradeScrollList cloudList;
    private final GuiCloudUpgradeScrollList lineList;

    public GuiLineUpgradeViewWindow(IGuiWrapper gui, ContainerCloudworks container, UUID line) {
        super(gui, 30, 74, 240, 84, "upgrade_view", type("upgrades"));
        this.container = container;
        this.line = line;
        cloudList = addChild(new GuiCloudUpgradeScrollList(gui, relativeX + 8, relativeY + 32, 44,
              () -> installedEntries(true), entry -> count(entry, true), entry -> select(true, entry)));
        lineList = addChild(new GuiCloudUpgradeScrollList(gui, relativeX + 124, relativeY + 32, 44,
              () -> installedEntries(false), entry -> count(entry, false), entry -> select(false, entry)));
    }

    private List<CloudUpgradeEntry> installedEntries(boolean cloud) {
        List<CloudUpgradeEntry> installed = new ArrayList<>();
        for (CloudUpgradeEntry entry : types) {
            // Types with a zero count are left out, so an empty pool shows an empty list.
            if (count(entry, cloud) > 0) {
                installed.add(entry);
            }
        }
        return installed;
    }

    private int count(CloudUpgradeEntry entry, boolean cloud) {
        // Any entry whose wireId is not "speed" is counted as energy.
        boolean speed = "speed".equals(entry.wireId);
        if (cloud) {
            return container.upgradePool(speed);
        }
        // The graph data describes a single line; when it belongs to another line, this one
        // reports zero rather than those counts.
        if (!line.equals(container.guiData().graph.id)) {
            return 0;
        }
        return speed ? container.guiData().graph.speed : container.guiData().graph.energyUpgrades;
    }

    private void select(boolean cloud, CloudUpgradeEntry entry) {
        // Keeps at most one selection across both lists; a null entry leaves the other list
        // untouched.
        if (entry != null) {
            (cloud ? lineList : cloudList).clearSelection();
        }
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        // Headers at x 8 and 124 line up with the two lists below them.
        drawScrollingString(new TextComponentString(tr("cloud_pool")), 8, 21, IFancyFontRenderer.TextAlignment.LEFT, 4210752, 108, 3, false);
        drawScrollingString(new TextComponentString(tr("line_pool")), 124, 21, IFancyFontRenderer.TextAlignment.LEFT, 4210752, 108, 3, false);
    }
}
