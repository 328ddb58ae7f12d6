/*
 * Checks that the portable terminal is refused for a player who is not enabled and that no screen
 * opens. After enabling and one work rate card, it checks that the terminal opens the cloud screen
 * and that the client container holds a session and the server's overview. Finally it clicks the
 * terminal's own hotbar slot and checks that nothing reaches the cursor.
 */
package mekanism.cloudworks.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The portable terminal opens GUI 0 for an enabled player, and the screen gets the cloud's data. */
class PortableTerminalTest {

    @Test
    void theTerminalOpensOnlyForAnEnabledPlayerAndReceivesTheCloud() throws Exception {
        StandInGame game = StandInGame.boot();
        String out = game.run("login Bo", "give portable_cloudworks_terminal", "use");
        assertTrue(out.contains("[chat Bo] Cloudworks is not enabled for you."), out);
        // No current client screen shows that the refused use opened nothing.
        assertNull(Minecraft.func_71410_x().field_71462_r);

        // The work rate card in slot 1 is used before the terminal, so the screen's data can be
        // checked against a raised value. The five ticks let the open and the data reach the
        // client.
        out = game.run("op Bo", "/cloudworks enable Bo true", "give cloud_work_rate_upgrade_card", "select 1", "use",
              "select 0", "use", "tick 5", "gui");
        assertTrue(out.contains("screen GuiCloudworksCloud") && out.contains("Lines 0/1"), out);
        ContainerCloudworks container = (ContainerCloudworks) Minecraft.func_71410_x().field_71439_g.field_71070_bA;
        assertNotNull(container.session());
        // A work rate of 2 in the client's overview shows that the card's effect was sent to the
        // screen.
        assertEquals(2, container.guiData().overview.workRate);
        // the terminal's own hotbar slot is locked: clicking it picks nothing up
        game.run("gui click 5 25", "tick 2", "gui click 400 25", "gui click 265 106", "tick 2");
        // An empty cursor stack means the click on the terminal's slot picked nothing up.
        assertTrue(Minecraft.func_71410_x().field_71439_g.field_71071_by.func_70445_o().func_190926_b());
        // The terminal is still in slot 0 after the clicks.
        assertTrue(game.run("inv").contains("slot 0: 1 x cloudworks:portable_cloudworks_terminal"));
    }
}
