/*
 * Builds and registers two upgrades in the cloudworks namespace, one for QIO download and one for
 * QIO upload. Each is created once, in the static initializer, and kept as a constant that other
 * code can refer to.
 */
package mekanism.cloudworks.common.upgrade;

import java.util.Collections;

import mekanism.api.EnumColor;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.common.Upgrade;

import net.minecraft.item.ItemStack;

public final class CloudworksPortUpgrades {

    /**
     * At most one can be installed and its stack holds a single item, and the info callback
     * returns no entries for any tile.
     */
    public static final Upgrade QIO_DOWNLOAD = Upgrade.builder("cloudworks", "qio_download")
        .maxInstalled(1)
        .maxItemStackSize(1)
        .color(EnumColor.YELLOW)
        .stack(count -> new ItemStack(CloudworksItems.QIODownloadUpgrade, count))
        .info((upgrade, tile) -> Collections.emptyList())
        .register();

    /**
     * Same limits as the download upgrade; only the colour and the item differ.
     */
    public static final Upgrade QIO_UPLOAD = Upgrade.builder("cloudworks", "qio_upload")
        .maxInstalled(1)
        .maxItemStackSize(1)
        .color(EnumColor.AQUA)
        .stack(count -> new ItemStack(CloudworksItems.QIOUploadUpgrade, count))
        .info((upgrade, tile) -> Collections.emptyList())
        .register();

    private CloudworksPortUpgrades() {
    }
}
