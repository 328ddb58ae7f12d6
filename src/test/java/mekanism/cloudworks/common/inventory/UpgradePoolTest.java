package mekanism.cloudworks.common.inventory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** Upgrades put into slot 3 of the upgrade window go into the cloud's pool; Uninstall brings one back to slot 4. */
class UpgradePoolTest {

    @Test
    void upgradesGoIntoThePoolAndComeBack() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Fay", "op Fay", "/cloudworks enable Fay true", "give portable_cloudworks_terminal", "select 6",
              "give mekanism:speedupgrade 3", "select 0", "use", "tick 5", "gui click 5 76", "tick 3",
              // hotbar slot 6 of the inventory window onto upload slot 3 (window at 114,22 brought back to the front)
              "gui click 400 25", "gui click 373 106", "gui click 150 25", "gui click 259 48", "tick 3");
        assertFalse(game.run("inv").contains("speedupgrade"));
        // the client shows slot 3 as the server has it: emptied by the upload
        assertTrue(((ContainerCloudworks) Minecraft.func_71410_x().field_71439_g.field_71070_bA)
              .getTerminalSlot(ContainerCloudworks.SLOT_UPGRADE_IN).func_75211_c().func_190926_b());
        assertTrue(game.run("gui").contains("Mekanism Speed Upgrade \u00d73"));
        // select the speed entry, Uninstall, then slot 4 into hotbar slot 7
        String out = game.run("gui click 130 42", "tick 2", "gui click 219 82", "tick 3", "gui");
        assertTrue(out.contains("In pool: 2"), out);
        game.run("gui click 259 102", "gui click 400 25", "gui click 391 106", "tick 2");
        assertTrue(game.run("inv").contains("slot 7: 1 x mekanism:speedupgrade"));
        out = game.run("gui close", "restart", "login Fay", "use", "tick 5", "gui click 5 76", "tick 3", "gui");
        assertTrue(out.contains("Mekanism Speed Upgrade \u00d72"), out);
    }
}
