package mekanism.cloudworks.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.CloudworksEnabled;
import mekanism.cloudworks.common.capability.CloudworksCapabilities;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import net.minecraft.entity.player.EntityPlayer;
import org.junit.jupiter.api.Test;

/** Server start and stop on the world folder, the players tracked and the heartbeat. */
class CloudworksWorldTest {

    /**
     * The single shared player data store; every test reads the same instance, so each starts from
     * a freshly booted game.
     */
    private static final CloudworksPlayerDataManager STORE = CloudworksPlayerDataManager.INSTANCE;

    @Test
    void anEnabledCloudAndItsLineSurviveARestart() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Ann", "op Ann", "/cloudworks enable Ann true", "give portable_cloudworks_terminal", "use", "tick",
              "gui click 320 40", "tick 2", "gui close");
        UUID ann = game.host.actor().func_110124_au();
        assertEquals(1, STORE.lines(ann).size());
        UUID line = STORE.lines(ann).get(0).lineId();
        // The save file path is keyed by the player's UUID, so it exists only once the enabled
        // cloud has been written.
        assertTrue(new File(game.dir, "world/cloudworks/data/" + ann + "/cloud.dat").isFile());

        String restart = game.run("restart", "login Ann", "/cloudworks runtime Ann");
        assertTrue(restart.contains("server stopped"));
        assertTrue(STORE.recordEnabled(ann));
        // The same line id after the restart shows the line was reloaded, not recreated.
        assertEquals(line, STORE.lines(ann).get(0).lineId());
        assertTrue(restart.contains("Ann: phase"), restart);
    }

    @Test
    void thePlayersFlagIsKeptInThePlayerFile() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Bob", "op Bob", "/cloudworks enable Bob true", "logout");
        // Checked while Bob is offline, using the UUID that func_175147_b gives for the name, so
        // the record comes from storage and not from a live player.
        assertTrue(STORE.recordEnabled(EntityPlayer.func_175147_b("Bob")));
        game.run("login Bob");
        CloudworksEnabled flag = game.host.actor().getCapability(CloudworksCapabilities.ENABLED, null);
        assertTrue(flag.isEnabled());
        game.run("/cloudworks enable Bob false", "logout", "login Bob");
        assertFalse(game.host.actor().getCapability(CloudworksCapabilities.ENABLED, null).isEnabled());
    }

    @Test
    void theDayClockFollowsOverworldTime() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("tick");
        long time = game.host.server().func_130014_f_().func_72820_D();
        // The simulated tick is the overworld time modulo one day of 24000 ticks, plus one, so it
        // runs from 1 to 24000; time 1000 gives 1001, and time 24000 gives 1 again.
        assertEquals(time % 24_000 + 1, STORE.simulatedTick());
        game.run("tick 5");
        assertEquals((time + 5) % 24_000 + 1, STORE.simulatedTick());
    }
}
