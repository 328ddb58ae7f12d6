// Stand-in for Minecraft 1.12.2's net.minecraft.world.IBlockAccess (outside code, served by no registry): only what the mod calls.
package net.minecraft.world;

import javax.annotation.Nullable;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.biome.Biome;

public interface IBlockAccess {
    /** getTileEntity */
    @Nullable
    TileEntity func_175625_s(BlockPos pos);

    /** getBlockState */
    IBlockState func_180495_p(BlockPos pos);

    /** isAirBlock */
    boolean func_175623_d(BlockPos pos);

    /** getBiome */
    Biome func_180494_b(BlockPos pos);
}
