/*
 * Checks the cloud output port, which downloads from the owner's sending warehouse into its own
 * slots. The first test uploads 100 paper to sending, lets the port take it all, pulls 30 out by
 * hand, then turns on ejecting so the other 70 move into an input port beside it. The second test
 * shows that a port paused for lack of anything to download picks up items sent later.
 */
package mekanism.cloudworks.common.tile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import mekanism.api.inventory.IInventorySlot;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.transfer.CloudworksTransferRequest;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import net.minecraft.init.Items;
import net.minecraft.util.math.BlockPos;
import org.junit.jupiter.api.Test;

class OutputPortTest {

    /**
     * Sums the counts of every slot, since 100 paper takes more than one stack.
     */
    private static int held(TileEntityCloudworksPort port) {
        return port.getInventorySlots(null).stream().mapToInt(IInventorySlot::getCount).sum();
    }

    private static void send(UUID owner, QIOResourceDescriptor resource, long amount) throws Exception {
        // Uploads to the sending warehouse with the owner on both sides of the transfer. It waits
        // up to five seconds and fails unless the request is accepted.
        assertTrue(CloudworksAPI.transfer(owner, owner, CloudworksTransferRequest.uploadResource(resource, amount, CloudworksTransferRequest.Warehouse.SENDING))
              .toCompletableFuture().get(5, TimeUnit.SECONDS).accepted());
    }

    @Test
    void outputPortDownloadsFromSendingAndNeighboursTakeItOut() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Alex", "op Alex", "/cloudworks enable Alex true");
        UUID alex = game.host.actor().func_110124_au();
        QIOResourceDescriptor paper = QIOResourceCodecs.item(Items.field_151121_aF);
        send(alex, paper, 100);
        // The port is placed after the upload, so the paper is already waiting when it starts.
        game.run("give cloud_output", "place 0 64 0", "tick 200");
        TileEntityCloudOutput port = (TileEntityCloudOutput) game.host.actor().field_70170_p.func_175625_s(new BlockPos(0, 64, 0));
        assertEquals(100, held(port));
        // getOrDefault turns a missing paper entry into 0, so both an absent entry and a zero
        // entry pass.
        assertEquals(0, CloudworksPlayerDataManager.INSTANCE.sendingSnapshot(alex).getOrDefault(paper, 0L));
        String gui = game.run("click 0 64 0", "gui", "gui close");
        assertTrue(gui.contains("screen GuiCloudOutputPort") && gui.contains("text Cloud Output"), gui);

        // Pulling 30 from the north face puts them in the player's slot 0.
        assertTrue(game.run("pull 0 64 0 north 30", "inv").contains("slot 0: 30 x minecraft:paper"));
        // Ejecting items is switched on (the side-configuration tab at 99,71, its eject button): they go into the input port beside it.
        game.run("select 1", "give cloud_input", "place 1 64 0", "tick", "click 0 64 0", "gui click 105 78", "gui click 150 140", "gui close", "tick");
        TileEntityCloudInput beside = (TileEntityCloudInput) game.host.actor().field_70170_p.func_175625_s(new BlockPos(1, 64, 0));
        assertEquals(0, held(port));
        // 100 minus 30 pulled leaves 70, all moved into the neighbour.
        assertEquals(70, held(beside));
    }

    @Test
    void pausedOutputPortWakesWhenTheSendingWarehouseFillsAgain() throws Exception {
        StandInGame game = StandInGame.boot();
        // 600 ticks with an empty sending warehouse is long enough for the port to pause.
        game.run("login Cal", "op Cal", "/cloudworks enable Cal true", "give cloud_output", "place 3 64 0", "tick 600");
        TileEntityCloudOutput port = (TileEntityCloudOutput) game.host.actor().field_70170_p.func_175625_s(new BlockPos(3, 64, 0));
        assertTrue(port.isDownloadPaused(), "nothing to download pauses the port");
        send(game.host.actor().func_110124_au(), QIOResourceCodecs.item(Items.field_151121_aF), 40);
        game.run("tick 400");
        // All 40 sent after the pause reach the port within 400 ticks.
        assertEquals(40, held(port));
    }
}
