package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.data.ProductionLineLink;
import org.junit.jupiter.api.Test;

/**
 * A click on a wire opens its link window; priority and ratio go into the draft; Unlink removes the wire. Select
 * Resources opens a picker fed by the window's own RESOURCE_CHOICES; a picked item becomes the link's filter once
 * applied and saved, and Remove takes it off again.
 */
class LinkSettingsTest {

    /** An importer wired to a machine: the wire runs from 291,131 to 327,131. */
    static LineEditor wired(StandInGame game, String name) {
        LineEditor editor = new LineEditor(game).open(name, "mekanism:machineblock 1 0");
        editor.place(0, 0);
        game.run("gui drag 200 100 360 100", "tick 1", "gui click 100 200", "tick 1");
        editor.place(1, 0);
        game.run("gui drag 291 131 327 131", "tick 1");
        return editor;
    }

    private static void field(StandInGame game, int x, int y, String value) {
        game.run("gui click " + x + " " + y);
        for (int i = 0; i < 6; i++) {
            game.run("gui key BACK");
        }
        game.run("gui type " + value);
    }

    @Test
    void priorityRatioAndUnlink() throws Exception {
        StandInGame game = StandInGame.boot();
        LineEditor editor = wired(game, "Hal");
        assertTrue(game.run("gui click 309 131", "tick 2", "gui").contains("window GuiLineLinkWindow"));
        field(game, 80, 75, "7");
        field(game, 180, 75, "0.25");
        game.run("gui click 80 198", "tick 1", "gui key ESCAPE");
        editor.save();
        ProductionLineLink link = editor.line().links().get(0);
        assertEquals(7, link.priority());
        assertEquals(0.25, link.ratio(), 1e-9);

        editor.edit();
        game.run("gui click 309 131", "tick 2", "gui click 180 198", "tick 1");
        editor.save();
        assertTrue(editor.line().links().isEmpty());
        assertEquals(1, editor.line().channels().size());
    }

    @Test
    void resourceFilter() throws Exception {
        StandInGame game = StandInGame.boot();
        LineEditor editor = wired(game, "Ida");
        // Select Resources (43,170), search "fish" in the picker, the first entry; back in the link window, Apply
        String window = game.run("gui click 309 131", "tick 2", "gui click 80 175", "tick 3", "gui click 150 55",
              "gui type fish", "tick 2", "gui click 120 75", "tick 1", "gui key ESCAPE", "tick 1", "gui");
        assertTrue(window.contains("item 1 x minecraft:fish at 44,94"), window);
        game.run("gui click 80 198", "tick 1");
        editor.save();
        List<QIOResourceDescriptor> filters = editor.line().links().get(0).resourceFilters();
        assertEquals(1, filters.size());
        assertTrue(filters.get(0).getPayload().toString().contains("minecraft:fish"), filters.toString());

        // next session: the filter is shown again; select it (Remove turns active on the next tick), Remove, Apply
        editor.edit();
        game.run("gui click 309 131", "tick 2", "gui click 50 100", "tick 1", "gui click 180 175", "gui click 80 198", "tick 1");
        editor.save();
        assertTrue(editor.line().links().get(0).resourceFilters().isEmpty());
    }
}
