/*
 * Node upgrade card that only supplies its tooltip language key to the shared node upgrade base.
 */
package mekanism.cloudworks.common.item;

import mekanism.cloudworks.common.item.prefab.ItemCloudworksNodeUpgradeCard;

/**
 * 高度模拟节点升级卡。
 */
public final class ItemHeightSimulationCard extends ItemCloudworksNodeUpgradeCard {

    public ItemHeightSimulationCard() {
        super("tooltip.cloudworks.height_module");
    }
}
