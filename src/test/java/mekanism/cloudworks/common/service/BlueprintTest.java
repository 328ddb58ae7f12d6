package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.PacketCloudworksBlueprint;
import org.junit.jupiter.api.Test;

/**
 * Export a line's selection as a blueprint into the server library, list it, read it back; in an edit session
 * paste it by its code through the library window and drop it on the canvas, see its needs, fill it from the machine
 * cache; delete it.
 */
class BlueprintTest {

    private static PacketCloudworksBlueprint.Result request(StandInGame game, ContainerCloudworks client, int operation, UUID line, UUID entry) {
        long version = client.blueprintVersion();
        client.requestBlueprint(operation, line, entry, "", null, 0, 0, Collections.emptySet());
        for (int tick = 0; tick < 20 && client.blueprintVersion() == version; tick++) {
            game.run("tick 1");
        }
        return client.blueprintResult;
    }

    @Test
    void exportPasteFillAndDelete() throws Exception {
        StandInGame game = StandInGame.boot();
        LineEditor editor = new LineEditor(game).open("Hal", "mekanism:machineblock 1 0");
        editor.place(0, 0);
        editor.save();
        int machineX = editor.line().machines().get(0).x();
        editor.edit();
        ContainerCloudworks client = editor.terminal.client();
        // select the machine, the copy icon exports the selection: its code goes to the clipboard and chat
        game.run("gui click 200 100", "tick 1", "gui click 95 10");
        String copied = editor.terminal.tickUntilShown("Blueprint copied");
        String code = copied.replaceAll("(?s).*\\[chat Hal] Blueprint copied to the clipboard\\. (\\S+)\n.*", "$1");
        // the library lists it, its file is written and it reads back with the one machine
        PacketCloudworksBlueprint.Result listed = request(game, client, PacketCloudworksBlueprint.LIST, null, null);
        assertEquals(1, listed.entries.size());
        PacketCloudworksBlueprint.Metadata entry = listed.entries.get(0);
        assertEquals(code, entry.id.toString());
        File file = new File(game.dir, "config/cloudworks/blueprints/" + entry.id + ".dat");
        assertTrue(file.isFile());
        assertEquals(1, request(game, client, PacketCloudworksBlueprint.READ, null, entry.id).blueprint.draft().machines.size());
        // the palette's library button, the paste page, the code pasted (Ctrl+V), Parse: the blueprint follows the mouse; a click drops it
        game.run("gui click 10 140", "tick 1", "gui scroll 350 200 -240", "gui click 310 222", "tick 5", "gui click 345 55", "tick 1",
              "gui click 30 88", "gui hold lcontrol", "gui key v", "gui hold lcontrol false", "tick 1", "gui click 30 112", "tick 5");
        assertTrue(game.run("gui").contains("Production Line 1: 1 nodes, 0 links, 0 channels"));
        // dropped left of the line's machine: the one machine of the cache is in use, so the pasted node waits
        String placed = game.run("gui click 120 200", "tick 5", "gui");
        assertTrue(placed.contains("text Missing 1") && placed.contains("Waiting for machines"), placed);
        assertEquals(2, client.blueprintResult.draft.machines.size());

        // a double-click on the waiting node opens its needs: one machine block required, one missing
        String needs = game.run("gui click 100 180", "gui click 100 180", "tick 5", "gui");
        assertTrue(needs.contains("window GuiLineBlueprintNeedsWindow"), needs);
        CloudworksPlayerDataManager.BlueprintRequirement row = client.blueprintResult.requirements.get(0);
        assertEquals("mekanism:machineblock", row.stack.func_77973_b().getRegistryName().toString());
        assertEquals(1L, row.required);
        assertEquals(1L, row.missing);
        // Fill finds nothing free in the cache; once the line's own machine is deleted from the draft, Fill takes it
        assertTrue(game.run("gui click 150 175", "tick 5", "gui").contains("still missing"));
        game.run("gui key ESCAPE", "gui click 200 100", "tick 1", "gui key DELETE", "gui key DELETE", "tick 5");
        game.run("gui click 100 180", "gui click 100 180", "tick 5");
        assertEquals(0L, client.blueprintResult.requirements.get(0).missing);
        String filled = game.run("gui click 150 175", "tick 5", "gui");
        assertFalse(filled.contains("GuiLineBlueprintNeedsWindow") || filled.contains("Missing 1"), filled);
        editor.save();
        assertEquals(1, editor.line().machines().size());
        // the machine left is the pasted one, where the blueprint was dropped
        assertTrue(editor.line().machines().get(0).x() < machineX);

        // the exporter deletes it from the library window: the library icon, its row, Delete twice
        game.run("gui click 115 10", "tick 5", "gui click 30 88", "tick 5", "gui click 290 196", "tick 1", "gui click 290 196", "tick 5");
        assertTrue(request(game, client, PacketCloudworksBlueprint.LIST, null, null).entries.isEmpty());
        assertFalse(file.exists());
    }
}
