/*
 * Places a cloud dashboard block and checks two things. Right-clicking it opens the cloud screen
 * with a container bound to the dashboard and a session. Breaking it drops an item whose NBT
 * carries the owner UUID and the terminal id, so placing that item elsewhere rebuilds a dashboard
 * with the same terminal and owner.
 */
package mekanism.cloudworks.common.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.tile.TileEntityCloudDashboard;
import net.minecraft.client.Minecraft;
import net.minecraft.util.math.BlockPos;
import org.junit.jupiter.api.Test;

/** The dashboard block opens GUI 3 on its owner's cloud, and its drop keeps its identity. */
class DashboardTest {

    @Test
    void theDashboardOpensTheOwnersCloudAndItsDropKeepsItsIdentity() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Cy", "op Cy", "/cloudworks enable Cy true", "give cloudworks_dashboard", "place 3 64 3");
        // The terminal id is read from the placed tile before any interaction, so the later drop
        // and re-placement are compared against it.
        UUID terminal = ((TileEntityCloudDashboard) game.host.actor().field_70170_p.func_175625_s(new BlockPos(3, 64, 3))).terminalId();
        String out = game.run("click 3 64 3", "tick 5", "gui");
        assertTrue(out.contains("screen GuiCloudworksCloud"), out);
        // The open container is taken from the client player, so this also shows the screen opened
        // on the client side.
        ContainerCloudworks container = (ContainerCloudworks) Minecraft.func_71410_x().field_71439_g.field_71070_bA;
        assertNotNull(container.dashboard());
        assertNotNull(container.session());

        // The GUI must be closed and a couple of ticks run before breaking, so the session is gone
        // when the block drops.
        out = game.run("gui close", "tick 2", "break 3 64 3", "inv");
        UUID owner = game.host.actor().func_110124_au();
        assertTrue(out.contains("ownerUUID:\"" + owner + "\"") && out.contains("cloudTerminalId:\"" + terminal + "\""), out);
        // Slot 0 holds the dropped dashboard; placing it at a new position must restore both the
        // terminal id and the security owner.
        game.run("select 0", "place 5 64 5");
        TileEntityCloudDashboard placed = (TileEntityCloudDashboard) game.host.actor().field_70170_p.func_175625_s(new BlockPos(5, 64, 5));
        assertEquals(terminal, placed.terminalId());
        assertEquals(owner, placed.getSecurity().getOwnerUUID());
    }
}
