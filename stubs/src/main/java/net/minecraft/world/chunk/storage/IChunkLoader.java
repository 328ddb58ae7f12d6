// Stand-in for Minecraft 1.12.2's net.minecraft.world.chunk.storage.IChunkLoader (outside code, served by no registry): only what the mod calls.
package net.minecraft.world.chunk.storage;

import java.io.IOException;
import net.minecraft.world.MinecraftException;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

public interface IChunkLoader {
    /** saveChunk */
    void func_75816_a(World world, Chunk chunk) throws MinecraftException, IOException;

    /** loadChunk */
    Chunk func_75815_a(World world, int x, int z) throws IOException;

    /** flush */
    void func_75818_b();
}
