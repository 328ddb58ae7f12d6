/*
 * Runs two scripted play-throughs of team-owned cloud ports in a booted StandInGame, which is
 * driven by text commands. The helper team scripts the team terminal screen to found a team and
 * add members, and teamAction sends one owner action through the open Cloudworks container. The
 * first test moves paper in through a team input port and fish out through a team output port,
 * both on the team's cloud, then dissolves the team and checks that both ports stop. The second
 * test checks who may open, dig or wrench a team port, and that a dismantled port keeps its team
 * wherever it is placed again.
 */
package mekanism.cloudworks.common.tile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import mekanism.api.inventory.IInventorySlot;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.transfer.CloudworksTransferRequest;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.team.CloudworksTeamContext;
import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import org.junit.jupiter.api.Test;

class TeamPortTest {

    /**
     * Adds up the counts of every slot returned for a null side, so an empty port gives 0.
     */
    private static int held(TileEntityCloudworksPort port) {
        return port.getInventorySlots(null).stream().mapToInt(IInventorySlot::getCount).sum();
    }

    /**
     * Every port in these tests sits on the row y 64, z 0, so only x varies; a tile that is not a
     * port fails the cast.
     */
    private static TileEntityCloudworksPort port(StandInGame game, int x) {
        return (TileEntityCloudworksPort) game.host.actor().field_70170_p.func_175625_s(new BlockPos(x, 64, 0));
    }

    /** The leader makes an open team at the team terminal; each member finds it by name in theirs and joins. */
    private static UUID team(StandInGame game, String leader, String... members) {
        // The clicks hit fixed screen positions, so this helper depends on the terminal's layout;
        // the ticks let the screen open and the action settle before owner is read.
        game.run("login " + leader, "select 0", "give team_cloudworks_terminal", "use", "tick 2", "gui click 260 130", "gui click 260 195", "tick 3");
        UUID team = CloudworksTeamContext.owner(EntityPlayer.func_175147_b(leader));
        assertNotNull(team);
        for (String member : members) {
            // Each member types the leader's name into their own terminal to find the team, and
            // the assert checks they joined that same team id.
            game.run("login " + member, "select 0", "give team_cloudworks_terminal", "use", "tick 2", "gui click 100 50", "gui type " + leader,
                  "gui click 50 75", "tick 3");
            assertEquals(team, CloudworksTeamContext.owner(EntityPlayer.func_175147_b(member)));
        }
        return team;
    }

    /** The team owner's action from the team window of the Cloudworks screen (the team terminal opens it). */
    private static void teamAction(StandInGame game, String owner, CloudworksNetwork.Operation operation, UUID selected, String value) {
        // The cast only works while the Cloudworks screen is open, which is why the terminal is
        // used first; the screen is closed at the end so later commands start without a GUI.
        game.run("as " + owner, "select 0", "use", "tick");
        ((ContainerCloudworks) Minecraft.func_71410_x().field_71439_g.field_71070_bA).sendAction(operation, selected, value);
        game.run("tick 3", "gui close");
    }

