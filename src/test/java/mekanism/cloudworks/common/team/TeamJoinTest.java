package mekanism.cloudworks.common.team;

import static mekanism.cloudworks.common.team.TeamPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import org.junit.jupiter.api.Test;

/** A player without a team right-clicks the team terminal (GUI 6) and creates, joins or asks to join a team. */
class TeamJoinTest {

    @Test
    void createJoinAndRequestFromTheJoinScreen() throws Exception {
        StandInGame game = StandInGame.boot();
        String shown = game.run(terminal("Alex"));
        assertTrue(shown.contains("SUCCESS"));
        assertTrue(game.run("gui").contains("screen GuiCloudTeamJoin"));
        assertTrue(game.run("gui").contains("No teams to join."));
        assertNull(CloudworksTeamContext.owner(id(game, "Alex")));
        // Alex creates an open team; the team cloud opens (GUI 4)
        assertTrue(game.run(OPEN_MODE, CREATE, "tick 2", "gui").contains("screen GuiCloudworksCloud"));
        CloudworksTeamSnapshot alexTeam = teamOf(game, "Alex");
        assertEquals("Alex's Cloudworks", alexTeam.name());
        assertEquals(id(game, "Alex"), alexTeam.owner());
        assertEquals(CloudworksTeam.JoinMode.AUTO_JOIN, alexTeam.joinMode);

        // Dana creates a team that needs approval
        game.run(terminal("Dana"));
        game.run(CREATE, "tick 2");
        assertEquals(CloudworksTeam.JoinMode.APPROVAL, teamOf(game, "Dana").joinMode);

        // Blake sees both, with leader and mode, and joins the open one at once
        String list = game.run(terminal("Blake"));
        list = game.run("gui");
        assertTrue(list.contains("Alex · Open") && list.contains("Dana · Approval"), list);
        assertTrue(game.run(joinRow(0), "tick 2", "gui").contains("screen GuiCloudworksCloud"));
        assertEquals(alexTeam.id(), CloudworksTeamContext.owner(id(game, "Blake")));

        // Casey asks to join Dana's team: the request waits, Casey stays without a team
        game.run(terminal("Casey"));
        String requested = game.run(joinRow(1), "tick 2", "gui");
        assertTrue(requested.contains("Dana · Requested"), requested);
        assertTrue(teamOf(game, "Dana").requests().containsKey(id(game, "Casey")));
        assertNull(CloudworksTeamContext.owner(id(game, "Casey")));
        assertFalse(teamOf(game, "Dana").contains(id(game, "Casey")));
    }
}
