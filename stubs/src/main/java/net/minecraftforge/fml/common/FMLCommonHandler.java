// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.FMLCommonHandler (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common;

import java.util.function.Supplier;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.EventBus;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Holds the running server (set by the host with {@link #setMinecraftServerInstance}) and the side
 * this JVM plays. The host runs server and the one client in one JVM, so {@link #getSide()} is CLIENT
 * (single player) unless the host says otherwise; {@link #getEffectiveSide()} is SERVER except while
 * code runs inside {@link #runOnSide} (the network loopback uses it for client handlers).
 */
public class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();
    private static final ThreadLocal<Side> EFFECTIVE = new ThreadLocal<>();

    private volatile MinecraftServer server;
    private volatile Side side = Side.CLIENT;

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    public MinecraftServer getMinecraftServerInstance() {
        return server;
    }

    /** Host hook: the running server, or null once it stopped. */
    public void setMinecraftServerInstance(MinecraftServer server) {
        this.server = server;
    }

    public Side getSide() {
        return side;
    }

    /** Host hook: CLIENT for single player (default), SERVER for a dedicated server. */
    public void setSide(Side side) {
        this.side = side;
    }

    public Side getEffectiveSide() {
        Side current = EFFECTIVE.get();
        return current == null ? Side.SERVER : current;
    }

    /** Runs the task with {@link #getEffectiveSide()} answering the given side on this thread. */
    public <T> T runOnSide(Side effective, Supplier<T> task) {
        Side previous = EFFECTIVE.get();
        EFFECTIVE.set(effective);
        try {
            return task.get();
        } finally {
            if (previous == null) {
                EFFECTIVE.remove();
            } else {
                EFFECTIVE.set(previous);
            }
        }
    }

    public void runOnSide(Side effective, Runnable task) {
        runOnSide(effective, () -> {
            task.run();
            return null;
        });
    }

    public EventBus bus() {
        return MinecraftForge.EVENT_BUS;
    }

    /** Host hook: posts the START phase of a server tick. */
    public void onPreServerTick() {
        bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
    }

    /** Host hook: posts the END phase of a server tick. */
    public void onPostServerTick() {
        bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /** Host hook: posts the START phase of a client tick. */
    public void onPreClientTick() {
        bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
    }

    /** Host hook: posts the END phase of a client tick. */
    public void onPostClientTick() {
        bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Host hook: a player joined the server. */
    public void firePlayerLoggedIn(EntityPlayer player) {
        bus().post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Host hook: a player left the server. */
    public void firePlayerLoggedOut(EntityPlayer player) {
        bus().post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }
}
