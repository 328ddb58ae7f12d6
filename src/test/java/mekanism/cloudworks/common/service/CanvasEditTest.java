package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.data.ProductionLineLink;
import org.junit.jupiter.api.Test;

/** Place a machine and a channel from the palette, drag the machine, wire the channel to it, delete the channel. */
class CanvasEditTest {

    @Test
    void placeMoveLinkAndDelete() throws Exception {
        StandInGame game = StandInGame.boot();
        LineEditor editor = new LineEditor(game).open("Gus", "mekanism:machineblock 2 0");
        editor.place(0, 0);
        // drag the machine card 160 to the right (it snaps to the 24 grid: 168), click empty canvas, place the item importer at the centre
        game.run("gui drag 200 100 360 100", "tick 1", "gui click 100 200", "tick 1");
        editor.place(1, 0);
        // the importer's Item output (291,131) onto the machine's Item input (now at 327,131)
        game.run("gui drag 291 131 327 131", "tick 1");
        editor.save();
        ProductionLineData line = editor.line();
        assertEquals(1, line.machines().size());
        assertEquals(1, line.channels().size());
        int moved = line.machines().get(0).x() - line.channels().get(0).x();
        assertEquals(168, moved);
        assertEquals(1, line.links().size());
        ProductionLineLink link = line.links().get(0);
        assertEquals(line.channels().get(0).id(), link.sourceNode());
        assertEquals(line.machines().get(0).nodeId(), link.targetNode());

        // a new session: select the importer, Delete twice (confirm) takes it and its wire away
        editor.edit();
        game.run("gui click 200 100", "tick 1", "gui key DELETE", "gui key DELETE", "tick 1");
        editor.save();
        assertTrue(editor.line().channels().isEmpty() && editor.line().links().isEmpty());
        assertEquals(1, editor.line().machines().size());
    }
}
