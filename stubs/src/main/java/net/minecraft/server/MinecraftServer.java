// Stand-in for Minecraft 1.12.2's net.minecraft.server.MinecraftServer (outside code, served by no registry): only what the mod calls.
package net.minecraft.server;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;
import javax.annotation.Nullable;
import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.management.PlayerList;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.DimensionType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraft.world.chunk.storage.RegionFileCache;
import net.minecraft.world.gen.ChunkProviderServer;

/**
 * The integrated server: overworld, nether and end under one world folder, the player list, the
 * command handler, and the task queue drained on the server thread (the thread that made it).
 * It is also the console command sender: its chat is kept in {@link #consoleMessages}.
 */
public class MinecraftServer implements ICommandSender {
    public WorldServer[] field_71305_c;
    private final PlayerList playerList = new PlayerList(this);
    private final CommandHandler commandManager = new CommandHandler(this);
    private final Queue<ListenableFutureTask<?>> field_175589_i = new ArrayDeque<>();
    private final File worldDirectory;
    private Thread serverThread = Thread.currentThread();
    private int tickCounter;
    private boolean running = true;
    public final List<ITextComponent> consoleMessages = new ArrayList<>();

    public MinecraftServer(File worldDirectory) {
        this.worldDirectory = worldDirectory;
        this.field_71305_c = new WorldServer[] {
            new WorldServer(this, worldDirectory, DimensionType.OVERWORLD),
            new WorldServer(this, worldDirectory, DimensionType.NETHER),
            new WorldServer(this, worldDirectory, DimensionType.THE_END)
        };
    }

    public File getWorldDirectory() {
        return worldDirectory;
    }

    /** getWorld by dimension id: overworld for unknown ids. */
    public WorldServer func_71218_a(int dimension) {
        for (WorldServer world : field_71305_c) {
            if (world.field_73011_w.getDimension() == dimension) {
                return world;
            }
        }
        return field_71305_c[0];
    }

    @Override
    public World func_130014_f_() {
        return field_71305_c[0];
    }

    /** getPlayerList */
    public PlayerList func_184103_al() {
        return playerList;
    }

    /** getOnlinePlayerNames */
    public String[] func_71213_z() {
        return playerList.func_72369_d();
    }

    /** getCurrentPlayerCount */
    public int func_71233_x() {
        return playerList.func_72394_k();
    }

    /** getCommandManager */
    public CommandHandler func_71187_D() {
        return commandManager;
    }

    /** getTickCounter */
    public int func_71259_af() {
        return tickCounter;
    }

    public void setServerThread(Thread thread) {
        serverThread = thread;
    }

    /** isCallingFromMinecraftThread */
    public boolean func_152345_ab() {
        return Thread.currentThread() == serverThread;
    }

    /** addScheduledTask: on the server thread it runs at once, otherwise it waits for the next tick. */
    public ListenableFuture<Object> func_152344_a(Runnable task) {
        if (func_152345_ab() || !running) {
            try {
                task.run();
                return Futures.immediateFuture(null);
            } catch (RuntimeException e) {
                return Futures.immediateFailedFuture(e);
            }
        }
        ListenableFutureTask<Object> future = ListenableFutureTask.create(Executors.callable(task));
        synchronized (field_175589_i) {
            field_175589_i.add(future);
        }
        return future;
    }

    /** Runs the tasks queued from other threads; answers how many ran. */
    public int runScheduledTasks() {
        for (int ran = 0; ; ran++) {
            ListenableFutureTask<?> task;
            synchronized (field_175589_i) {
                task = field_175589_i.poll();
            }
            if (task == null) {
                return ran;
            }
            task.run();
        }
    }

    /** tick: queued tasks, then every world's time, tiles and entities. */
    public void func_71217_p() {
        tickCounter++;
        runScheduledTasks();
        for (WorldServer world : field_71305_c) {
            world.func_72835_b();
            world.func_72939_s();
        }
    }

    /** initialWorldChunkLoad: every chunk the worlds saved is loaded again (every position counts as loaded). */
    public void func_71222_d() throws IOException {
        for (WorldServer world : field_71305_c) {
            ChunkProviderServer chunks = world.func_72863_F();
            for (int[] chunk : RegionFileCache.savedChunks(((AnvilChunkLoader) chunks.field_73247_e).field_75825_d)) {
                chunks.field_73247_e.func_75815_a(world, chunk[0], chunk[1]);
            }
        }
    }

    /** saveAllWorlds */
    public void func_71267_a(boolean silent) {
        for (WorldServer world : field_71305_c) {
            world.func_73044_a(true, null);
        }
    }

    /** isServerRunning */
    public boolean func_71278_l() {
        return running;
    }

    /** initiateShutdown */
    public void func_71263_m() {
        running = false;
    }

    /** isDedicatedServer */
    public boolean func_71262_S() {
        return false;
    }

    @Override
    public String func_70005_c_() {
        return "Server";
    }

    @Override
    public void func_145747_a(ITextComponent message) {
        consoleMessages.add(message);
    }

    @Override
    public boolean func_70003_b(int permLevel, String commandName) {
        return true;
    }

    @Override
    @Nullable
    public MinecraftServer func_184102_h() {
        return this;
    }
}
