/*
 * Cloud input port block that keeps BlockCloudworksPort's behaviour, supplies GUI ID 1, and builds
 * a new TileEntityCloudInput on each func_149915_a call, ignoring world and meta.
 */
package mekanism.cloudworks.common.block;

import javax.annotation.Nonnull;

import mekanism.cloudworks.common.tile.TileEntityCloudInput;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

public class BlockCloudInput extends BlockCloudworksPort {
    @Override
    protected int getGuiID() {
        return 1;
    }

    @Override
    public TileEntity func_149915_a(@Nonnull World world, int meta) {
        return new TileEntityCloudInput();
    }

}
