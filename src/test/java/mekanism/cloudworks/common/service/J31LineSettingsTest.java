package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import org.junit.jupiter.api.Test;

/**
 * J31: the state window's Start in edit mode goes into the draft and the line runs once saved; in observer mode, while
 * the player holds a line capacity card, the state window uses it up to raise the node buffer multiplier.
 */
class J31LineSettingsTest {

    @Test
    void startFromTheDraftAndCapacityCard() throws Exception {
        StandInGame game = StandInGame.boot();
        LineEditor editor = new LineEditor(game).open("Ivy", "mekanism:machineblock 1 0");
        editor.place(0, 0);
        // Line State (5,52), Start at 38,75: only the draft changes until Save
        game.run("gui click 10 56", "tick 1", "gui click 45 80", "tick 3", "gui key ESCAPE");
        assertFalse(editor.line().enabled());
        editor.save();
        assertTrue(editor.line().enabled());

        // observer mode: hold the card, Line State (68,5), the card button at 38,117
        game.run("select 5", "give cloud_line_capacity_card 1", "gui click 72 10", "tick 2", "gui click 45 122");
        editor.terminal.tickUntilShown("text x2");
        assertEquals(2, editor.line().nodeBufferMultiplier());
        assertFalse(game.run("inv").contains("cloud_line_capacity_card"));
        assertTrue(editor.line().enabled());
    }
}
