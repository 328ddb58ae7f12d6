package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.network.CloudworksNetwork.Operation;
import org.junit.jupiter.api.Test;

/** Create, rename, start, stop and delete a line from the terminal; the structural command's refusals. */
class LineCommandsTest {

    @Test
    void createRenameStartStopDelete() throws Exception {
        StandInGame game = StandInGame.boot();
        LineTerminal terminal = new LineTerminal(game).open("Ada");
        // New Line: CREATE runs on the owner's command lane and opens the new line in the line editor.
        game.run("gui click 320 40");
        // tickUntilShown returns the screen dump, so this asserts the editor screen really
        // appeared rather than that ticking merely stopped.
        assertTrue(terminal.tickUntilShown("screen GuiCloudworksLine").contains("screen GuiCloudworksLine"));
        assertEquals(1, terminal.lines().size());
        UUID line = terminal.lines().get(0).lineId();
        game.run("gui key ESCAPE");
        assertTrue(terminal.tickUntilShown("text Production Line 1").contains("text Production Line 1"));

        // An accepted command reports "cloudworks.editor.saved"; the next lines then confirm the
        // name and enabled flag actually changed.
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.RENAME, line, null, "Ore Line"));
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.START, line, null, ""));
        ProductionLineData data = terminal.lines().get(0);
        assertEquals("Ore Line", data.name());
        assertTrue(data.enabled());
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.STOP, line, null, ""));
        assertFalse(terminal.lines().get(0).enabled());
        assertTrue(game.run("gui").contains("text Ore Line"));

        // Delete: select the row, then the Delete button twice (the first click only arms it).
        game.run("gui click 100 65");
        String selected = terminal.tickUntilShown("button Delete Line at 313,34");
        assertTrue(selected.contains("button Delete Line at 313,34"), selected);
        // With the row selected, the same spot as New Line holds Delete Line; this first click
        // only arms it, so the line must still be listed.
        game.run("gui click 320 40", "tick 1");
        assertEquals(1, terminal.lines().size());
        game.run("gui click 320 40");
        String shown = terminal.tickUntilShown("text No production lines.");
        assertTrue(terminal.lines().isEmpty());
        assertTrue(shown.contains("text No production lines."), shown);
    }

    @Test
    void refusalsComeBackAsStatus() throws Exception {
        StandInGame game = StandInGame.boot();
        LineTerminal terminal = new LineTerminal(game).open("Bea");
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.CREATE, null, null, ""));
        UUID line = terminal.lines().get(0).lineId();
        // Taken after CREATE so it is the revision the client now holds.
        long revision = terminal.client().revision();
        // A command made against an older revision changes nothing.
        assertEquals("cloudworks.error.stale", terminal.act(Operation.RENAME, line, null, "Late", revision + 7));
        assertEquals("Production Line 1", terminal.lines().get(0).name());
        assertEquals("cloudworks.error.not_found", terminal.act(Operation.START, UUID.randomUUID(), null, ""));
        assertEquals("cloudworks.error.link_format", terminal.act(Operation.LINK, line, null, "a|b"));
        // "yes" is refused with the editor error, while "1" below is accepted and sets the offline
        // flag.
        assertEquals("cloudworks.error.editor", terminal.act(Operation.LINE_OFFLINE, line, null, "yes"));
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.LINE_OFFLINE, line, null, "1"));
        assertTrue(terminal.lines().get(0).runWhileOwnerOffline());
    }
}
