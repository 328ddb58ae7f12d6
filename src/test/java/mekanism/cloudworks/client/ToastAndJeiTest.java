package mekanism.cloudworks.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import org.junit.jupiter.api.Test;

/**
 * A dissolved team's member is shown the toast. JEI's lookup finds the warehouse resource under the mouse, and
 * an ingredient dragged from JEI onto a resource grid is added there.
 */
class ToastAndJeiTest {

    @Test
    void aMemberSeesTheDissolvedTeamToastWhenTheClientPlaysThem() throws Exception {
        StandInGame game = StandInGame.boot();
        // Tess founds an open team at the team terminal, Uma joins it, Tess dissolves it in the team window (two clicks)
        game.run("login Tess", "give team_cloudworks_terminal", "use", "tick 2", "gui click 260 130", "gui click 260 195", "tick 2",
              "gui close", "login Uma", "give team_cloudworks_terminal", "use", "tick 2", "gui click 60 85", "tick 2", "gui close");
        game.run("as Tess", "use", "tick 2", "gui click 410 25", "tick 2", "gui click 120 60", "tick 2", "gui click 150 150", "tick 1",
              "gui click 150 150", "tick 2");
        String seen = game.run("as Uma", "tick 1");
        assertTrue(seen.contains("toast Cloud Team | Team Tess's Cloudworks was dissolved by Tess."), seen);
    }

    @Test
    void jeiLooksUpThePaperUnderTheMouseInTheWarehousesWindow() throws Exception {
        StandInGame game = StandInGame.boot();
        // 40 paper through an input port into the receiving warehouse; the terminal's warehouses tab shows its cell at 55,49
        game.run("login Vi", "op Vi", "/cloudworks enable Vi true", "give cloud_input", "place 0 64 0", "tick 2",
              "push 0 64 0 north paper 40", "tick 260", "give portable_cloudworks_terminal", "use", "tick 3", "gui click 5 102", "tick 3");
        assertTrue(game.run("jei lookup 60 54").contains("ingredient 1 x minecraft:paper"));
    }

    @Test
    void paperDraggedFromJeiOntoAPortsFilterGridBecomesAFilter() throws Exception {
        StandInGame game = StandInGame.boot();
        // the filter window behind an input port's QIO filter tab (see PortScreensTest); its grid starts at 120,75
        String window = game.run("login Ugo", "op Ugo", "/cloudworks enable Ugo true", "give cloud_input", "place 0 64 0", "tick 2",
              "give qio_download_upgrade", "sneak true", "click 0 64 0", "sneak false", "click 0 64 0", "tick 2", "gui click 110 133",
              "tick 3", "jei drag paper 150 80", "tick 3", "gui");
        assertTrue(window.contains("item 1 x minecraft:paper at 121,76"), window);
    }
}
