/*
 * Runs the Cloudworks server side from start to stop. onServerStarting must run first: it builds
 * the runtime, GUI and command services and installs the API services, and calling it a second
 * time without a stop throws. On each END server tick, pending writes and upload acknowledgements
 * are always completed; while recovery is required the tick stops there, and otherwise it runs
 * notifications, port maintenance, cloud simulation, overflow notices and the event flush, with
 * physical checkpoints flushed last in every case. The sessions policy is shared with the runtime
 * on every tick. onServerStopping closes every service in a chain of finally blocks and resets all
 * state so that a later start can succeed.
 */
package mekanism.cloudworks.common.service;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.content.CloudworksPhysicalCheckpointService;
import mekanism.cloudworks.common.content.CloudworksTerminalPersistence;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.runtime.CloudworksRuntimeService;
import mekanism.cloudworks.common.team.CloudworksTeamContext;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class CloudworksServerTickService {
    /**
     * This is the single instance, and it is reused across server restarts because
     * onServerStopping nulls the service fields.
     */
    public static final CloudworksServerTickService INSTANCE = new CloudworksServerTickService();
    /**
     * Login and logout calls fill this object, and it is handed to runtime.serverTick so the
     * runtime can decide which lines may run.
     */
    private final CloudworksSessionPolicy sessions = new CloudworksSessionPolicy();
    private CloudworksRuntimeService runtime;
    private CloudworksGuiService gui;
    private CloudworksCommandService commands;
    /**
     * This counter is pre-incremented only on ticks that pass the recovery check, so the first
     * maintainPortRecords call receives 1. It is reset to 0 on both start and stop.
     */
    private long maintenanceTick;

    private CloudworksServerTickService() {
    }

    public void onServerStarting() {
        // No world is passed here, so the production transaction seed source is left unset.
        onServerStarting(null);
    }

    public void onServerStarting(WorldServer world) {
        // A non-null runtime means a previous start had no matching stop, and this throws rather
        // than replacing the running services.
        if (runtime != null) {
            throw new IllegalStateException("Cloudworks Runtime already started");
        }
        maintenanceTick = 0L;
        if (world != null) {
            // The seed source is a supplier that draws nextLong from the world's field_73012_v.
            CloudworksTransactionSeeds.production(world.field_73012_v::nextLong);
        }
        CloudworksPhysicalCheckpointService.start();
        // At least 2 processors are assumed even on a single-core machine, and the config derives
        // the worker count from this figure.
        int processors = Math.max(2, Runtime.getRuntime().availableProcessors());
        int workers = CloudworksConfig.settings().workers(processors);
        runtime = new CloudworksRuntimeService(workers);
        // The GUI pool size is processors / 4 clamped to the range 1..2. For example, 2 processors
        // give 0, raised to 1; 8 give 2; 16 give 4, lowered to 2.
        gui = new CloudworksGuiService(Math.max(1, Math.min(2, processors / 4)));
        commands = new CloudworksCommandService();
        CloudworksApiServices apiServices = new CloudworksApiServices(CloudworksPlayerDataManager.INSTANCE);
        CloudworksAPI.installServices(apiServices);
        // Cards are bound again to the new apiServices so they register with this start's
        // instance.
        CloudworksAPI.rebindCards(apiServices::registerCard);
        CloudworksNativeContracts.refresh();
    }

    public boolean submitStructuralCommand(UUID owner, Runnable command) {
        CloudworksCommandService service = commands;
        // This returns false before start or after stop. A null owner is submitted under one
        // shared fallback UUID.
        return service != null && service.submit(owner == null ? new UUID(0L, 0L) : owner, command);
    }

    public CloudworksRuntimeService.Stats stats() {
        // Before start this returns an empty Stats instance, not null.
        return runtime == null ? new CloudworksRuntimeService.Stats() : runtime.statsSnapshot();
    }

    public int debugPendingCount() {
        // The value -1 separates "no runtime" from a runtime with zero pending work.
        return runtime == null ? -1 : runtime.pendingCount();
    }

    public boolean debugOwnerCompiled(UUID owner) {
        return runtime != null && runtime.compiled(owner);
    }

    /**
     * This gives the same value as runtimeTickDebt.
     */
    public long debugOwnerTickDebt(UUID owner) {
        return runtime == null ? 0L : runtime.tickDebt(owner);
    }

    public CloudworksRuntimeService.Phase virtualPhase(UUID owner) {
        return runtime == null ? CloudworksRuntimeService.Phase.IDLE : runtime.phase(owner);
    }

    public long runtimeTickDebt(UUID owner) {
        return runtime == null ? 0L : runtime.tickDebt(owner);
    }

    /**
     * This returns null when the GUI service is absent, so callers must check the result.
     */
    public FutureTask<CloudworksGuiService.Result> submitGui(CloudworksGuiRequest request, long generation, byte[][] previous) {
        return gui == null ? null : gui.submit(request, generation, previous);
    }

    public FutureTask<CloudworksResourceQuery.Result> submitResourceQuery(CloudworksResourceQuery request) {
        return gui == null ? null : gui.submit(request);
    }

    public void playerLoggedIn(UUID owner) {
        sessions.loggedIn(owner);
        CloudworksPlayerDataManager.INSTANCE.noteSessionEvent(owner);
        // A player who belongs to a team also opens a session for the team owner.
        UUID teamOwner = CloudworksTeamContext.owner(owner);
        if (teamOwner != null) teamMemberLoggedIn(teamOwner);
    }

    public void teamMemberLoggedIn(UUID teamOwner) {
        if (teamOwner == null) return;
        sessions.loggedIn(teamOwner);
        CloudworksPlayerDataManager.INSTANCE.noteSessionEvent(teamOwner);
    }

    public void teamMemberLoggedOut(UUID teamOwner) {
        // Unlike playerLoggedOut, this closes the team owner's session without checking whether
        // other members are online.
        sessions.loggedOut(teamOwner);
        CloudworksPlayerDataManager.INSTANCE.noteSessionEvent(teamOwner);
    }

    public void playerLoggedOut(UUID owner) {
        playerLoggedOut(owner, CloudworksTeamContext.owner(owner));
    }

    public void playerLoggedOut(UUID owner, UUID teamOwner) {
        sessions.loggedOut(owner);
        CloudworksPlayerDataManager.INSTANCE.noteSessionEvent(owner);
        // The team owner's session closes only when CloudworksTeamContext reports no member
        // online. The player's own session has already been closed above.
        if (teamOwner != null && !CloudworksTeamContext.anyMemberOnline(teamOwner)) {
            sessions.loggedOut(teamOwner);
            CloudworksPlayerDataManager.INSTANCE.noteSessionEvent(teamOwner);
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, and START is ignored.
        if (event.phase != TickEvent.Phase.END) return;
        runServerTick(TickEvent.Phase.END);
    }

    public void runServerTick(TickEvent.Phase phase) {
        // The phase guard is repeated because runServerTick is public and can be called directly.
        if (phase != TickEvent.Phase.END) return;
        try {
            // These two steps run even while recovery is required, so outstanding writes and
            // acknowledgements keep completing.
            CloudworksTerminalPersistence.completePlayerWrites();
            CloudworksPlayerDataManager.INSTANCE.completePendingUploadAcknowledgements();
            // While recovery is required, skip maintenance, simulation and notifications.
            if (CloudworksPlayerDataManager.INSTANCE.recoveryRequired()) return;
            CloudworksPlayerDataManager.INSTANCE.dispatchTypeUnblockNotifications();
            CloudworksPlayerDataManager.INSTANCE.maintainPortRecords(++maintenanceTick);
            tickLoadedClouds();
            drainRecycleOverflowNotices();
            CloudworksAPI.flushEvents();
        } finally {
            // The finally block flushes checkpoints on the recovery early return and when an
            // exception is thrown.
            CloudworksPhysicalCheckpointService.flush();
        }
    }

    private void drainRecycleOverflowNotices() {
        Set<UUID> owners = CloudworksPlayerDataManager.INSTANCE.drainRecycleOverflowNotices();
        // When the set is empty, the server lookup is skipped.
        if (owners.isEmpty()) return;
        MinecraftServer server;
        try {
            server = FMLCommonHandler.instance().getMinecraftServerInstance();
        } catch (RuntimeException | NoClassDefFoundError noServer) {
            return;
        }
        if (server == null) return;
        for (UUID owner : owners) {
            EntityPlayerMP player = server.func_184103_al().func_177451_a(owner);
            // Owners who are not online are skipped, and their notice is not kept for later.
            if (player == null) continue;
            player.func_145747_a(new TextComponentTranslation("chat.cloudworks.recycle_overflow"));
            CloudworksNetwork.init();
            CloudworksNetwork.sendNotice(player, 0);
        }
    }

    private void tickLoadedClouds() {
        if (runtime == null) return;
        Long worldTime = overworldTime();
        // With no world time available, the simulated clock advances by itself; otherwise it is
        // synced to the world's time.
        if (worldTime == null) {
            CloudworksPlayerDataManager.INSTANCE.advanceSimulatedClock();
        } else {
            CloudworksPlayerDataManager.INSTANCE.syncSimulatedClock(worldTime);
        }
        // beginTick runs before serverTick on every tick.
        runtime.beginTick();
        runtime.serverTick(CloudworksPlayerDataManager.INSTANCE, sessions);
    }

    private static Long overworldTime() {
        try {
            MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
            if (server == null) return null;
            WorldServer overworld = server.func_71218_a(0);
            return overworld == null ? null : overworld.func_72820_D();
        } catch (RuntimeException | NoClassDefFoundError noServer) {
            return null;
        }
    }

    public void onServerStopping() {
        // Each close step runs even if an earlier one throws. The order is mounted ports,
        // commands, GUI, runtime, checkpoint shutdown and terminal persistence.
        try {
        try {
            try {
                CloudworksPlayerDataManager.INSTANCE.flushMountedPorts();
            } finally {
                if (commands != null) commands.close();
            }
        } finally {
            try {
                if (gui != null) gui.close();
            } finally {
                try {
                    if (runtime != null) runtime.close(CloudworksPlayerDataManager.INSTANCE);
                } finally {
                    try {
                        CloudworksPhysicalCheckpointService.shutdown();
                    } finally {
                        CloudworksTerminalPersistence.shutdown();
                    }
                }
            }
        }
        } finally {
            // The fields are nulled in the outer finally so that the next onServerStarting does
            // not throw its "already started" error.
            runtime = null;
            gui = null;
            commands = null;
            maintenanceTick = 0L;
            sessions.clear();
            CloudworksNativeContracts.clear();
            CloudworksAPI.shutdownServices();
            // Passing null clears the production seed source that was set at start.
            CloudworksTransactionSeeds.production(null);
        }
    }
}
