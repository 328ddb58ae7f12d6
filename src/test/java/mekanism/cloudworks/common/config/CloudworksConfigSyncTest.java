/*
 * Edits maxLines in the server config file while a game is running and follows the value. The
 * change is not applied on "config changed" but only at the next server restart. At login the
 * client uses the server's settings, and at logout it falls back to its own settings object.
 */
package mekanism.cloudworks.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import mekanism.cloudworks.StandInGame;
import org.junit.jupiter.api.Test;

/** The server's config reaches the client at login and leaves it at logout; a reload waits for the server to stop. */
class CloudworksConfigSyncTest {

    @Test
    void clientsUseTheServersValuesAndReloadsWaitForTheServerToStop() throws Exception {
        StandInGame game = StandInGame.boot();
        Path file = new File(game.dir, "config/cloudworks.cfg").toPath();
        Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
              .replace("I:maxLines=64", "I:maxLines=7").getBytes(StandardCharsets.UTF_8));
        game.run("config changed");
        // The edited file is noticed, yet the live value stays 64 while the server runs.
        assertEquals(64, CloudworksConfig.settings().maxLines);

        game.run("login Cid");
        assertEquals(64, CloudworksConfig.currentSettings().maxLines);
        game.run("logout");
        // After logout the client's current settings are the very same object as the local
        // settings, not a copy.
        assertSame(CloudworksConfig.settings(), CloudworksConfig.currentSettings());

        game.run("restart", "login Cid");
        // Only the restart applies 7, and the client picks it up at the next login.
        assertEquals(7, CloudworksConfig.settings().maxLines);
        assertEquals(7, CloudworksConfig.currentSettings().maxLines);
    }
}
