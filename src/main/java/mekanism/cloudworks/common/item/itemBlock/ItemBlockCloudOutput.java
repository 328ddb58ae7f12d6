/*
 * Item for the output port block; it adds nothing to ItemBlockCloudworksPort.
 */
package mekanism.cloudworks.common.item.itemBlock;

import net.minecraft.block.Block;

public class ItemBlockCloudOutput extends ItemBlockCloudworksPort {

    public ItemBlockCloudOutput(Block block) {
        super(block);
    }
}
