/*
 * Cloud output port block that keeps BlockCloudworksPort's behaviour, supplies GUI ID 2, and
 * builds a new TileEntityCloudOutput on each func_149915_a call, ignoring world and meta.
 */
package mekanism.cloudworks.common.block;

import javax.annotation.Nonnull;

import mekanism.cloudworks.common.tile.TileEntityCloudOutput;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

public class BlockCloudOutput extends BlockCloudworksPort {
    @Override
    protected int getGuiID() {
        return 2;
    }

    @Override
    public TileEntity func_149915_a(@Nonnull World world, int meta) {
        return new TileEntityCloudOutput();
    }
}
