// Stand-in for Minecraft 1.12.2's net.minecraft.world.chunk.storage.AnvilChunkLoader (outside code, served by no registry): only what the mod calls.
package net.minecraft.world.chunk.storage;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

/**
 * Saves chunks (position, block states and tile entities) into region files under the world folder, at once (the
 * write queue is always empty), and loads them back. The region file format is the stand-in's own, see RegionFileCache.
 */
public class AnvilChunkLoader implements IChunkLoader {
    /** chunkSaveLocation */
    public final File field_75825_d;

    public AnvilChunkLoader(File directory) {
        this.field_75825_d = directory;
    }

    @Override
    public void func_75816_a(World world, Chunk chunk) throws IOException {
        NBTTagCompound level = new NBTTagCompound();
        level.func_74768_a("xPos", chunk.field_76635_g);
        level.func_74768_a("zPos", chunk.field_76647_h);
        level.func_74772_a("LastUpdate", world.func_82737_E());
        NBTTagList blocks = new NBTTagList();
        for (Map.Entry<BlockPos, IBlockState> e : chunk.blockStates().entrySet()) {
            NBTTagCompound block = new NBTTagCompound();
            block.func_74772_a("pos", e.getKey().func_177986_g());
            block.func_74778_a("id", e.getValue().func_177230_c().getRegistryName().toString());
            block.func_74768_a("meta", e.getValue().func_177230_c().func_176201_c(e.getValue()));
            blocks.func_74742_a(block);
        }
        level.func_74782_a("Blocks", blocks);
        NBTTagList tiles = new NBTTagList();
        for (Map.Entry<BlockPos, TileEntity> e : chunk.func_177434_r().entrySet()) {
            tiles.func_74742_a(e.getValue().func_189515_b(new NBTTagCompound()));
        }
        level.func_74782_a("TileEntities", tiles);
        NBTTagCompound root = new NBTTagCompound();
        root.func_74782_a("Level", level);
        RegionFileCache.writeChunk(field_75825_d, chunk.field_76635_g, chunk.field_76647_h, root);
        chunk.func_177427_f(false);
    }

    /** loadChunk: the saved block states and tile entities go back into the world; null when the chunk was never saved. */
    @Override
    @Nullable
    public Chunk func_75815_a(World world, int x, int z) throws IOException {
        DataInputStream in = RegionFileCache.func_76549_c(field_75825_d, x, z);
        if (in == null) {
            return null;
        }
        NBTTagCompound level = CompressedStreamTools.func_74794_a(in).func_74775_l("Level");
        NBTTagList blocks = level.func_150295_c("Blocks", 10);
        for (int i = 0; i < blocks.func_74745_c(); i++) {
            NBTTagCompound block = blocks.func_150305_b(i);
            world.states.put(BlockPos.func_177969_a(block.func_74763_f("pos")),
                  Block.func_149684_b(block.func_74779_i("id")).func_176203_a(block.func_74762_e("meta")));
        }
        NBTTagList tiles = level.func_150295_c("TileEntities", 10);
        for (int i = 0; i < tiles.func_74745_c(); i++) {
            TileEntity tile = TileEntity.func_190200_a(world, tiles.func_150305_b(i));
            if (tile != null) {
                world.func_175690_a(tile.func_174877_v(), tile);
            }
        }
        return world.func_72964_e(x, z);
    }

    @Override
    public void func_75818_b() {
    }
}
