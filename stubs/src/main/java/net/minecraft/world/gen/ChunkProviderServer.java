// Stand-in for Minecraft 1.12.2's net.minecraft.world.gen.ChunkProviderServer (outside code, served by no registry): only what the mod calls.
package net.minecraft.world.gen;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.chunk.storage.IChunkLoader;

/** The server's chunks: every chunk holding a block or tile counts as loaded. */
public class ChunkProviderServer implements IChunkProvider {
    public final IChunkGenerator field_186029_c;
    public final IChunkLoader field_73247_e;
    public final WorldServer field_73251_h;
    private final Map<Long, Chunk> chunks = new HashMap<>();

    public ChunkProviderServer(WorldServer world, IChunkLoader loader, IChunkGenerator generator) {
        this.field_73251_h = world;
        this.field_73247_e = loader;
        this.field_186029_c = generator;
    }

    private static long key(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    @Override
    @Nullable
    public Chunk func_186026_b(int x, int z) {
        return chunks.get(key(x, z));
    }

    @Override
    public Chunk func_186025_d(int x, int z) {
        return chunks.computeIfAbsent(key(x, z), k -> new Chunk(field_73251_h, x, z));
    }

    /** Saves every loaded chunk through the loader. */
    public boolean func_186027_a(boolean all) {
        for (Chunk chunk : chunks.values()) {
            try {
                field_73247_e.func_75816_a(field_73251_h, chunk);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot save chunk " + chunk.field_76635_g + "," + chunk.field_76647_h, e);
            }
        }
        return true;
    }
}
