/*
 * Routes team operations from a player's open Cloudworks container to the shared team registry.
 * handle checks for a missing target, records the actor's current team and, for imports, fetches
 * the external team. It then submits the work to CloudworksTeamManager. The queued task refuses to
 * run if the actor's team changed in the meantime, dispatches to the registry, and enables player
 * data for the team the actor ends up in. The status callback reports through the same container
 * if it is still usable; otherwise it closes the screen and sends a chat message.
 */
package mekanism.cloudworks.common.team;

import java.util.Objects;
import java.util.UUID;

import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.TextComponentTranslation;

public final class CloudworksTeamActions {

    private CloudworksTeamActions() {
    }

    /**
     * Returns true for exactly the operations that handle dispatches.
     */
    public static boolean isTeamAction(CloudworksNetwork.Operation operation) {
        switch (operation) {
            case TEAM_ACCESS, TEAM_CREATE, TEAM_JOIN, TEAM_REMOVE, TEAM_REQUEST_JOIN, TEAM_APPROVE_JOIN, TEAM_DENY_JOIN, TEAM_SET_MODE, TEAM_SET_COLOR, TEAM_IMPORT, TEAM_LEAVE,
                    TEAM_RENAME, TEAM_OWNER, TEAM_DISSOLVE -> {
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public static void handle(EntityPlayerMP player, ContainerCloudworks container, CloudworksNetwork.Operation operation,
          UUID selected, String text) {
        UUID actor = player.func_110124_au();
        String actorName = player.func_70005_c_();
        // Captured before queuing so the task can detect a team change between the request and its
        // execution.
        UUID expectedTeam = CloudworksTeamContext.owner(actor);
        CloudworksExternalTeam external = operation == CloudworksNetwork.Operation.TEAM_IMPORT ? CloudworksTeamBridges.team(actor) : null;
        // These operations need a target player or team, so a missing selection is rejected at
        // once without queuing.
        if ((operation == CloudworksNetwork.Operation.TEAM_ACCESS || operation == CloudworksNetwork.Operation.TEAM_REMOVE || operation == CloudworksNetwork.Operation.TEAM_OWNER
                    || operation == CloudworksNetwork.Operation.TEAM_JOIN) && selected == null) {
            container.sendData("cloudworks.team.error.invalid_action");
            return;
        }
        boolean queued = CloudworksTeamManager.submit(() -> {
            CloudworksTeamRegistry registry = CloudworksTeamContext.registry();
            if (!Objects.equals(expectedTeam, registry.owner(actor))) {
                throw new IllegalArgumentException("cloudworks.team.error.changed");
            }
            switch (operation) {
                case TEAM_ACCESS -> {
                    // The text must be "1" to allow the selected member or "0" to deny them.
                    if (!"0".equals(text) && !"1".equals(text)) {
                        throw new IllegalArgumentException("cloudworks.team.error.invalid_action");
                    }
                    registry.setAllowed(actor, expectedTeam, selected, "1".equals(text));
                }
                case TEAM_CREATE -> registry.create(actor, textName(text, actorName), textColor(text), textMode(text));
                case TEAM_JOIN -> registry.join(actor, actorName, selected);
                case TEAM_REMOVE -> registry.removeMember(actor, expectedTeam, selected);
                case TEAM_REQUEST_JOIN -> registry.requestJoin(actor, actorName, selected);
                case TEAM_APPROVE_JOIN -> registry.approveJoin(actor, expectedTeam, selected);
                case TEAM_DENY_JOIN -> registry.denyJoin(actor, expectedTeam, selected);
                case TEAM_SET_MODE -> registry.setJoinMode(actor, expectedTeam, CloudworksTeam.JoinMode.valueOf(text));
                // The text is parsed as unsigned hex, so "ff4f7fff" becomes 0xFF4F7FFF.
                case TEAM_SET_COLOR -> registry.setColor(actor, expectedTeam, Integer.parseUnsignedInt(text, 16));
                case TEAM_IMPORT -> {
                    if (external == null) {
                        throw new IllegalArgumentException("cloudworks.team.error.ftb_required");
                    }
                    registry.importMembers(actor, external);
                }
                case TEAM_LEAVE -> registry.leave(actor);
                case TEAM_RENAME -> registry.rename(actor, expectedTeam, text);
                case TEAM_OWNER -> registry.transferOwner(actor, selected);
                case TEAM_DISSOLVE -> {
                    // Taken before dissolving so the team's name is still available to
                    // markTeamDissolved.
                    CloudworksTeamSnapshot before = registry.snapshot(expectedTeam);
                    UUID dissolved = registry.dissolve(actor);
                    CloudworksPlayerDataManager.INSTANCE.markTeamDissolved(dissolved, before.name(), (short) 0, actor);
                }
                default -> throw new IllegalArgumentException("cloudworks.team.error.invalid_action");
            }
            // Looked up again because create, join, leave and dissolve can change the actor's
            // team.
            UUID team = registry.owner(actor);
            if (team != null) {
                CloudworksPlayerDataManager.INSTANCE.enable(team);
            }
        }, status -> {
            // Drops the status if the player has since switched to another container.
            if (player.field_71070_bA != container) {
                return;
            }
            if (!container.func_75145_c(player)) {
                player.func_71053_j();
                player.func_145747_a(new TextComponentTranslation(status));
            } else {
                container.sendData(status);
            }
        });
        // A refused submission runs neither the task nor the callback, so the busy status is sent
        // directly.
        if (!queued) {
            container.sendData("cloudworks.error.busy");
        }
    }

    /**
     * Create text has the form name|color|mode. For example, "Base|ff00ff00|AUTO_JOIN" gives the
     * name "Base". Null or empty text gives "<actor>'s Cloudworks", and checkedName runs later in
     * the registry.
     */
    private static String textName(String text, String fallback) {
        if (text == null || text.isEmpty()) {
            return fallback + "'s Cloudworks";
        }
        return text.split("\\|", -1)[0];
    }

    private static int textColor(String text) {
        try {
            // Splitting with -1 keeps empty fields, so "Base|" yields an empty color that fails to
            // parse. Null text fails the same way, and both fall back to the default.
            return Integer.parseUnsignedInt(text.split("\\|", -1).length > 1 ? text.split("\\|", -1)[1] : "ff4f7fff", 16);
        } catch (RuntimeException invalid) {
            return 0xFF4F7FFF;
        }
    }

    private static CloudworksTeam.JoinMode textMode(String text) {
        try {
            String[] parts = text.split("\\|", -1);
            // Missing, null or unknown modes fall back to APPROVAL.
            return parts.length > 2 ? CloudworksTeam.JoinMode.valueOf(parts[2]) : CloudworksTeam.JoinMode.APPROVAL;
        } catch (RuntimeException invalid) {
            return CloudworksTeam.JoinMode.APPROVAL;
        }
    }
}
