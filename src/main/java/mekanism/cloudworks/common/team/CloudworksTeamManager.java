/*
 * Runs team changes as structural commands on the server tick service, each wrapped in a
 * transaction that gives up if the registry was unloaded or its epoch changed since submission.
 * After the mutation runs, the transaction registers dissolving teams for recovery and creates
 * cloud records for teams that have an online member. It then hops to the main thread to refresh
 * team presence and report a message key to the caller. Presence and recovery registration live in
 * static state shared by every call and cleared by close(). view builds the GUI data for the
 * player's team.
 */
package mekanism.cloudworks.common.team;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.service.CloudworksServerTickService;
import mekanism.cloudworks.common.util.CloudworksMessages;
import mekanism.common.Mekanism;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.FMLCommonHandler;

public final class CloudworksTeamManager {
    /**
     * Fixed owner id under which every team command is submitted to the tick service.
     */
    private static final UUID COMMAND_OWNER = new UUID(0L, 1L);
    /**
     * Online state per team id as of the last refreshPresence, so login and logout events fire
     * only when the state changes.
     */
    private static final Map<UUID, Boolean> PRESENCE = new LinkedHashMap<>();
    /**
     * Dissolving team ids already passed to markTeamDissolved, so each is registered once until
     * recoveryCompleted removes it.
     */
    private static final Set<UUID> RECOVERY_REGISTERED = new HashSet<>();

    private CloudworksTeamManager() {
    }

    public static boolean submit(Runnable mutation, Consumer<String> completion) {
        CloudworksTeamRegistry registry = CloudworksTeamContext.registry();
        return CloudworksServerTickService.INSTANCE.submitStructuralCommand(COMMAND_OWNER, transaction(registry, mutation, completion, CloudworksNetwork::hopToMainThread));
    }

    /**
     * The epoch is captured when the task is built, not when it runs: if it was 5 here and is 6 at
     * run time, the mutation is skipped and the caller gets the changed key. The mainThread
     * consumer decides how results reach the main thread, and submit passes the network hop.
     */
    static Runnable transaction(CloudworksTeamRegistry registry, Runnable mutation, Consumer<String> completion, Consumer<Runnable> mainThread) {
        long epoch = registry.epoch();
        return () -> {
            if (!registry.loaded() || registry.epoch() != epoch) {
                mainThread.accept(() -> {
                    if (completion != null) {
                        completion.accept("cloudworks.team.error.changed");
                    }
                });
                return;
            }
            String status = "cloudworks.editor.saved";
            try {
                mutation.run();
            } catch (RuntimeException failure) {
                // Messages already in the team error namespace pass through as the status, and any
                // other failure is mapped by errorKey.
                status = failure.getMessage() != null && failure.getMessage().startsWith("cloudworks.team.error.") ? failure.getMessage() : CloudworksMessages.errorKey(failure);
                String message = failure.getMessage();
                if (isExpectedRejection(message)) {
                    Mekanism.logger.debug("Cloudworks team transaction rejected: {}", message);
                } else {
                    Mekanism.logger.warn("Cloudworks team transaction failed", failure);
                }
            }
            // Checked again because the mutation itself may have unloaded the registry or advanced
            // its epoch.
            if (registry.loaded() && registry.epoch() == epoch) {
                try {
                    recoverDissolutions();
                    for (CloudworksTeamSnapshot team : registry.snapshots()) {
                        // A record is created only for teams that have a member online and whose
                        // record is enabled.
                        if (registry.anyMemberOnline(team.id(), null) && CloudworksPlayerDataManager.INSTANCE.recordEnabled(team.id())) {
                            CloudworksPlayerDataManager.INSTANCE.getOrCreate(team.id());
                        }
                    }
                } catch (RuntimeException failure) {
                    // A recovery failure replaces the status only when the mutation succeeded, so
                    // an earlier mutation error is kept.
                    if ("cloudworks.editor.saved".equals(status)) {
                        status = CloudworksMessages.errorKey(failure);
                    }
                    Mekanism.logger.warn("Cloudworks team recovery admission failed", failure);
                }
            }
            String result = status;
            mainThread.accept(() -> {
                // Checked once more because the main-thread task runs later, and the registry may
                // have changed in between.
                if (registry.loaded() && registry.epoch() == epoch) {
                    try {
                        refreshPresence();
                    } finally {
                        if (completion != null) {
                            completion.accept(result);
                        }
                    }
                } else if (completion != null) {
                    completion.accept("cloudworks.team.error.changed");
                }
            });
        };
    }

    private static boolean isExpectedRejection(String message) {
        return message != null && (message.startsWith("cloudworks.team.error.")
                || "cloudworks.error.busy".equals(message)
                || "cloudworks.error.disabled".equals(message)
                || "cloudworks.error.team_required".equals(message)
                || "cloudworks.error.team_recovery".equals(message));
    }

