/*
 * Upgrade item that installs only into Cloudworks ports, with the accepted upgrade type depending
 * on the port's direction.
 */
package mekanism.cloudworks.common.item;

import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import mekanism.cloudworks.common.upgrade.CloudworksPortUpgrades;
import mekanism.common.Upgrade;
import mekanism.common.base.IUpgradeTile;
import mekanism.common.item.ItemUpgrade;

import net.minecraft.item.ItemStack;

public final class ItemCloudworksQIOUpgrade extends ItemUpgrade {

    public ItemCloudworksQIOUpgrade(Upgrade upgrade) {
        super(upgrade);
    }

    public boolean canInstallUpgrade(ItemStack stack, IUpgradeTile tile) {
        if (tile instanceof TileEntityCloudworksPort) {
            TileEntityCloudworksPort port = (TileEntityCloudworksPort) tile;
            // Input ports take only QIO_DOWNLOAD and other ports only QIO_UPLOAD; any other tile
            // is refused below.
            return getUpgradeType(stack) == (port.isInputPort() ? CloudworksPortUpgrades.QIO_DOWNLOAD : CloudworksPortUpgrades.QIO_UPLOAD);
        }
        return false;
    }
}
