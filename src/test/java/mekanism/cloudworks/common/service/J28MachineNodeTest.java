package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import org.junit.jupiter.api.Test;

/**
 * J28: a double-click on a machine opens its window; Disable goes into the draft and is saved; in the next session the
 * window's Clear Cache (CLEAR_NODE_CACHE) runs on the stopped line's node and is answered "saved".
 */
class J28MachineNodeTest {

    @Test
    void disableThenClearCache() throws Exception {
        StandInGame game = StandInGame.boot();
        LineEditor editor = new LineEditor(game).open("Jon", "mekanism:machineblock 1 0");
        editor.place(0, 0);
        String window = game.run("gui click 225 124", "gui click 225 124", "tick 2", "gui");
        assertTrue(window.contains("window GuiLineMachineWindow"), window);
        game.run("gui click 160 165", "tick 1", "gui key ESCAPE");
        editor.save();
        assertFalse(editor.line().machines().get(0).configuredActive());

        editor.edit();
        ContainerCloudworks client = editor.terminal.client();
        game.run("gui click 225 124", "gui click 225 124", "tick 2");
        long seen = client.viewVersion();
        game.run("gui click 150 186");
        String status = "";
        for (int tick = 0; tick < 40 && status.isEmpty(); tick++) {
            game.run("tick 1");
            status = client.viewVersion() != seen ? client.status() : "";
        }
        assertEquals("cloudworks.editor.saved", status);
    }
}
