package mekanism.cloudworks.common.team;

import static mekanism.cloudworks.common.team.TeamPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.inventory.ContainerCloudTeamJoin;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The team rules: team names on create, the join modes, and the join screen's refresh limit. */
class TeamRulesTest {

    private static final String CLOSED_MODE = "gui click 260 165", REFRESH = "gui click 200 66";

    /** The open join screen's container on the client: what the screen sends, with values the screen itself would not let through. */
    private static ContainerCloudTeamJoin joinScreen() {
        return (ContainerCloudTeamJoin) Minecraft.func_71410_x().field_71439_g.field_71070_bA;
    }

    @Test
    void createRefusesBadNamesAndKeepsTheTrimmedName() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run(terminal("Nora"));
        String x63 = "x".repeat(63);
        for (String bad : new String[]{"   ", "  " + x63, "Base\u0007"}) {
            joinScreen().create(bad, 0xFF4F7FFF, "AUTO_JOIN");
            String screen = game.run("tick 2", "gui");
            assertTrue(screen.contains("Invalid name."), bad + ": " + screen);
            assertNull(CloudworksTeamContext.owner(id(game, "Nora")), bad);
        }
        joinScreen().create(" " + x63, 0xFF4F7FFF, "AUTO_JOIN");
        assertTrue(game.run("tick 2", "gui").contains("screen GuiCloudworksCloud"));
        assertEquals(x63, teamOf(game, "Nora").name());
    }

    @Test
    void joinModesDecideWhetherAJoinIsRefusedRequestedOrDone() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run(terminal("Alex"));
        game.run(CLOSED_MODE, CREATE, "tick 2", "gui close");
        game.run(terminal("Dana"));
        game.run(CREATE, "tick 2", "gui close");
        game.run(terminal("Cole"));
        game.run(OPEN_MODE, CREATE, "tick 2", "gui close");
        UUID closed = teamOf(game, "Alex").id(), approval = teamOf(game, "Dana").id(), open = teamOf(game, "Cole").id();

        game.run(terminal("Bea"));
        String list = game.run("gui");
        assertFalse(list.contains("Alex ·"), "a closed team is not offered: " + list);
        assertTrue(list.contains("Dana ·") && list.contains("Cole ·"), list);
        joinScreen().join(closed, false);
        assertTrue(game.run("tick 2", "gui").contains("This team is not accepting members."));
        joinScreen().join(closed, true);
        assertTrue(game.run("tick 2", "gui").contains("This team is not accepting members."));
        assertFalse(teamOf(game, "Alex").requests().containsKey(id(game, "Bea")));
        joinScreen().join(approval, false);
        assertTrue(game.run("tick 2", "gui").contains("This team needs approval to join."));
        assertFalse(teamOf(game, "Dana").requests().containsKey(id(game, "Bea")));
        assertNull(CloudworksTeamContext.owner(id(game, "Bea")));
        // a request to an open team joins at once
        joinScreen().join(open, true);
        assertTrue(game.run("tick 2", "gui").contains("screen GuiCloudworksCloud"));
        assertEquals(open, CloudworksTeamContext.owner(id(game, "Bea")));
        assertTrue(teamOf(game, "Cole").requests().isEmpty());
    }

    @Test
    void aSecondListRefreshWithinTenTicksIsRefusedAsBusy() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run(terminal("Eve"));
        assertTrue(game.run(REFRESH, "tick 2", "gui").contains("The server is busy; try again."));
        assertFalse(game.run("tick 10", REFRESH, "tick 2", "gui").contains("busy"));
    }
}
