// Stand-in for Minecraft 1.12.2's net.minecraft.world.WorldServer (outside code, served by no registry): only what the mod calls.
package net.minecraft.world;

import com.google.common.util.concurrent.ListenableFuture;
import java.io.File;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraft.world.gen.ChunkGeneratorFlat;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraft.world.gen.IChunkGenerator;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.SaveHandler;

/** A server world saved under a folder (dimension 0 in the folder itself, others in DIMn). */
public class WorldServer extends World {
    private final MinecraftServer server;

    public WorldServer(MinecraftServer server, ISaveHandler saveHandler, WorldProvider provider, IChunkGenerator generator) {
        super(saveHandler, provider, false);
        this.server = server;
        File dir = saveHandler.func_75765_b();
        if (provider.getDimension() != 0) {
            dir = new File(dir, "DIM" + provider.getDimension());
        }
        this.field_73020_y = new ChunkProviderServer(this, new AnvilChunkLoader(dir), generator);
    }

    public WorldServer(MinecraftServer server, File worldDirectory, DimensionType type) {
        this(server, new SaveHandler(worldDirectory), new WorldProvider(type), new ChunkGeneratorFlat());
    }

    @Override
    public ChunkProviderServer func_72863_F() {
        return (ChunkProviderServer) field_73020_y;
    }

    @Override
    public MinecraftServer func_73046_m() {
        return server;
    }

    /** addScheduledTask: runs on the server thread (at once when already on it). */
    public ListenableFuture<Object> func_152344_a(Runnable task) {
        return server.func_152344_a(task);
    }

    /** isCallingFromMinecraftThread */
    public boolean func_152345_ab() {
        return server.func_152345_ab();
    }

    /** saveAllChunks */
    public void func_73044_a(boolean all, Object progress) {
        func_72863_F().func_186027_a(all);
    }
}
