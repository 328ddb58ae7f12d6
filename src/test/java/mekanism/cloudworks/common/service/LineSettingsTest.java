package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.data.ProductionLineData;
import org.junit.jupiter.api.Test;

/**
 * In edit mode the identity window takes a name and a marker resource, and the state window's Start and Offline
 * On (the offline card was used) go into the draft; all of it reaches the line once saved. In
 * observer mode, while the player holds a line capacity card, the state window uses it up to raise the node buffer
 * multiplier. The Upgrades window moves speed and energy modules (uploaded through the upgrade window's slot 3) from the cloud pool
 * into the line and back; the pool and the line change only on Save.
 */
class LineSettingsTest {

    @Test
    void identityStateAndCapacityCard() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Ivy", "op Ivy", "/cloudworks enable Ivy true", "give cloud_offline_processing_card", "use");
        LineEditor editor = new LineEditor(game).open("Ivy", "mekanism:machineblock 1 0");
        editor.place(0, 0);
        // Line Identity (5,31): Select Resources at 150,50 (fish from the picker), the name field at 38,144, the check at 182,144
        game.run("gui click 10 35", "tick 1", "gui click 155 55", "tick 3", "gui click 150 55", "gui type fish", "tick 2",
              "gui click 120 75", "tick 1", "gui key ESCAPE", "gui click 60 149");
        for (int i = 0; i < 20; i++) {
            game.run("gui key BACK");
        }
        game.run("gui type Fishery", "gui click 187 149", "tick 1", "gui key ESCAPE");
        // Line State (5,52): Start at 38,75, Offline On at 38,96; only the draft changes until Save
        game.run("gui click 10 56", "tick 1", "gui click 45 80", "gui click 45 101", "tick 3", "gui key ESCAPE");
        assertFalse(editor.line().enabled());
        editor.save();
        ProductionLineData line = editor.line();
        assertEquals("Fishery", line.name());
        List<QIOResourceDescriptor> markers = CloudworksLineConfiguration.markers(line);
        assertEquals(1, markers.size());
        assertTrue(markers.get(0).getPayload().toString().contains("minecraft:fish"), markers.toString());
        assertTrue(line.enabled());
        assertTrue(line.runWhileOwnerOffline());

        // observer mode: hold the card, Line State (68,5), the card button at 38,117 (below the offline row)
        game.run("select 5", "give cloud_line_capacity_card 1", "gui click 72 10", "tick 2", "gui click 45 122");
        editor.terminal.tickUntilShown("text x2");
        assertEquals(2, editor.line().nodeBufferMultiplier());
        assertFalse(game.run("inv").contains("cloud_line_capacity_card"));
        assertTrue(editor.line().enabled());
    }

    @Test
    void capacityCardTakesTheOfflineRowWhileOfflineIsLocked() throws Exception {
        StandInGame game = StandInGame.boot();
        LineEditor editor = new LineEditor(game).open("Jay", "mekanism:machineblock 1 0");
        editor.place(0, 0);
        editor.save();
        // Line State (68,5) without the offline card: 70 high, the card button in the offline row (52+44), inside it
        String window = game.run("select 5", "give cloud_line_capacity_card 1", "gui click 72 10", "tick 2", "gui");
        assertTrue(window.contains("window GuiLineStateWindow at 30,52 154x70"), window);
        assertTrue(window.contains("button Line Capacity x1 at 38,96 138x18"), window);
    }

    @Test
    void upgradesBetweenCloudPoolAndLine() throws Exception {
        StandInGame game = StandInGame.boot();
        // Hotbar slots 6 and 7 onto upload slot 3; the terminal (slot 0) is dropped for the editor's own
        game.run("login Una", "op Una", "/cloudworks enable Una true", "give portable_cloudworks_terminal", "select 6",
              "give speed_module 3", "select 7", "give energy_module 2", "select 0", "use", "tick 5", "gui click 5 76", "tick 3",
              "gui click 400 25", "gui click 373 106", "gui click 150 25", "gui click 259 48", "tick 3",
              "gui click 400 25", "gui click 391 106", "gui click 150 25", "gui click 259 48", "tick 3", "gui close", "drop");
        LineEditor editor = new LineEditor(game).open("Una", "mekanism:machineblock 1 0");
        editor.place(0, 0);
        // Upgrades (5,73): cloud column rows at 38,106 (12 high), Install at 38,155; line column at 154,106, Uninstall at 154,155
        String window = game.run("gui click 10 77", "tick 2", "gui click 50 110", "gui click 60 160", "gui click 60 160",
              "gui click 50 122", "gui click 60 160", "tick 1", "gui");
        assertTrue(window.contains("text Speed \u00d71\n  text Energy \u00d71\n  text Speed \u00d72\n  text Energy \u00d71"), window);
        assertEquals(3, pool(editor, true));
        game.run("gui key ESCAPE");
        editor.save();
        assertEquals(2, editor.line().speedUpgrades());
        assertEquals(1, editor.line().energyUpgrades());
        assertEquals(1, pool(editor, true));
        assertEquals(1, pool(editor, false));

        editor.edit();
        game.run("gui click 10 77", "tick 2", "gui click 170 110", "gui click 170 160", "tick 1", "gui key ESCAPE");
        editor.save();
        assertEquals(1, editor.line().speedUpgrades());
        assertEquals(2, pool(editor, true));
    }

    private static int pool(LineEditor editor, boolean speed) {
        return CloudworksPlayerDataManager.INSTANCE.guiSource(editor.terminal.owner()).cloud(false).upgradePool(speed);
    }
}
