/*
 * Checks that FTB Library's team commands drive the mod's own teams. Creating an FTB team yields a
 * team with the same name and owner, joining makes the team's id the joiner's owner context, and
 * leaving clears it. Each command is followed by ticks so the events can arrive.
 */
package mekanism.cloudworks.common.team;

import static mekanism.cloudworks.common.team.TeamPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import org.junit.jupiter.api.Test;

/** With FTB Library, its team events reach the mod's teams. */
class FtbTeamSyncTest {

    @Test
    void ftbTeamsBecomeCloudworksTeams() throws Exception {
        StandInGame game = StandInGame.boot("ftblib");
        game.run("login Alex", "login Blake", "as Alex", "ftb create guild", "tick 2");
        CloudworksTeamSnapshot team = teamOf(game, "Alex");
        assertEquals("guild", team.name());
        assertEquals(id(game, "Alex"), team.owner());
        assertTrue(game.run("as Blake", "ftb join guild", "tick 2", "/cloudworks-team info").contains("Team: guild"));
        UUID id = team.id();
        // Blake's owner context is now the team id, not his own id.
        assertEquals(id, CloudworksTeamContext.owner(id(game, "Blake")));
        game.run("ftb leave", "tick 2");
        assertNull(CloudworksTeamContext.owner(id(game, "Blake")));
    }
}
