package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksLineDraftCodec;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import org.junit.jupiter.api.Test;

/** The rules on what an edit session accepts: a wire the topology validator refuses, and a draft over 2 MiB. */
class EditRulesTest {

    private static String send(StandInGame game, ContainerCloudworks client, int operation, CloudworksLineDraft draft) {
        long version = client.editResultVersion();
        client.requestLineEdit(operation, draft.line, draft);
        for (int tick = 0; tick < 40 && client.editResultVersion() == version; tick++) {
            game.run("tick 1");
        }
        return client.editError;
    }

    @Test
    void refusedDrafts() throws Exception {
        StandInGame game = StandInGame.boot();
        LineEditor editor = new LineEditor(game).open("Kim", "mekanism:machineblock 1 0");
        editor.place(0, 0);
        game.run("tick 5");
        ContainerCloudworks client = editor.terminal.client();
        CloudworksLineDraft draft = CloudworksLineDraftCodec.copy(client.editSnapshot);
        assertEquals(1, draft.machines.size());

        // the machine's output wired into its own input: the commit is refused and the line keeps no wire
        UUID node = draft.machines.get(0).id;
        CloudworksLineDraft loop = CloudworksLineDraftCodec.copy(draft);
        loop.links.add(new CloudworksLineDraft.Wire(UUID.randomUUID(), node, "item_output", node, "item_input"));
        assertTrue(send(game, client, 1, loop).startsWith("cloudworks.error."));
        assertTrue(editor.line().links().isEmpty());

        // 150000 channels make a draft over 2 MiB: refused before it is sent
        CloudworksLineDraft large = CloudworksLineDraftCodec.copy(draft);
        for (int i = 0; i < 150000; i++) {
            large.channels.add(new CloudworksLineDraft.Channel(UUID.randomUUID(), CloudworksChannelNode.Mode.RECEIVE_INPUT, i * 200, 0));
        }
        assertEquals("cloudworks.error.editor_size", send(game, client, 3, large));
        // the session is still open: the original draft commits
        assertEquals("", send(game, client, 1, draft));
        assertEquals(1, editor.line().machines().size());
    }
}
