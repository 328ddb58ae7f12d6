package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.CloudworksQuery;
import mekanism.cloudworks.api.CloudworksSnapshot;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import org.junit.jupiter.api.Test;

/**
 * A channel takes a resource from the picker and its amount; an infinite resource node (Channels page, after the
 * card) takes the owner's one infinite resource; an environment source (Special page, after a bound biome card) shows
 * how many machines it covers and is switched off. Each node is placed at the centre, opened, then dragged away.
 */
class ChannelNodesTest {

    private static String open(StandInGame game) {
        return game.run("gui click 225 124", "gui click 225 124", "tick 2", "gui");
    }

    @Test
    void channelInfiniteAndEnvironmentNodes() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Kit", "op Kit", "/cloudworks enable Kit true", "creative cloud_infinite_resource_card 1", "use",
              "give cloud_biome_card", "use", "use");
        LineEditor editor = new LineEditor(game).open("Kit", "mekanism:machineblock 1 0");
        editor.place(0, 0);
        game.run("gui drag 200 100 200 250", "tick 1", "gui click 100 30", "tick 1");

        // the item importer: fish from the picker, then 5 into the amount field and Apply Amount
        editor.place(1, 0);
        assertTrue(open(game).contains("window GuiLineChannelWindow"));
        game.run("gui click 80 150", "tick 5", "gui click 150 55", "gui type fish", "tick 2", "gui click 120 75", "tick 2",
              "gui key ESCAPE", "gui click 50 175", "gui key BACK", "gui type 5", "gui click 165 175", "tick 1",
              "gui key ESCAPE", "gui drag 200 100 360 100", "tick 1", "gui click 100 30", "tick 1");

        // the infinite resource node, fifth on the Channels page: its picker lists only the card's water
        editor.place(1, 4);
        assertTrue(open(game).contains("window GuiLineInfiniteResourceWindow"));
        String picker = game.run("gui click 50 85", "tick 2", "gui");
        assertTrue(picker.contains("text All: 1"), picker);
        game.run("gui click 120 75", "tick 2", "gui key ESCAPE", "gui key ESCAPE",
              "gui drag 200 100 200 30", "tick 1", "gui click 100 30", "tick 1");

        // the Plains source covers the machine until it is toggled off
        editor.place(2, 0);
        assertTrue(open(game).contains("text Machines covered: 1"));
        assertTrue(game.run("gui click 60 135", "tick 2", "gui").contains("text Machines covered: 0"));
        game.run("gui key ESCAPE");
        editor.save();

        List<CloudworksChannelNode> channels = editor.line().channels();
        assertEquals(3, channels.size());
        Map<QIOResourceDescriptor, Long> fish = channels.get(0).resources();
        assertTrue(fish.keySet().iterator().next().getPayload().toString().contains("minecraft:fish"), fish.toString());
        assertEquals(5L, (long) fish.values().iterator().next());
        assertEquals(1, channels.get(1).resources().size());
        assertTrue(channels.get(1).resources().keySet().iterator().next().toString().contains("water"),
              channels.get(1).resources().toString());
        assertFalse(channels.get(2).configuredEnabled());
    }

    @Test
    void aNodeQueryListsTheLinesChannelsAfterItsMachines() throws Exception {
        StandInGame game = StandInGame.boot();
        LineEditor editor = new LineEditor(game).open("Quin", "mekanism:machineblock 1 0");
        editor.place(0, 0);
        game.run("gui drag 200 100 200 250", "tick 1", "gui click 100 30", "tick 1");
        editor.place(1, 0);
        editor.save();
        UUID owner = game.host.actor().func_110124_au();
        CloudworksSnapshot snapshot = CloudworksAPI.query(owner, owner, new CloudworksQuery(CloudworksQuery.Scope.NODES,
              editor.line().lineId(), null, 1, CloudworksQuery.MAX_PAGE)).toCompletableFuture().get(5, TimeUnit.SECONDS);
        assertEquals(2, snapshot.total);
        assertEquals(1, snapshot.nodes.size());
        assertEquals("channel", snapshot.nodes.get(0).kind);
        assertEquals(editor.line().channels().get(0).id(), snapshot.nodes.get(0).id);
    }
}
