package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork.Operation;
import org.junit.jupiter.api.Test;

/**
 * Open a line from the terminal (observer), begin an edit session with the edit icon, change the draft
 * (identity window), undo (icon, Ctrl+Z/Y), commit with Save; a stale draft reloads; a second session is aborted
 * when the screen closes (logout) and the line keeps its committed state.
 */
class LineEditTest {

    private static String rename(StandInGame game, String name) {
        // Identity icon, the name field, clear it, type, then the check mark.
        game.run("gui click 10 36", "tick 1", "gui click 50 150");
        for (int i = 0; i < 24; i++) {
            game.run("gui key BACK");
        }
        return game.run("gui type " + name, "gui click 188 150", "gui key ESCAPE", "tick 3", "gui");
    }

    /** The session the server-side container holds for the acting player. */
    @SuppressWarnings("unchecked")
    private static CloudworksLineEditSession serverSession(StandInGame game) throws Exception {
        Field field = ContainerCloudworks.class.getDeclaredField("serverEditSession");
        field.setAccessible(true);
        return ((AtomicReference<CloudworksLineEditSession>) field.get(game.host.actor().field_71070_bA)).get();
    }

    @Test
    void beginSyncUndoCommitAndAbortOnClose() throws Exception {
        StandInGame game = StandInGame.boot();
        LineTerminal terminal = new LineTerminal(game).open("Eve");
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.CREATE, null, null, ""));
        UUID line = terminal.lines().get(0).lineId();
        game.run("select 1", "give machineblock 3 0");
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.ADD_NODE, line, null, ""));

        // A double-click on the row opens the line in observer mode, with its node drawn.
        game.run("gui click 100 65", "gui click 100 65");
        String observer = terminal.tickUntilShown("text x3 Off");
        assertTrue(observer.contains("screen GuiCloudworksLine") && observer.contains("button [Edit line]"), observer);
        assertTrue(observer.contains("text x3 Off"), observer);

        // The edit icon begins a session (BEGIN); renaming changes only the draft (SYNC).
        terminal.tickUntilShown("button [Edit line] at 404,5 18x18\n");
        game.run("gui click 410 10");
        assertTrue(terminal.tickUntilShown("button Save").contains("button Save"));
        rename(game, "Scrap");
        assertEquals("Production Line 1", terminal.lines().get(0).name());
        // Undo takes the rename back; a second rename is what Save commits (COMMIT).
        assertTrue(game.run("gui click 30 10", "tick 3", "gui").contains("button [Redo] at 47,5 18x18\n"));
        // Ctrl+Y redoes the rename and Ctrl+Z takes it back again; the draft the server holds follows each key.
        ContainerCloudworks client = terminal.client();
        game.run("gui hold LCONTROL", "gui key Y", "tick 3");
        assertEquals("Scrap", client.editSnapshot.name);
        game.run("gui key Z", "gui hold LCONTROL false", "tick 3");
        assertEquals("Production Line 1", client.editSnapshot.name);
        rename(game, "Ore Line");
        game.run("gui click 320 10");
        String saved = terminal.tickUntilShown("button [Edit line]");
        assertEquals("Ore Line", terminal.lines().get(0).name());
        assertTrue(saved.contains("button [Edit line]"), saved);

        // A new session whose draft was synced is aborted when the screen closes: the line keeps "Ore Line".
        terminal.tickUntilShown("button [Edit line] at 404,5 18x18\n");
        game.run("gui click 410 10");
        terminal.tickUntilShown("button Save");
        // The edit ends on the server under the open screen: the next sync is refused as stale and the screen
        // offers Reload; its second press (RELOAD) reopens the session from the line as it now is.
        CloudworksPlayerDataManager.INSTANCE.abortLineEdit(serverSession(game));
        String stale = rename(game, "Lost");
        assertTrue(stale.contains("Out of date") && stale.contains("button Reload at"), stale);
        game.run("gui click 320 57", "gui click 320 57");
        String reopened = terminal.tickUntilShown("button Save at 314,5 106x18\n");
        assertFalse(reopened.contains("button Reload at") || reopened.contains("Confirm Reload"), reopened);
        assertEquals("Ore Line", terminal.client().editSnapshot.name);
        rename(game, "Temp");
        game.run("logout", "tick 3");
        assertEquals("Ore Line", CloudworksPlayerDataManager.INSTANCE.line(line).name());
        // The next session starts from the restored line.
        new LineTerminal(game).open("Eve");
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.RENAME, line, null, "After"));
    }
}
