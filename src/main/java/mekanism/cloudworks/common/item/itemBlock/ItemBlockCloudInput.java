/*
 * Item for the input port block; its behaviour comes from ItemBlockCloudworksPort.
 */
package mekanism.cloudworks.common.item.itemBlock;

import net.minecraft.block.Block;

public class ItemBlockCloudInput extends ItemBlockCloudworksPort {

    public ItemBlockCloudInput(Block block) {
        super(block);
    }
}
