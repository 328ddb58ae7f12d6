// Stand-in for Minecraft 1.12.2's net.minecraft.world.chunk.Chunk (outside code, served by no registry): only what the mod calls.
package net.minecraft.world.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** A 16x16 column of a world; its tile entities are read from the world. */
public class Chunk {
    private final World world;
    public final int field_76635_g;
    public final int field_76647_h;
    private boolean dirty;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.field_76635_g = x;
        this.field_76647_h = z;
    }

    /** getWorld */
    public World func_177412_p() {
        return world;
    }

    /** getTileEntityMap: the world's tiles inside this column. */
    public Map<BlockPos, TileEntity> func_177434_r() {
        Map<BlockPos, TileEntity> map = new LinkedHashMap<>();
        for (TileEntity tile : world.field_147482_g) {
            BlockPos pos = tile.func_174877_v();
            if (pos.func_177958_n() >> 4 == field_76635_g && pos.func_177952_p() >> 4 == field_76647_h && !tile.func_145837_r()) {
                map.put(pos, tile);
            }
        }
        return map;
    }

    /** The world's block states inside this column. */
    public Map<BlockPos, IBlockState> blockStates() {
        Map<BlockPos, IBlockState> map = new LinkedHashMap<>();
        world.states.forEach((pos, state) -> {
            if (pos.func_177958_n() >> 4 == field_76635_g && pos.func_177952_p() >> 4 == field_76647_h) {
                map.put(pos, state);
            }
        });
        return map;
    }

    /** markDirty */
    public void func_76630_e() {
        dirty = true;
    }

    /** needsSaving */
    public boolean func_76601_a(boolean all) {
        return dirty;
    }

    public void func_177427_f(boolean modified) {
        dirty = modified;
    }
}
