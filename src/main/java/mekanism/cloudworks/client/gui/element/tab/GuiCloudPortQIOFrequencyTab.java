/*
 * Changes the shared QIO frequency tab for a cloudworks port. It moves the tab down, shows it only
 * while the port has a QIO upgrade, and opens the frequency window through its own selector. The
 * nested Selector links that window to the port: it reads the current frequency, the frequency
 * lists and owner details from the port, and sends set and remove requests to the server as
 * packets. Visibility is checked in the constructor and on each tick, and pinned windows are
 * reopened only when the upgrade is present.
 */
package mekanism.cloudworks.client.gui.element.tab;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.custom.GuiFrequencySelector;
import mekanism.client.gui.element.tab.GuiQIOFrequencyTab;
import mekanism.client.gui.element.window.GuiQIOFrequencySelectWindow;
import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import mekanism.common.Mekanism;
import mekanism.common.content.qio.QIOFrequency;
import mekanism.common.frequency.Frequency;
import mekanism.common.frequency.FrequencyType;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.network.PacketSetTileFrequency;

public final class GuiCloudPortQIOFrequencyTab extends GuiQIOFrequencyTab<TileEntityCloudworksPort> {

    public GuiCloudPortQIOFrequencyTab(IGuiWrapper gui, TileEntityCloudworksPort tile, Supplier<GuiCloudPortQIOFrequencyTab> self) {
        super(gui, tile, self);
        // Shifts the tab by 56 on the y axis from the position the base class gives it.
        this.move(0, 56);
        this.visible = tile.hasQIOUpgrade();
    }

    @Override
    protected GuiQIOFrequencySelectWindow createWindow(SelectedWindowData data) {
        // Uses the port-backed Selector below rather than any selector the base class would
        // supply.
        return new GuiQIOFrequencySelectWindow(this.gui(), new Selector(this.dataSource), data);
    }

    @Override
    public void tick() {
        super.tick();
        // Rechecked after the base tick, so the tab follows the upgrade being installed or
        // removed.
        this.visible = this.dataSource.hasQIOUpgrade();
    }

    @Override
    public void openPinnedWindows() {
        // Pinned frequency windows are reopened only while the upgrade is present, matching the
        // tab's visibility.
        if (this.dataSource.hasQIOUpgrade()) {
            super.openPinnedWindows();
        }
    }

    /**
     * Links the frequency select window to one port. Reads go straight to the port, and writes go
     * to the server as packets.
     */
    private static final class Selector implements GuiFrequencySelector.IGuiColorFrequencySelector<QIOFrequency> {

        private final TileEntityCloudworksPort tile;

        private Selector(TileEntityCloudworksPort tile) {
            this.tile = tile;
        }

        @Override
        public void sendSetFrequency(Frequency.FrequencyIdentity identity) {
            // The true flag marks this message as a set request; sendRemoveFrequency sends the
            // same message with false.
            Mekanism.packetHandler.sendToServer(new PacketSetTileFrequency.SetTileFrequencyMessage(true, FrequencyType.QIO, identity, this.tile));
        }

        @Override
        public void sendRemoveFrequency(Frequency.FrequencyIdentity identity) {
            // Same message as sendSetFrequency, but false marks it as a removal of the given
            // frequency.
            Mekanism.packetHandler.sendToServer(new PacketSetTileFrequency.SetTileFrequencyMessage(false, FrequencyType.QIO, identity, this.tile));
        }

        @Override
        public QIOFrequency getFrequency() {
            return this.tile.getQIOFrequency();
        }

        @Override
        public List<QIOFrequency> getPublicFrequencies() {
            // Each scope (public, trusted, private) reads the port's cache for the QIO frequency
            // type.
            return this.tile.getPublicCache(FrequencyType.QIO);
        }

        @Override
        public List<QIOFrequency> getTrustedFrequencies() {
            return this.tile.getTrustedCache(FrequencyType.QIO);
        }

        @Override
        public List<QIOFrequency> getPrivateFrequencies() {
            return this.tile.getPrivateCache(FrequencyType.QIO);
        }

        @Override
        public UUID getOwnerUUID() {
            return this.tile.owner();
        }

        @Override
        public String getSelfOwnerName() {
            String name = this.tile.getSecurity().getClientOwner();
            // Substitutes an empty string when the security data has no client owner, so callers
            // never receive null.
            return name == null ? "" : name;
        }
    }
}
