package mekanism.cloudworks.common.team;

import static mekanism.cloudworks.common.team.TeamPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.data.CloudworksInventory;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.tile.TileEntityCloudworksTeamRecovery;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.util.math.BlockPos;
import org.junit.jupiter.api.Test;

/** The former leader places a Team Recovery block; it drains the dissolved team's estate, hands it out and finishes. */
class TeamRecoveryTest {

    /** Recovery screen (GUI 5): the first two cells of the resource grid (sorted by name: fish, then paper). */
    private static final String FIRST_CELL = "gui click 140 58", SECOND_CELL = "gui click 158 58";

    /** Alex founds a team at the team terminal (held in slot 0), fills its cloud through a team input port at X, then dissolves it in the team window. */
    private static UUID filledTeamDissolved(StandInGame game, int x, String... pushes) {
        game.run("select 0", "use", "tick 2", CREATE, "tick 2", "gui close");
        UUID team = CloudworksTeamContext.owner(id(game, "Alex"));
        game.run("select 1", "give team_cloud_input", "place " + x + " 64 0", "tick");
        for (String push : pushes) {
            game.run(push.replace("@", x + " 64 0 north"));
        }
        game.run("tick 200", "select 0", "use", "tick 2", TEAM_TAB, "tick 2", "gui click 120 60", "tick 2", "gui click 150 150", "tick 1",
              "gui click 150 150", "tick 2", "gui close");
        return team;
    }

    private static int carried(EntityPlayerMP player, Item item) {
        return player.field_71071_by.field_70462_a.stream().filter(stack -> stack.func_77973_b() == item).mapToInt(stack -> stack.func_190916_E()).sum();
    }

    @Test
    void theEstateDrainsIntoTheBlockIsTakenAndTheNextDissolvedTeamFollows() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Alex", "give team_cloudworks_terminal");
        QIOResourceDescriptor paper = QIOResourceCodecs.item(Items.field_151121_aF);
        QIOResourceDescriptor fish = QIOResourceCodecs.item(Items.field_151115_aP);
        UUID first = filledTeamDissolved(game, 0, "push @ paper 30", "push @ fish 100", "power @ 5000");
        UUID second = filledTeamDissolved(game, 4, "push @ paper 5");
        UUID alex = id(game, "Alex");
        assertEquals(first, CloudworksPlayerDataManager.INSTANCE.findDissolvedTeam(alex));

        game.run("op Alex", "/cloudworks enable Alex true", "select 2", "give team_cloudworks_recovery", "place 2 64 0");
        TileEntityCloudworksTeamRecovery block = (TileEntityCloudworksTeamRecovery) game.host.actor().field_70170_p.func_175625_s(new BlockPos(2, 64, 0));
        String screen = game.run("click 2 64 0", "tick 25", "gui");
        assertTrue(screen.contains("screen GuiCloudworksTeamRecovery") && screen.contains("text 100") && screen.contains("text 30"), screen);
        assertEquals(5000, block.getEnergy(), 1e-6, "the estate's energy drains with it");
        assertEquals(0, CloudworksPlayerDataManager.INSTANCE.teamRecoveryEnergyRemaining(first), 1e-6);

        // a left click takes one stack onto the cursor; the rest is saved before the hand-out
        game.run(FIRST_CELL, "tick 2");
        EntityPlayerMP player = game.host.actor();
        assertEquals(64, player.field_71071_by.func_70445_o().func_190916_E());
        CloudworksInventory saved = CloudworksInventory.perResourceCapacity(Long.MAX_VALUE);
        CloudworksPlayerDataManager.INSTANCE.loadTeamRecoveryBuffer(first, saved);
        assertEquals(36, saved.amount(fish));
        assertEquals(30, saved.amount(paper));

        // shift-clicks take all of a resource into the inventory
        game.run("gui hold lshift", SECOND_CELL, "tick 2", FIRST_CELL, "tick 2", "gui hold lshift false");
        assertEquals(30, carried(player, Items.field_151121_aF));
        assertEquals(36, carried(player, Items.field_151115_aP));

        // estate, buffer and energy are empty: the first team's recovery completes and the block binds the second
        screen = game.run("tick 50", "gui");
        assertTrue(CloudworksTeamContext.registry().dissolving().stream().noneMatch(t -> t.id().equals(first)));
        assertEquals(second, CloudworksPlayerDataManager.INSTANCE.findDissolvedTeam(alex));
        assertTrue(screen.contains("text 5") && screen.contains("minecraft:paper"), screen);
        game.run("gui hold lshift", FIRST_CELL, "tick 2", "gui hold lshift false", "tick 25");
        assertEquals(35, carried(player, Items.field_151121_aF));
        assertNull(CloudworksPlayerDataManager.INSTANCE.findDissolvedTeam(alex));
        assertTrue(CloudworksTeamContext.registry().dissolving().isEmpty());
    }
}
