package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.blueprint.CloudworksBlueprint;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork.Operation;
import mekanism.cloudworks.common.network.PacketCloudworksBlueprint;
import org.junit.jupiter.api.Test;

/** The blueprint rules: delete only by the exporter or an operator; the edit operations and their prechecks refuse. */
class BlueprintRulesTest {

    private static PacketCloudworksBlueprint.Result request(StandInGame game, ContainerCloudworks client, int operation, UUID line,
          UUID entry, String code, CloudworksBlueprint blueprint) {
        long version = client.blueprintVersion();
        client.requestBlueprint(operation, line, entry, code, blueprint, 0, 0, Collections.emptySet());
        for (int tick = 0; tick < 20 && client.blueprintVersion() == version; tick++) {
            game.run("tick 1");
        }
        return client.blueprintResult;
    }

    @Test
    void deletePermissionAndRefusedPastes() throws Exception {
        StandInGame game = StandInGame.boot();
        LineTerminal fay = new LineTerminal(game).open("Fay");
        assertEquals("cloudworks.editor.saved", fay.act(Operation.CREATE, null, null, ""));
        UUID fayLine = fay.lines().get(0).lineId();
        game.run("select 1", "give machineblock 1 0");
        assertEquals("cloudworks.editor.saved", fay.act(Operation.ADD_NODE, fayLine, null, ""));
        String code = request(game, fay.client(), PacketCloudworksBlueprint.EXPORT, fayLine, null, "", null).code;
        UUID entry = UUID.fromString(code);
        File file = new File(game.dir, "config/cloudworks/blueprints/" + entry + ".dat");

        // Ivy is neither the exporter nor an operator: the entry is listed as not deletable and her delete is refused
        game.run("logout Fay", "login Ivy", "console /cloudworks enable Ivy true", "give portable_cloudworks_terminal", "use", "tick 2");
        LineTerminal ivy = new LineTerminal(game);
        ContainerCloudworks client = ivy.client();
        assertFalse(request(game, client, PacketCloudworksBlueprint.LIST, null, null, "", null).entries.get(0).canDelete);
        assertEquals("cloudworks.error.permission", request(game, client, PacketCloudworksBlueprint.DELETE, null, entry, "", null).error);
        assertTrue(file.isFile());

        // parse, precheck and place need an open edit of the line
        assertEquals("cloudworks.editor.saved", ivy.act(Operation.CREATE, null, null, ""));
        UUID line = ivy.lines().get(0).lineId();
        CloudworksBlueprint blueprint = request(game, client, PacketCloudworksBlueprint.READ, null, entry, "", null).blueprint;
        assertEquals("cloudworks.error.stale", request(game, client, PacketCloudworksBlueprint.PARSE, line, null, code, null).error);
        assertEquals("cloudworks.error.stale", request(game, client, PacketCloudworksBlueprint.PRECHECK, line, null, "", blueprint).error);
        long version = client.editResultVersion();
        client.requestLineEdit(0, line, null);
        for (int tick = 0; tick < 20 && client.editResultVersion() == version; tick++) {
            game.run("tick 1");
        }
        // in the edit: a malformed code and an unknown one are refused; a placed blueprint waits on Ivy's empty cache,
        // and while it waits no other blueprint passes the precheck
        assertEquals("cloudworks.error.blueprint_invalid", request(game, client, PacketCloudworksBlueprint.PARSE, line, null,
              code.toUpperCase().replace('-', '+'), null).error);
        assertEquals("cloudworks.error.blueprint_not_found", request(game, client, PacketCloudworksBlueprint.PARSE, line, null,
              UUID.randomUUID().toString(), null).error);
        assertEquals("", request(game, client, PacketCloudworksBlueprint.PARSE, line, null, code, null).error);
        PacketCloudworksBlueprint.Result placed = request(game, client, PacketCloudworksBlueprint.PLACE, line, null, "", blueprint);
        assertFalse(placed.filled);
        assertEquals("cloudworks.error.editor", request(game, client, PacketCloudworksBlueprint.PRECHECK, line, null, "", blueprint).error);
        // cancelling the waiting blueprint lifts the refusal
        assertTrue(request(game, client, PacketCloudworksBlueprint.CANCEL, line, null, "", null).draft.machines.isEmpty());
        assertEquals("", request(game, client, PacketCloudworksBlueprint.PRECHECK, line, null, "", blueprint).error);

        // as an operator Ivy may delete it
        game.run("op Ivy");
        assertEquals("", request(game, client, PacketCloudworksBlueprint.DELETE, null, entry, "", null).error);
        assertFalse(file.exists());
    }
}