    @Test
    void teamPortsWorkOnTheTeamCloudForMembersAndStopWhileItDissolves() throws Exception {
        StandInGame game = StandInGame.boot();
        UUID team = team(game, "Alex", "Bea");
        UUID alex = EntityPlayer.func_175147_b("Alex");
        QIOResourceDescriptor paper = QIOResourceCodecs.item(Items.field_151121_aF);
        QIOResourceDescriptor fish = QIOResourceCodecs.item(Items.field_151115_aP);

        // Slot 0 already holds the terminal, so the port goes in slot 1.
        game.run("as Alex", "select 1", "give team_cloud_input", "place 0 64 0", "tick");
        TileEntityCloudworksPort input = port(game, 0);
        assertEquals(team, input.owner(), "the placer's team owns the port");
        assertTrue(game.run("push 0 64 0 north paper 30").contains("pushed 30"));
        game.run("tick 200");
        // The 30 paper reaches the team's receiving warehouse and none reaches Alex's own, so the
        // port routes by its owner and not by who placed it.
        assertEquals(30, CloudworksPlayerDataManager.INSTANCE.loadIfExists(team).receiving().amount(paper));
        assertEquals(0, CloudworksPlayerDataManager.INSTANCE.getOrCreate(alex).receiving().amount(paper));

        // Bea uploads 12 fish straight into the team's sending warehouse, and the output port she
        // places then pulls all 12 down.
        assertTrue(CloudworksAPI.transfer(EntityPlayer.func_175147_b("Bea"), team,
              CloudworksTransferRequest.uploadResource(fish, 12, CloudworksTransferRequest.Warehouse.SENDING)).toCompletableFuture().get(5, TimeUnit.SECONDS).accepted());
        game.run("as Bea", "select 1", "give team_cloud_output", "place 2 64 0", "tick 200");
        TileEntityCloudworksPort output = port(game, 2);
        assertEquals(team, output.owner());
        assertEquals(12, held(output));
        String gui = game.run("click 0 64 0", "gui", "gui close");
        assertTrue(gui.contains("screen GuiCloudInputPort"), "a member opens the team's port: " + gui);

        teamAction(game, "Alex", CloudworksNetwork.Operation.TEAM_DISSOLVE, null, "");
        assertFalse(CloudworksTeamContext.registry().isActive(team));
        assertTrue(game.run("push 0 64 0 north paper 5").contains("pushed 0"), "no transfers into a dissolving team's port");
        assertFalse(game.run("pull 2 64 0 north 5").contains("pulled"));
        // The progress is read before the 50 ticks, so an equal value afterwards shows that no
        // cycle advanced.
        double cycle = input.getCycleProgress();
        game.run("tick 50");
        assertEquals(cycle, input.getCycleProgress(), "the port does not tick");
        assertEquals(12, held(output));
        assertTrue(game.run("as Bea", "click 0 64 0").contains("gui.mekanism.noAccessDesc"));
    }

    @Test
    void onlyMembersWithAccessUseDigOrWrenchATeamPortAndAMovedPortKeepsItsTeam() throws Exception {
        StandInGame game = StandInGame.boot();
        UUID team = team(game, "Dan", "Eve");
        game.run("as Dan", "select 1", "give team_cloud_input", "place 10 64 0", "tick");
        TileEntityCloudworksPort port = port(game, 10);
        // The orientation is kept so the test can show that Fay's refused wrench click did not
        // turn the port.
        EnumFacing facing = port.getOrientation();

        // Fay belongs to no team: she cannot open, dig or wrench it.
        game.run("login Fay", "select 1", "give configurator");
        String refused = game.run("click 10 64 0", "sneak true", "click 10 64 0", "sneak false", "break 10 64 0");
        // Counting by split: output holding the marker twice, as "a X b X c", splits into 3 parts,
        // so 3 - 1 = 2 refusals.
        assertEquals(2, refused.split("gui.mekanism.noAccessDesc").length - 1, refused);
        assertTrue(refused.contains("unbroken cloudworks:team_cloud_input"), refused);
        assertEquals(facing, port(game, 10).getOrientation());
        // The same tile instance shows that the refused break did not replace the block.
        assertEquals(port, port(game, 10));

        // The owner takes Eve's access away in the team window.
        teamAction(game, "Dan", CloudworksNetwork.Operation.TEAM_ACCESS, EntityPlayer.func_175147_b("Eve"), "0");
        assertTrue(game.run("as Eve", "click 10 64 0").contains("gui.mekanism.noAccessDesc"));

        // Fay founds her own team: a fresh team port is hers, but Dan's port moved to her keeps Dan's team.
        UUID fays = team(game, "Fay");
        game.run("select 2", "give team_cloud_input", "place 12 64 0", "tick");
        assertEquals(fays, port(game, 12).owner());
        // Dan sneak-wrenches his own port and picks it up, and the test reads the packed port from
        // slot 1.
        game.run("as Dan", "select 2", "give configurator", "sneak true", "click 10 64 0", "sneak false", "pickup", "select 1");
        ItemStack moved = game.host.actor().field_71071_by.func_70448_g();
        assertTrue(moved.func_77942_o() && moved.func_77978_p().func_74764_b("cwPortId"), "the dismantled port carries its id");
        // After Dan drops it and Fay places it, the port still belongs to Dan's team, so Fay is
        // refused.
        game.run("drop", "as Fay", "pickup", "select 2", "place 14 64 0", "tick");
        assertEquals(team, port(game, 14).owner());
        assertTrue(game.run("click 14 64 0").contains("gui.mekanism.noAccessDesc"));
    }
}
