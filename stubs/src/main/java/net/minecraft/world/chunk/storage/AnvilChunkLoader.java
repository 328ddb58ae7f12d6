// Stand-in for Minecraft 1.12.2's net.minecraft.world.chunk.storage.AnvilChunkLoader (outside code, served by no registry): only what the mod calls.
package net.minecraft.world.chunk.storage;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

/**
 * Saves chunks (position and tile entities) into region files under the world folder, at once
 * (the write queue is always empty). The region file format is the stand-in's own, see RegionFileCache.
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

    @Override
    public void func_75818_b() {
    }
}
