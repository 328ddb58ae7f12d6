/*
 * Walks a leader through the team window's requests and operations tabs, then checks the results
 * in the team registry. Alex creates the team, three players ask to join, and Alex approves or
 * denies each request. Alex then renames the team, sets its colour and join mode, removes a member
 * and hands the team to Blake before leaving by command. Blake then dissolves the team. Each step
 * depends on the one before it, because later clicks use the rows and the leader that earlier
 * steps left behind.
 */
package mekanism.cloudworks.common.team;

import static mekanism.cloudworks.common.team.TeamPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import org.junit.jupiter.api.Test;

/** The leader manages the team from the team tab's window (GUI 4); members leave by command. */
class TeamManagementTest {

    /**
     * Builds n backspace commands as one varargs array, so a single run can clear up to n
     * characters from a text field.
     */
    private static String[] backspaces(int n) {
        return Collections.nCopies(n, "gui key BACK").toArray(new String[0]);
    }

    @Test
    void leaderManagesTheTeamFromTheTeamWindow() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run(terminal("Alex"));
        game.run(CREATE, "tick 2", "gui close");
        // Each player clicks the first join row, which lists Alex's team as the only team.
        for (String name : new String[]{"Blake", "Casey", "Dana"}) {
            game.run(terminal(name));
            game.run(joinRow(0), "tick 2", "gui close");
        }
        UUID team = CloudworksTeamContext.owner(id(game, "Alex"));
        // CREATE without OPEN_MODE makes the team need approval, so all three joins wait as
        // requests.
        assertEquals(3, teamOf(game, "Alex").requests().size());

        // requests tab: approve Blake, deny Casey, approve Dana
        String window = game.run("as Alex", "use", "tick 2", TEAM_TAB, "tick 2", "gui click 120 30", "tick 2", "gui");
        assertTrue(window.contains("window RequestsWindow") && window.contains("Casey"), window);
        // Each handled request leaves the list, so the next one moves up into the first row at
        // 160,50; 150,195 approves and 220,195 denies.
        game.run("gui click 160 50", "tick 1", "gui click 150 195", "tick 2");
        game.run("gui click 160 50", "tick 1", "gui click 220 195", "tick 2");
        game.run("gui click 160 50", "tick 1", "gui click 150 195", "tick 2", "gui close");
        CloudworksTeamSnapshot snapshot = CloudworksTeamContext.registry().snapshot(team);
        assertTrue(snapshot.contains(id(game, "Blake")) && snapshot.contains(id(game, "Dana")));
        assertFalse(snapshot.contains(id(game, "Casey")));
        assertTrue(snapshot.requests().isEmpty());

        // rename, colour, join mode
        game.run("gui click 200 27");
        // Clears the old name, which is up to 20 characters, before the new one is typed.
        game.run(backspaces(20));
        game.run("gui type Base", "tick 1", "gui click 266 27", "tick 2");
        game.run("gui click 199 48", "tick 1", "gui click 150 109");
        // Eight backspaces clear an eight-digit hex colour; ff00ff00 is read as ARGB 0xFF00FF00.
        game.run(backspaces(8));
        game.run("gui type ff00ff00", "gui click 150 136", "tick 2");
        game.run("gui click 200 70", "tick 2");
        snapshot = CloudworksTeamContext.registry().snapshot(team);
        assertEquals("Base", snapshot.name());
        assertEquals(0xFF00FF00, snapshot.color);
        assertEquals(CloudworksTeam.JoinMode.DISABLED, snapshot.joinMode);

        // remove Dana (third row of the member list)
        game.run("gui click 160 " + (125 + 2 * 28 + 5), "tick 1", "gui click 150 220", "tick 2");
        // The removal click was at y 186: 125 to the first row, plus two rows of 28, plus 5 into
        // the third row.
        assertFalse(CloudworksTeamContext.registry().snapshot(team).contains(id(game, "Dana")));

        // operations: hand the team to Blake (two clicks), then Alex leaves by command
        game.run("gui click 120 60", "tick 2", "gui click 150 127", "tick 2");
        // Handing the team over takes two clicks on the same button; the first one only arms it.
        game.run("gui click 160 50", "tick 1", "gui click 150 195", "tick 1", "gui click 150 195", "tick 2");
        assertEquals(id(game, "Blake"), CloudworksTeamContext.registry().snapshot(team).owner());
        // Alex is no longer the leader, so the leave command succeeds and answers in chat.
        assertTrue(game.run("gui close", "gui close", "/cloudworks-team leave", "tick 2").contains("[chat Alex] Saved."));
        assertNull(CloudworksTeamContext.owner(id(game, "Alex")));

        // Blake dissolves it (two clicks)
        game.run("as Blake", "use", "tick 2", TEAM_TAB, "tick 2", "gui click 120 60", "tick 2");
        // Dissolving also takes two clicks on the same spot.
        game.run("gui click 150 150", "tick 1", "gui click 150 150", "tick 2");
        assertNull(CloudworksTeamContext.owner(id(game, "Blake")));
        // the estate waits for the leader who dissolved it; the registry is saved
        assertEquals(team, CloudworksPlayerDataManager.INSTANCE.findDissolvedTeam(id(game, "Blake")));
        // The stream from Files.walk keeps directory handles open, so try-with-resources closes
        // it.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(game.dir.toPath())) {
            assertTrue(files.anyMatch(path -> path.endsWith("teams.dat")));
        }
    }
}
