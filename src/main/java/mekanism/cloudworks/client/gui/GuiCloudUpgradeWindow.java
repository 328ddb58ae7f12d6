/*
 * Shows a window over a cloud workstation container that lists the upgrades held in the player's
 * cloud pool and lets one be withdrawn. The constructor tells the server the catalog is being
 * viewed and `close` tells it the view has ended. The scroll list pulls its entries from a cached
 * snapshot of the container's GUI data and reports clicks back through `setSelection`. The details
 * panel reads the selection and pool count through suppliers. Each tick re-checks the selection's
 * pool count, so the withdraw button and the selection follow server updates.
 */
package mekanism.cloudworks.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.DigitalButton;
import mekanism.client.gui.element.progress.GuiProgress;
import mekanism.client.gui.element.progress.ProgressType;
import mekanism.client.gui.element.slot.GuiVirtualSlot;
import mekanism.client.gui.element.slot.SlotType;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.cloudworks.client.gui.element.CloudUpgradeEntry;
import mekanism.cloudworks.client.gui.element.GuiCloudMixedUpgradeScrollList;
import mekanism.cloudworks.client.gui.element.GuiCloudSupportedUpgrades;
import mekanism.cloudworks.client.gui.element.GuiCloudUpgradeDetails;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.common.MekanismLang;
import mekanism.common.Upgrade;
import mekanism.common.inventory.container.slot.SlotOverlay;
import mekanism.common.inventory.container.slot.VirtualInventoryContainerSlot;
import mekanism.common.util.LangUtils;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public class GuiCloudUpgradeWindow extends GuiWindow {

    /**
     * Fixed window width; the height is worked out per instance by `windowHeight`.
     */
    private static final int WIDTH = 198;

    private final ContainerCloudworks container;
    private final GuiCloudMixedUpgradeScrollList scrollList;
    private final DigitalButton removeButton;
    private final CloudworksGuiDataSnapshotHolder entries = new CloudworksGuiDataSnapshotHolder();
    /**
     * Null while nothing is selected; the details panel, the button state and
     * `downloadSelectedUpgrade` all read this field.
     */
    private CloudUpgradeEntry selectedUpgrade;

    public GuiCloudUpgradeWindow(IGuiWrapper gui, int x, int y, ContainerCloudworks container) {
        super(gui, x, y, WIDTH, windowHeight(gui, container), CloudworksWindowTypes.CLOUD_UPGRADE_DATA);
        this.container = container;
        // Opens the catalog view with the server, paired with the "0" sent in `close`.
        container.sendAction(CloudworksNetwork.Operation.CATALOG_VIEW, null, "1");
        interactionStrategy = InteractionStrategy.ALL;
        scrollList = addChild(new GuiCloudMixedUpgradeScrollList(gui, relativeX + 6, relativeY + 18, 50,
              this::installedEntries, this::poolCount, this::setSelection));
        addChild(new GuiCloudSupportedUpgrades(gui, relativeX + 6, relativeY + 68, ignored -> true,
              GuiCloudSupportedUpgrades::localCustomTypes, ignored -> true));
        // The count line here uses the unclamped long from `upgradeCount`, while the scroll list
        // gets the int-clamped `poolCount`.
        GuiCloudUpgradeDetails rightScreen = addChild(new GuiCloudUpgradeDetails(gui, scrollList.getRelativeRight(), relativeY + 18, 3,
              () -> selectedUpgrade,
              upgrade -> new TextComponentString(LangUtils.localizeWithFormat("gui.cloudworks.upgrade_pool_count", upgradeCount(upgrade)))));
        addChild(new GuiProgress(() -> 0, ProgressType.INSTALLING, gui, rightScreen.getRelativeRight() + 3, relativeY + 37));
        addChild(new GuiProgress(() -> 0, ProgressType.UNINSTALLING, gui, rightScreen.getRelativeRight() + 3, relativeY + 58));
        removeButton = addChild(new DigitalButton(gui, scrollList.getRelativeRight() + 1, relativeY + 54, 56, 12, MekanismLang.UPGRADE_UNINSTALL,
              (element, mouseX, mouseY) -> {
                  downloadSelectedUpgrade();
                  return true;
              }).setTooltip(MekanismLang.UPGRADE_UNINSTALL_TOOLTIP.translate()));
        addTerminalSlot(3, rightScreen.getRelativeRight() + 2, relativeY + 18);
        addTerminalSlot(4, rightScreen.getRelativeRight() + 2, relativeY + 72);
        // Must run after `removeButton` is assigned, since it writes to that button; this starts
        // the button inactive because nothing is selected yet.
        updateEnabledButtons();
    }

    /**
     * Returns the holder's shared list, which is rebuilt in place rather than replaced when the
     * container's data changes.
     */
    private List<CloudUpgradeEntry> installedEntries() {
        return entries.snapshot(container);
    }

    /**
     * The base height of 76 is topped up by at least 18, or by 12 per supported-upgrade row. For
     * example, 1 row gives 76 + max(18, 12) = 94, and 3 rows give 76 + 36 = 112.
     */
    private static int windowHeight(IGuiWrapper gui, ContainerCloudworks container) {
        return 76 + Math.max(18,
              12 * GuiCloudSupportedUpgrades.calculateNeededRows(gui, GuiCloudSupportedUpgrades.localCustomTypes()));
    }

    private void addTerminalSlot(int index, int x, int y) {
        VirtualInventoryContainerSlot slot = container.getTerminalSlot(index);
        // A terminal slot the container does not expose is skipped instead of drawn empty.
        if (slot != null) {
            addChild(new GuiVirtualSlot(this, SlotType.NORMAL, gui(), x, y, slot).with(SlotOverlay.UPGRADE));
        }
    }

    private int poolCount(CloudUpgradeEntry entry) {
        // Clamps the long pool size into int range, so 3,000,000,000 becomes 2,147,483,647.
        return (int) Math.min(Integer.MAX_VALUE, upgradeCount(entry));
    }

    private long upgradeCount(CloudUpgradeEntry entry) {
        if (!entry.customType()) {
            // Native entries read one of the two built-in pools, chosen by whether the wire id is
            // "speed". Custom entries are counted by wire id.
            return container.upgradePool("speed".equals(entry.wireId));
        }
        return container.customUpgradeCount(entry.wireId);
    }

    private void setSelection(CloudUpgradeEntry upgrade) {
        selectedUpgrade = upgrade;
        updateEnabledButtons();
    }

    private void updateEnabledButtons() {
        // Withdrawing is allowed only when something is selected and its pool still holds at least
        // one upgrade.
        removeButton.active = selectedUpgrade != null && poolCount(selectedUpgrade) > 0;
    }

    private void downloadSelectedUpgrade() {
        if (selectedUpgrade != null) {
            // Sends the wire id with a 1 or 0 flag taken from a static `GuiScreen` key-state check
            // at click time, joined as "id,flag".
            container.sendAction(CloudworksNetwork.Operation.UPGRADE_DOWNLOAD, null,
                  selectedUpgrade.wireId + "," + (GuiScreen.func_146272_n() ? 1 : 0));
        }
    }

    @Override
    public void tick() {
        super.tick();
        updateEnabledButtons();
        // Once the selected upgrade's pool empties, for example after the last one is withdrawn,
        // the list selection is dropped.
        if (selectedUpgrade != null && poolCount(selectedUpgrade) == 0) {
            scrollList.clearSelection();
        }
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawTitleText(new TextComponentString(LangUtils.localize("gui.cloudworks.cloud_upgrade")), 5);
    }

    public boolean hasPersistentData() {
        return true;
    }

    /** Rebuilds the installed-upgrade entries only when the container's guiData instance changes. */
    private static final class CloudworksGuiDataSnapshotHolder {
        /**
         * Compared by reference, so a new data object always triggers a rebuild, even if its
         * contents are equal. It starts as null, so the first non-null data object forces a fill.
         */
        private CloudworksGuiData seen;
        private final List<CloudUpgradeEntry> entries = new ArrayList<>();

        private List<CloudUpgradeEntry> snapshot(ContainerCloudworks container) {
            CloudworksGuiData data = container.guiData();
            if (data != seen) {
                seen = data;
                entries.clear();
                // Native speed and energy entries appear only while their pool is positive, and
                // they come before any custom entries.
                if (data.overview.speedUpgradePool > 0) {
                    entries.add(CloudUpgradeEntry.nativeType(Upgrade.SPEED));
                }
                if (data.overview.energyUpgradePool > 0) {
                    entries.add(CloudUpgradeEntry.nativeType(Upgrade.ENERGY));
                }
                List<CloudworksGuiData.CustomUpgrade> custom = container.customUpgrades();
                // A null custom list adds nothing. Otherwise only custom upgrades with a positive
                // count are listed, in the container's order.
                if (custom != null) {
                    entries.addAll(custom.stream().filter(upgrade -> upgrade.count > 0)
                          .map(CloudUpgradeEntry::custom)
                          .collect(Collectors.toList()));
                }
            }
            return entries;
        }
    }

    @Override
    public void close() {
        // Ends the catalog view opened in the constructor, before the window is torn down.
        container.sendAction(CloudworksNetwork.Operation.CATALOG_VIEW, null, "0");
        super.close();
    }
}
