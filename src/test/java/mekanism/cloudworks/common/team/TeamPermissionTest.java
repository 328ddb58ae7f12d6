package mekanism.cloudworks.common.team;

import static mekanism.cloudworks.common.team.TeamPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork.Operation;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The team permission rule: the owner's team actions, sent by a member, are refused and the refusal comes back as the screen's status. */
class TeamPermissionTest {

    private static final String REFUSED = "Only the team owner can do that.";

    private static ContainerCloudworks screen() {
        return (ContainerCloudworks) Minecraft.func_71410_x().field_71439_g.field_71070_bA;
    }

    /**
     * What the team window would send, from the member's open team screen (a member's window has no such controls); returns
     * the team window's text once the answer arrives. The screen's periodic refresh clears a team status, so the action is
     * sent right after one.
     */
    private static String send(StandInGame game, Operation operation, UUID selected, String value) {
        for (int i = 0; i < 25 && !screen().status().isEmpty(); i++) {
            game.run("tick 1");
        }
        screen().sendAction(operation, selected, value);
        for (int i = 0; i < 5 && screen().status().isEmpty(); i++) {
            game.run("tick 1");
        }
        return game.run("gui");
    }

    @Test
    void membersCannotRenameSetModeRemoveRestrictOrDissolve() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run(terminal("Alex"));
        game.run(OPEN_MODE, CREATE, "tick 2", "gui close");
        game.run(terminal("Bea"));
        game.run(joinRow(0), "tick 2", "gui close");
        game.run(terminal("Cole"));
        game.run(joinRow(0), "tick 2", "gui close", "as Bea", "use", "tick 2", TEAM_TAB, "tick 2");
        UUID team = teamOf(game, "Alex").id();

        assertTrue(send(game, Operation.TEAM_RENAME, null, "Mine").contains(REFUSED));
        assertTrue(send(game, Operation.TEAM_SET_MODE, null, "DISABLED").contains(REFUSED));
        assertTrue(send(game, Operation.TEAM_REMOVE, id(game, "Cole"), "").contains(REFUSED));
        assertTrue(send(game, Operation.TEAM_ACCESS, id(game, "Cole"), "0").contains(REFUSED));
        assertTrue(send(game, Operation.TEAM_DISSOLVE, null, "").contains(REFUSED));
        CloudworksTeamSnapshot after = CloudworksTeamContext.registry().snapshot(team);
        assertEquals("Alex's Cloudworks", after.name());
        assertEquals(CloudworksTeam.JoinMode.AUTO_JOIN, after.joinMode);
        assertTrue(after.contains(id(game, "Cole")) && CloudworksTeamContext.registry().isActive(team));
        assertEquals(team, CloudworksTeamContext.owner(id(game, "Cole")));
    }
}
