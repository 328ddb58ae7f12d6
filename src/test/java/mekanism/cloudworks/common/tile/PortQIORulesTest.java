/*
 * Checks the rules around a port's QIO link, driven by the packets the client's screens would
 * send. A filter is refused on an input port without the download upgrade, and on an output port
 * even with the upload upgrade. An input port tuned to another player's trusted frequency is tuned
 * but gets no transfer frequency. A filter can still be added to it, yet the resource page lists
 * nothing and none of the frequency's items move.
 */
package mekanism.cloudworks.common.tile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import mekanism.api.Action;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.StandInGame;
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
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.util.math.BlockPos;
import org.junit.jupiter.api.Test;

class PortQIORulesTest {

    /**
     * A trusted-mode frequency named "club". Bea's port is tuned to it first and the test expects
     * Bea as owner, while Alex is never trusted by her.
     */
    private static final Frequency.FrequencyIdentity CLUB = new Frequency.FrequencyIdentity("club", ISecurityTile.SecurityMode.TRUSTED);

    /**
     * Selects hotbar slot x, gives and places the block at (x, 64, 0), and ticks once. It then
     * clicks the block so the port's screen is open for the packets that follow, and returns the
     * port from the actor's world.
     */
    private static TileEntityCloudworksPort place(StandInGame game, String block, int x) {
        game.run("select " + x, "give " + block, "place " + x + " 64 0", "tick", "click " + x + " 64 0");
        return (TileEntityCloudworksPort) game.host.actor().field_70170_p.func_175625_s(new BlockPos(x, 64, 0));
    }

    private static void send(StandInGame game, PacketCloudworksPortQIO.Operation operation, QIOResourceDescriptor resource) {
        // Requests are addressed to the open window by its id, so the port's screen must be open
        // when this is called.
        int window = Minecraft.func_71410_x().field_71439_g.field_71070_bA.field_75152_c;
        CloudworksNetwork.CHANNEL.sendToServer(new PacketCloudworksPortQIO.Request(window, operation, resource, 0));
        game.run("tick");
    }

    private static void tune(StandInGame game, TileEntityCloudworksPort port) {
        // Sends Mekanism's tuning packet for the client's copy of the tile; the tick after it lets
        // the server handle the packet.
        Mekanism.packetHandler.sendToServer(new PacketSetTileFrequency.SetTileFrequencyMessage(true, FrequencyType.QIO, CLUB,
              Minecraft.func_71410_x().field_71441_e.func_175625_s(port.func_174877_v())));
        game.run("tick");
    }

    @Test
    void filtersNeedTheDownloadUpgradeAndAFrequencyTheOwnerCannotUseMovesNothing() throws Exception {
        StandInGame game = StandInGame.boot();
        QIOResourceDescriptor paper = QIOResourceCodecs.item(Items.field_151121_aF);
        game.run("login Alex", "op Alex", "/cloudworks enable Alex true");
        TileEntityCloudworksPort bare = place(game, "cloud_input", 0);
        send(game, PacketCloudworksPortQIO.Operation.ADD_FILTER, paper);
        assertEquals(List.of(), bare.getQIOFilters(), "no filter without the download upgrade");
        TileEntityCloudworksPort output = place(game, "cloud_output", 1);
        // Even with the upload upgrade installed, the output port's filter list stays empty.
        game.run("give qio_upload_upgrade", "sneak true", "click 1 64 0", "sneak false");
        send(game, PacketCloudworksPortQIO.Operation.ADD_FILTER, paper);
        assertEquals(List.of(), output.getQIOFilters(), "output ports take no filters");

        // Bea's trusted frequency: Alex's port can be tuned to it but Alex is not trusted by her.
        game.run("login Bea", "/cloudworks enable Bea true");
        TileEntityCloudworksPort beas = place(game, "cloud_input", 2);
        game.run("give qio_download_upgrade", "sneak true", "click 2 64 0", "sneak false");
        // Bea is the actor now, so tuning her port to "club" makes her the frequency's owner.
        tune(game, beas);
        QIOFrequency club = beas.getQIOFrequency();
        assertEquals(EntityPlayer.func_175147_b("Bea"), club.getOwner());
        // Puts 20 paper straight into Bea's frequency; the last assert shows they are never taken.
        club.massInsert(paper, 20, Action.EXECUTE);

        // The sneaking click installs the upgrade on Alex's bare port, and the plain click after
        // it reopens its screen.
        game.run("as Alex", "give qio_download_upgrade", "sneak true", "click 0 64 0", "sneak false", "click 0 64 0");
        tune(game, bare);
        assertEquals(club, bare.getQIOFrequency());
        // The port is tuned to "club" but has no frequency to transfer with, since Alex is not
        // trusted.
        assertNull(bare.getQIOFrequencyForTransfer());
        send(game, PacketCloudworksPortQIO.Operation.ADD_FILTER, paper);
        // The filter itself is accepted once the download upgrade is in.
        assertEquals(List.of(paper), bare.getQIOFilters());
        send(game, PacketCloudworksPortQIO.Operation.RESOURCES, null);
        // Reads the client's copy of the port, which receives the resource page.
        TileEntityCloudworksPort seen = (TileEntityCloudworksPort) Minecraft.func_71410_x().field_71441_e.func_175625_s(bare.func_174877_v());
        // Version 1 shows that exactly one reply came back.
        assertEquals(1, seen.getQIOChoicesVersion(), "the resource page came back");
        assertEquals(0, seen.getQIOChoicesTotal(), "the screen lists nothing from a frequency the owner cannot use");
        // 22 ticks is twice the 11 in which PortQIOTest saw its filtered pull finish.
        game.run("tick 22");
        assertEquals(0, bare.getInventorySlots(null).stream().mapToInt(IInventorySlot::getCount).sum());
        assertEquals(20, club.getStored(paper));
    }
}
