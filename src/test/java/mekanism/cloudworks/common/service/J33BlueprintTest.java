package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork.Operation;
import mekanism.cloudworks.common.network.PacketCloudworksBlueprint;
import org.junit.jupiter.api.Test;

/** J33: export a line as a blueprint into the server library, list it, read it back and delete it. */
class J33BlueprintTest {

    private static PacketCloudworksBlueprint.Result request(StandInGame game, ContainerCloudworks client, int operation, UUID line, UUID entry) {
        long version = client.blueprintVersion();
        client.requestBlueprint(operation, line, entry, "", null, 0, 0, Collections.emptySet());
        for (int tick = 0; tick < 20 && client.blueprintVersion() == version; tick++) {
            game.run("tick 1");
        }
        return client.blueprintResult;
    }

    @Test
    void exportListReadDelete() throws Exception {
        StandInGame game = StandInGame.boot();
        LineTerminal terminal = new LineTerminal(game).open("Fay");
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.CREATE, null, null, ""));
        UUID line = terminal.lines().get(0).lineId();
        game.run("select 1", "give machineblock 3 0");
        assertEquals("cloudworks.editor.saved", terminal.act(Operation.ADD_NODE, line, null, ""));
        ContainerCloudworks client = terminal.client();

        PacketCloudworksBlueprint.Result exported = request(game, client, PacketCloudworksBlueprint.EXPORT, line, null);
        assertEquals("", exported.error);
        assertFalse(exported.code.isEmpty());
        PacketCloudworksBlueprint.Result listed = request(game, client, PacketCloudworksBlueprint.LIST, null, null);
        assertEquals(1, listed.entries.size());
        PacketCloudworksBlueprint.Metadata entry = listed.entries.get(0);
        assertTrue(new File(game.dir, "config/cloudworks/blueprints/" + entry.id + ".dat").isFile());
        PacketCloudworksBlueprint.Result read = request(game, client, PacketCloudworksBlueprint.READ, null, entry.id);
        assertEquals("", read.error);
        assertEquals(1, read.blueprint.draft().machines.size());

        assertEquals("", request(game, client, PacketCloudworksBlueprint.DELETE, null, entry.id).error);
        assertTrue(request(game, client, PacketCloudworksBlueprint.LIST, null, null).entries.isEmpty());
        assertFalse(new File(game.dir, "config/cloudworks/blueprints/" + entry.id + ".dat").exists());
    }
}
