// Stand-in for Minecraft 1.12.2's net.minecraft.init.Blocks (outside code, served by no registry): only what the mod calls.
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;

public class Blocks {
    /** AIR */
    public static final Block field_150350_a = register("air", new Block(Material.field_151579_a) {
        @Override
        public boolean func_149662_c(net.minecraft.block.state.IBlockState state) {
            return false;
        }
    }.func_149663_c("air"));

    private static Block register(String name, Block block) {
        block.setRegistryName(new ResourceLocation("minecraft", name));
        ForgeRegistry.of(Block.class).register(block);
        return block;
    }
}
