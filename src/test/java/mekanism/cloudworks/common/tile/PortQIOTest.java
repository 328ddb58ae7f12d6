/*
 * Checks that a cloud port with a QIO upgrade moves items between the cloud and a QIO frequency.
 * Both ports are tuned by Alex to the same private "store" frequency. The input port, with a
 * download upgrade and a paper filter, pulls all the paper and leaves the unfiltered fish. The
 * output port, with the upload upgrade, takes 7 fish from the sending warehouse and pushes them
 * into the same frequency, so nothing stays in its slots.
 */
package mekanism.cloudworks.common.tile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import mekanism.api.Action;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.transfer.CloudworksTransferRequest;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.PacketCloudworksPortQIO;
import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import mekanism.common.Mekanism;
import mekanism.common.content.qio.QIOFrequency;
import mekanism.common.frequency.Frequency;
import mekanism.common.frequency.FrequencyType;
import mekanism.common.network.PacketSetTileFrequency;
import mekanism.common.security.ISecurityTile;
import net.minecraft.client.Minecraft;
import net.minecraft.init.Items;
import net.minecraft.util.math.BlockPos;
import org.junit.jupiter.api.Test;

class PortQIOTest {

    /**
     * Both ports are tuned by the same player to this private identity, and the test expects them
     * to share one frequency.
     */
    private static final Frequency.FrequencyIdentity STORE = new Frequency.FrequencyIdentity("store", ISecurityTile.SecurityMode.PRIVATE);

    private static int held(TileEntityCloudworksPort port) {
        return port.getInventorySlots(null).stream().mapToInt(IInventorySlot::getCount).sum();
    }

    /** Places a port, installs its QIO upgrade (used on it while sneaking) and tunes it through the frequency tab's packet. */
    private static TileEntityCloudworksPort qioPort(StandInGame game, String block, String upgrade, int x) {
        BlockPos pos = new BlockPos(x, 64, 0);
        // The sneaking click installs the upgrade; the plain click after it opens the port's
        // screen for the later filter packets.
        game.run("select " + x, "give " + block, "place " + x + " 64 0", "tick", "give " + upgrade, "sneak true", "click " + x + " 64 0",
              "sneak false", "click " + x + " 64 0");
        TileEntityCloudworksPort port = (TileEntityCloudworksPort) game.host.actor().field_70170_p.func_175625_s(pos);
        Mekanism.packetHandler.sendToServer(new PacketSetTileFrequency.SetTileFrequencyMessage(true, FrequencyType.QIO, STORE,
              Minecraft.func_71410_x().field_71441_e.func_175625_s(pos)));
        return port;
    }

    private static void filter(StandInGame game, PacketCloudworksPortQIO.Operation operation, QIOResourceDescriptor resource) {
        // Filter requests name the open window by its id, so the port's screen must still be open.
        int window = Minecraft.func_71410_x().field_71439_g.field_71070_bA.field_75152_c;
        CloudworksNetwork.CHANNEL.sendToServer(new PacketCloudworksPortQIO.Request(window, operation, resource, 0));
        game.run("tick");
    }

    @Test
    void inputPortPullsFilteredTypesAndOutputPortPushesIntoQio() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Alex", "op Alex", "/cloudworks enable Alex true");
        QIOResourceDescriptor paper = QIOResourceCodecs.item(Items.field_151121_aF);
        QIOResourceDescriptor fish = QIOResourceCodecs.item(Items.field_151115_aP);
        TileEntityCloudworksPort input = qioPort(game, "cloud_input", "qio_download_upgrade", 0);
        QIOFrequency store = input.getQIOFrequency();
        assertEquals("store", store.getName());
        // 40 paper and 10 fish go straight into the frequency, bypassing any port.
        store.massInsert(paper, 40, Action.EXECUTE);
        store.massInsert(fish, 10, Action.EXECUTE);

        filter(game, PacketCloudworksPortQIO.Operation.ADD_FILTER, paper);
        assertEquals(List.of(paper), input.getQIOFilters());
        // Within 11 ticks all 40 paper move into the input port.
        game.run("tick 11");
        assertEquals(40, held(input));
        assertEquals(0, store.getStored(paper));
        assertEquals(10, store.getStored(fish), "types without a filter stay in QIO");
        // Removing the filter empties the list again, as the next assert checks.
        filter(game, PacketCloudworksPortQIO.Operation.REMOVE_FILTER, paper);
        assertEquals(List.of(), input.getQIOFilters());

        UUID alex = game.host.actor().func_110124_au();
        // Sends 7 fish into Alex's sending warehouse for the output port to download.
        assertTrue(CloudworksAPI.transfer(alex, alex, CloudworksTransferRequest.uploadResource(fish, 7, CloudworksTransferRequest.Warehouse.SENDING))
              .toCompletableFuture().get(5, TimeUnit.SECONDS).accepted());
        // Placed at x=2 and tuned to "store", the same frequency that still holds the 10 fish.
        TileEntityCloudworksPort output = qioPort(game, "cloud_output", "qio_upload_upgrade", 2);
        game.run("tick 211");
        // After 211 ticks the port holds nothing: it has passed everything on.
        assertEquals(0, held(output));
        // The 10 fish already stored plus the 7 pushed make 17.
        assertEquals(17, store.getStored(fish));
    }
}
