// Stand-in for Minecraft 1.12.2's net.minecraft.world.chunk.IChunkProvider (outside code, served by no registry): only what the mod calls.
package net.minecraft.world.chunk;

import javax.annotation.Nullable;

public interface IChunkProvider {
    /** getLoadedChunk: null when not loaded. */
    @Nullable
    Chunk func_186026_b(int x, int z);

    /** provideChunk */
    Chunk func_186025_d(int x, int z);
}
