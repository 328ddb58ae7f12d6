// Stand-in for Mekanism 1.12.2's mekanism.common.block.BlockMekanismStandIn (outside code, served by no registry): only what the mod calls.
package mekanism.common.block;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;

/** A plain block that stands for one of Mekanism's blocks, under its registry name. */
public class BlockMekanismStandIn extends Block {
    public BlockMekanismStandIn(String modid, String name) {
        super(Material.field_151573_f);
        setRegistryName(modid, name);
        func_149663_c(modid + "." + name);
    }
}
