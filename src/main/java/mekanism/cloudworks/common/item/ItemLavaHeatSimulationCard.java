/*
 * A node upgrade card whose only behaviour of its own is the lava-module tooltip key it hands to
 * its base class.
 */
package mekanism.cloudworks.common.item;

import mekanism.cloudworks.common.item.prefab.ItemCloudworksNodeUpgradeCard;

public final class ItemLavaHeatSimulationCard extends ItemCloudworksNodeUpgradeCard {

    public ItemLavaHeatSimulationCard() {
        super("tooltip.cloudworks.lava_module");
    }
}