    /**
     * Dissolving teams with no cloud record finish recovery at once. The others are marked
     * dissolved and remembered, so later calls skip them until recoveryCompleted.
     */
    public static void recoverDissolutions() {
        for (CloudworksTeamSnapshot team : CloudworksTeamContext.registry().dissolving()) {
            if (RECOVERY_REGISTERED.contains(team.id())) {
                continue;
            }
            if (!CloudworksPlayerDataManager.INSTANCE.hasCloudRecord(team.id())) {
                CloudworksTeamContext.registry().finishRecovery(team.id());
                continue;
            }
            CloudworksPlayerDataManager.INSTANCE.markTeamDissolved(team.id(), team.name(), (short) 0, team.owner());
            RECOVERY_REGISTERED.add(team.id());
        }
    }

    public static void recoveryCompleted(UUID team) {
        CloudworksTeamContext.registry().finishRecovery(team);
        RECOVERY_REGISTERED.remove(team);
    }

    /**
     * Each team's current presence is compared with the stored map: absent or false to true fires
     * login, and true to false fires logout. The map is then replaced with the new states.
     */
    public static void refreshPresence() {
        Map<UUID, Boolean> next = new LinkedHashMap<>();
        for (CloudworksTeamSnapshot team : CloudworksTeamContext.registry().snapshots()) {
            boolean present = CloudworksTeamContext.anyMemberOnline(team.id());
            next.put(team.id(), present);
            if (present && !Boolean.TRUE.equals(PRESENCE.get(team.id()))) {
                CloudworksServerTickService.INSTANCE.teamMemberLoggedIn(team.id());
            } else if (!present && Boolean.TRUE.equals(PRESENCE.get(team.id()))) {
                CloudworksServerTickService.INSTANCE.teamMemberLoggedOut(team.id());
            }
        }
        // Every team id missing from the current snapshots gets a logout, whatever its last stored
        // state was.
        for (UUID id : PRESENCE.keySet()) {
            if (!next.containsKey(id)) {
                CloudworksServerTickService.INSTANCE.teamMemberLoggedOut(id);
            }
        }
        PRESENCE.clear();
        PRESENCE.putAll(next);
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        // Without a running server, the pass over players is skipped.
        if (server != null) {
            for (EntityPlayerMP player : server.func_184103_al().func_181057_v()) {
                // Closes a team terminal the player has open if the container's check against this
                // player now fails.
                if (player.field_71070_bA instanceof ContainerCloudworks && ((ContainerCloudworks) player.field_71070_bA).isTeamTerminal()
                        && !player.field_71070_bA.func_75145_c(player)) {
                    player.func_71053_j();
                }
                // A failure for one player is logged, so the remaining players still get their
                // notices.
                try {
                    deliverNotices(player);
                } catch (RuntimeException failure) {
                    Mekanism.logger.warn("Could not deliver Cloudworks team notices", failure);
                }
            }
        }
    }

    public static void deliverNotices(EntityPlayerMP player) {
        if (player == null) {
            return;
        }
        deliverNotices(player.func_110124_au(), notice -> CloudworksNetwork.sendNotice(player, CloudworksNetwork.Notice.TEAM_DISSOLVED, notice.leader, notice.leaderName, notice.teamName));
    }

    /**
     * Each notice the registry returns for the player goes to delivery, and the public overload
     * sends them as TEAM_DISSOLVED notices.
     */
    static void deliverNotices(UUID player, Consumer<CloudworksTeamRegistry.TeamDissolutionNotice> delivery) {
        for (CloudworksTeamRegistry.TeamDissolutionNotice notice : CloudworksTeamContext.registry().takeNotices(player)) {
            delivery.accept(notice);
        }
    }

    public static void close() {
        PRESENCE.clear();
        RECOVERY_REGISTERED.clear();
    }

    public static CloudworksGuiData.Team view(UUID player) {
        CloudworksTeamRegistry registry = CloudworksTeamContext.registry();
        CloudworksTeamSnapshot team = registry.snapshot(registry.owner(player));
        List<CloudworksGuiData.Member> members = new ArrayList<>();
        for (CloudworksTeamMember member : team.members()) {
            members.add(new CloudworksGuiData.Member(member.id(), member.name(), member.online(), team.allowed(member.id())));
        }
        List<CloudworksGuiData.TeamRequest> requests = new ArrayList<>();
        // Pending join requests are listed only when the viewer is the team owner.
        if (team.owner() != null && team.owner().equals(player)) {
            for (CloudworksTeamMember request : team.requests().values()) {
                requests.add(new CloudworksGuiData.TeamRequest(request.id(), request.name()));
            }
        }
        return new CloudworksGuiData.Team(team.id(), team.name(), team.owner(), members, team.ftbBinding, CloudworksTeamBridges.available(), team.joinMode.name(), team.color, requests);
    }
}
