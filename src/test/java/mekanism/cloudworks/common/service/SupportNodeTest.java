package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.data.CloudworksAuxiliaryNodeData;
import mekanism.cloudworks.common.integration.te.CloudworksTeAuxiliaries;
import mekanism.cloudworks.common.registry.CloudworksAuxiliaryNodeRegistry;
import org.junit.jupiter.api.Test;

/**
 * An auxiliary node type's item (Thermal Expansion's heat sink) goes into the machine cache through the
 * terminal's upload slot, as a machine does; the palette's Support page offers it and the saved line holds the node.
 */
class SupportNodeTest {

    @Test
    void aHeatSinkFromTheCacheIsPlacedNextToAMachineAndSaved() throws Exception {
        StandInGame game = StandInGame.boot("thermalexpansion");
        LineEditor editor = new LineEditor(game).open("Sam", "thermalexpansion:machine 1 1", "thermalexpansion:device 1 2");
        editor.place(0, 0);
        game.run("gui drag 200 100 200 250", "tick 1", "gui click 100 30", "tick 1");
        // the Support page (its only entry) places the heat sink at the canvas centre, above the machine
        editor.place(3, 0).save();
        List<CloudworksAuxiliaryNodeData> auxiliaries = editor.line().auxiliaries();
        assertEquals(1, auxiliaries.size());
        assertEquals(CloudworksTeAuxiliaries.HEAT_SINK_ID, CloudworksAuxiliaryNodeRegistry.byItem(auxiliaries.get(0).type()).id());
        assertEquals(1, editor.line().machines().size());
    }

    @Test
    void aDoubleClickOnTheSupportPagePlacesTheHeatSinkAsAnAuxiliary() throws Exception {
        StandInGame game = StandInGame.boot("thermalexpansion");
        LineEditor editor = new LineEditor(game).open("Tia", "thermalexpansion:device 1 2");
        // the palette, its Support page, a double-click on its only entry
        game.run("gui click 10 140", "tick 1", "gui click 280 116", "tick 1", "gui click 310 88", "gui click 310 88", "tick 1",
              "gui key ESCAPE", "tick 1");
        editor.save();
        assertEquals(1, editor.line().auxiliaries().size());
        assertEquals(0, editor.line().machines().size());
    }
}
