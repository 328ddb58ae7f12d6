/*
 * Types /cloudworks and /cloudworks-team commands as logged-in players and checks their replies
 * and effects. "enable" must change the player's capability and the stored record together. Bad
 * arguments, unknown players and non-operators each get a specific message, and tab completion
 * offers subcommands and online names. An offline unlock is read back after a restart, and the
 * runtime report shows the player's phase and tick debt. A team join request filed by command must
 * be approvable by the team's owner, after which "leave" removes the player's team owner.
 */
package mekanism.cloudworks.common.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.capability.CloudworksCapabilities;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.team.CloudworksTeam;
import mekanism.cloudworks.common.team.CloudworksTeamContext;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import org.junit.jupiter.api.Test;

/** /cloudworks enable, offlineunlock and runtime, and /cloudworks-team, typed by players. */
class CloudworksCommandsTest {

    /**
     * Shared singleton store, checked directly instead of through command output.
     */
    private static final CloudworksPlayerDataManager STORE = CloudworksPlayerDataManager.INSTANCE;

    @Test
    void enableSwitchesCapabilityAndRecordTogether() throws Exception {
        StandInGame game = StandInGame.boot();
        // Dee is made operator and Eve is not, so commands about Eve are run by someone else.
        game.run("login Eve", "login Dee", "op Dee");
        EntityPlayerMP eve = game.host.server().func_184103_al().func_152612_a("Eve");
        assertTrue(game.run("/cloudworks enable Eve true").contains("Cloudworks enabled for Eve."));
        // Each enable must update both the capability on the online player and the stored record;
        // checking only one would miss the two drifting apart.
        assertTrue(eve.getCapability(CloudworksCapabilities.ENABLED, null).isEnabled());
        assertTrue(STORE.recordEnabled(eve.func_110124_au()));
        assertTrue(game.run("/cloudworks enable Eve false").contains("Cloudworks disabled for Eve."));
        assertFalse(eve.getCapability(CloudworksCapabilities.ENABLED, null).isEnabled());
        assertFalse(STORE.recordEnabled(eve.func_110124_au()));
    }

    @Test
    void refusalsAnswerWithTheirMessages() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Fay", "login Gus", "op Gus");
        assertTrue(game.run("/cloudworks enable Fay maybe").contains("'maybe' is neither true nor false"));
        assertTrue(game.run("/cloudworks enable Nobody true").contains("No online player named 'Nobody'"));
        assertTrue(game.run("/cloudworks enable Fay").contains("/cloudworks enable needs 2 arguments"));
        // Fay is not an operator, so switching to her makes runtime refuse with the permission
        // message.
        assertTrue(game.run("as Fay", "/cloudworks runtime").contains("You are not allowed to use this command"));
        game.run("as Gus");
        List<String> completions = game.host.server().func_71187_D().func_180524_a(game.host.actor(), "/cloudworks e", null);
        // Completion of "/cloudworks e" must give exactly one candidate, so any new subcommand
        // starting with "e" changes this list.
        assertEquals(List.of("enable"), completions);
        // After "enable", completion offers online player names matching the prefix.
        assertTrue(game.host.server().func_71187_D().func_180524_a(game.host.actor(), "/cloudworks enable F", null).contains("Fay"));
    }

    @Test
    void offlineUnlockSurvivesARestart() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Hal", "op Hal", "/cloudworks enable Hal true");
        assertTrue(game.run("/cloudworks offlineunlock Hal true").contains("Offline processing unlock updated for Hal."));
        game.run("restart");
        // Read from the store after the restart, so the unlock must have been written to disk, not
        // just kept in memory.
        assertTrue(STORE.getOrCreate(EntityPlayer.func_175147_b("Hal")).offlineProcessingUnlocked());
    }

    @Test
    void runtimeReportsStatisticsAndThePlayersPhase() throws Exception {
        StandInGame game = StandInGame.boot();
        String out = game.run("login Ida", "op Ida", "tick 3", "/cloudworks runtime Ida");
        assertTrue(out.contains("Runtime: 0 pending"), out);
        // With no lines and no work, the runtime reports nothing pending, an idle phase and zero
        // tick debt.
        assertTrue(out.contains("Ida: phase idle, tick debt 0"), out);
    }

    @Test
    void teamCommandFilesAJoinRequestAndLeaves() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Jo", "login Kim");
        UUID jo = EntityPlayer.func_175147_b("Jo");
        UUID kim = EntityPlayer.func_175147_b("Kim");
        // The team is created directly through the registry with Jo as owner and APPROVAL join
        // mode, so joining needs the owner's approval.
        UUID team = CloudworksTeamContext.registry().create(jo, "Builders", 0x336699, CloudworksTeam.JoinMode.APPROVAL);
        // A join argument that does not parse as a UUID answers with the usage text.
        assertTrue(game.run("/cloudworks-team join not-a-uuid").contains("Usage: /cloudworks-team"));
        game.run("/cloudworks-team join " + team, "tick");
        // The approval succeeds only because the command above filed Kim's join request first.
        assertTrue(CloudworksTeamContext.registry().approveJoin(jo, team, kim));
        assertTrue(game.run("/cloudworks-team info").contains("Team: Builders (id " + team + ")"));
        game.run("/cloudworks-team leave", "tick");
        // After leaving, Kim has no team owner at all.
        assertEquals(null, CloudworksTeamContext.owner(kim));
    }
}
