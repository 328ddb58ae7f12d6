package mekanism.cloudworks.common.team;

import static mekanism.cloudworks.common.team.TeamPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** A member's team terminal (GUI 4) works on the team's shared cloud, while the member may access it. */
class TeamCloudTest {

    @Test
    void memberWorksOnTheSharedCloudUntilAccessIsTaken() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run(terminal("Alex"));
        game.run(OPEN_MODE, CREATE, "tick 2", "gui close");
        game.run(terminal("Blake"));
        game.run(joinRow(0), "tick 2");
        UUID team = CloudworksTeamContext.owner(id(game, "Blake"));
        // Blake's "New Line" lands in the team cloud, and Alex's team terminal shows it
        game.run("gui click 318 38", "tick 2");
        assertEquals(1, CloudworksPlayerDataManager.INSTANCE.loadIfExists(team).lineIds().size());
        assertNull(CloudworksPlayerDataManager.INSTANCE.loadIfExists(id(game, "Blake")));
        String alex = game.run("as Alex", "use", "tick 2", "gui");
        assertTrue(alex.contains("Lines 1/1") && alex.contains("Production Line 1"), alex);

        // Alex takes Blake's access (no screen sends TEAM_ACCESS: it goes out as the client would send it)
        ContainerCloudworks client = (ContainerCloudworks) Minecraft.func_71410_x().field_71439_g.field_71070_bA;
        client.sendAction(CloudworksNetwork.Operation.TEAM_ACCESS, id(game, "Blake"), "0");
        game.run("tick 2");
        assertFalse(teamOf(game, "Blake").allowed(id(game, "Blake")));
        // Blake's terminal no longer opens the team cloud
        game.run("as Blake", "use", "tick 2");
        assertTrue(game.run("gui").contains("no screen"));
    }
}
