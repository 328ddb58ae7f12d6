package mekanism.cloudworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import org.junit.jupiter.api.Test;

/**
 * The line editor's windows, each opened from the start and worked with one control. A new line opens
 * in edit mode; the palette is the icon at 5,136 (window at 295,24, first slot at 304,83, Place Node at 304,193); a
 * placed node sits at the canvas centre, 225,124.
 */
class LineEditorScreensTest {

    /** NAME uploads two machines into the cache (the cache window's path), creates a line and opens the palette. */
    private static void editorWithPalette(StandInGame game, String name) {
        game.run("login " + name, "op " + name, "/cloudworks enable " + name + " true", "give portable_cloudworks_terminal",
              "give mekanism:machineblock 2 0", "use", "tick 5", "gui click 5 25", "tick 2",
              "gui click 400 25", "gui click 283 106", "gui click 115 169", "tick 2", "gui click 170 170", "tick 5",
              "gui close", "use", "tick 3", "gui click 320 40", "tick 5", "gui click 10 140", "tick 2");
    }

    private static ProductionLineData line(StandInGame game) {
        return CloudworksPlayerDataManager.INSTANCE.lines(game.host.actor().func_110124_au()).get(0);
    }

    @Test
    void paletteMachineNodeWindowDisablesTheNode() throws Exception {
        StandInGame game = StandInGame.boot();
        editorWithPalette(game, "Pia");
        assertTrue(game.run("gui").contains("item 1 x mekanism:machineblock at 304,83"));
        // a palette slot, Place Node, then a double-click on the node opens its machine window
        game.run("gui click 310 88", "tick 1", "gui click 350 200", "tick 1", "gui key ESCAPE", "tick 1",
              "gui click 225 124", "gui click 225 124", "tick 2");
        String window = game.run("gui");
        assertTrue(window.contains("window GuiLineMachineWindow") && window.contains("button Enable Node at 43,159 99x18 (inactive)"), window);
        game.run("gui click 160 165", "tick 2");
        assertTrue(game.run("gui").contains("button Enable Node at 43,159 99x18\n"));
        game.run("gui key ESCAPE", "gui click 320 10", "tick 5");
        assertEquals(1, line(game).machines().size());
        assertFalse(line(game).machines().get(0).configuredActive());
    }

    @Test
    void channelWindowTakesAResourceFromThePicker() throws Exception {
        StandInGame game = StandInGame.boot();
        editorWithPalette(game, "Quinn");
        // the Channels page, its first channel placed and opened
        assertTrue(game.run("gui click 280 60", "tick 1", "gui").contains("item 1 x mekanism:qio_importer at 304,83"));
        game.run("gui click 310 88", "tick 1", "gui click 350 200", "tick 1", "gui key ESCAPE", "tick 1",
              "gui click 225 124", "gui click 225 124", "tick 2");
        assertTrue(game.run("gui").contains("window GuiLineChannelWindow"));
        // Select Resources opens the picker on the client catalogue; search, then the one hit
        String picker = game.run("gui click 80 150", "tick 5", "gui click 150 55", "gui type fish", "tick 2", "gui");
        assertTrue(picker.contains("window GuiLineResourcePickerWindow") && picker.contains("item 1 x minecraft:fish at 115,70"), picker);
        assertTrue(game.run("gui click 120 75", "tick 2", "gui").contains("text item.fish.cod.raw.name"));
        game.run("gui key ESCAPE", "gui key ESCAPE", "gui click 320 10", "tick 5");
        assertEquals(1, line(game).channels().size());
        assertTrue(line(game).channels().get(0).resources().keySet().iterator().next().getPayload().toString().contains("minecraft:fish"));
    }

    @Test
    void lineWindowsOpenFromTheirIconsAndTheEnergyGateReachesTheLine() throws Exception {
        StandInGame game = StandInGame.boot();
        editorWithPalette(game, "Rex");
        game.run("gui key ESCAPE");
        assertTrue(game.run("gui click 10 56", "tick 2", "gui").contains("window GuiLineStateWindow"));
        assertTrue(game.run("gui key ESCAPE", "gui click 10 77", "tick 2", "gui").contains("window GuiLineUpgradeWindow"));
        assertTrue(game.run("gui key ESCAPE", "gui click 10 98", "tick 2", "gui").contains("window GuiCloudWarehousesWindow"));
        assertTrue(game.run("gui key ESCAPE", "gui click 10 161", "tick 2", "gui").contains("text 0 types, 0 machines"));
        assertTrue(game.run("gui key ESCAPE", "gui click 10 119", "tick 2", "gui").contains("button Line to Sending at 145,185"));
        assertFalse(line(game).energyFlowLineToSending());
        game.run("gui click 150 190", "tick 1", "gui key ESCAPE", "gui click 320 10", "tick 5");
        assertTrue(line(game).energyFlowLineToSending());
    }
}
