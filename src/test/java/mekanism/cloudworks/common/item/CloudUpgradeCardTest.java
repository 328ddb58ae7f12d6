/*
 * Uses every cloud upgrade card on one player and checks each chat reply. It also checks that a
 * second offline processing card is refused and kept, and that the values reloaded after a restart
 * match. A second test uses output multiplier cards until the first refusal. It then ties the
 * number of cards spent to the configured maximum.
 */
package mekanism.cloudworks.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import org.junit.jupiter.api.Test;

/** Each cloud upgrade card applies its effect once and is used up only when it applied. */
class CloudUpgradeCardTest {

    @Test
    void eachCardAppliesOnceAndIsUsedOnlyWhenApplied() throws Exception {
        StandInGame game = StandInGame.boot();
        String out = game.run("login Gus", "give cloud_work_rate_upgrade_card", "use");
        assertTrue(out.contains("FAIL\n[chat Gus] Cloudworks is not enabled for you."), out);
        // The first use here is the work rate card refused above and still held in slot 0. After
        // that, each card type is given and used in turn.
        out = game.run("op Gus", "/cloudworks enable Gus true", "use", "give cloud_output_multiplier_card", "use",
              "give cloud_line_expansion_card", "use", "give cloud_node_expansion_card", "use",
              "give cloud_warehouse_capacity_card", "use", "give cloud_offline_processing_card 2", "use", "use", "inv");
        // Each message shows the value after exactly one card, for example the line limit at 2 and
        // the node limit at 65.
        assertTrue(out.contains("Work rate raised to 2.") && out.contains("Output multiplier raised to 2x.")
              && out.contains("Line limit raised to 2.") && out.contains("Node limit raised to 65.")
              && out.contains("Warehouse capacity multiplier raised to 2.") && out.contains("Offline processing unlocked."), out);
        // Offline processing is a single unlock, so the second card fails and stays in slot 0.
        assertTrue(out.contains("FAIL\n[chat Gus] Offline processing is already unlocked.")
              && out.contains("slot 0: 1 x cloudworks:cloud_offline_processing_card"), out);
        // The values are read after a restart so that they come from the saved record.
        game.run("restart", "login Gus");
        CloudworksData cloud = CloudworksPlayerDataManager.INSTANCE.loadIfExists(game.host.actor().func_110124_au());
        assertEquals(2, cloud.workRate());
        assertEquals(2, cloud.unlockedLines());
        assertEquals(65, cloud.maxMachineNodes());
        assertEquals(2, cloud.warehouseCapMultiplier());
        assertTrue(cloud.offlineProcessingUnlocked());
    }

    @Test
    void aCardAtItsConfigMaximumIsKept() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Hal", "op Hal", "/cloudworks enable Hal true", "give cloud_output_multiplier_card 64");
        String out = "";
        // The loop stops at the first reply containing FAIL, or after all 64 cards. The variable
        // out keeps only the last use's output.
        for (int i = 0; i < 64 && !out.contains("FAIL"); i++) {
            out = game.run("use");
        }
        // The cap must be reached before the 64 cards run out; otherwise no FAIL appears and this
        // assert fails.
        assertTrue(out.contains("FAIL"), out);
        // The refused use keeps its card, so cards spent equal 64 minus the count left in slot 0.
        int used = 64 - game.host.actor().field_71071_by.func_70301_a(0).func_190916_E();
        CloudworksData cloud = CloudworksPlayerDataManager.INSTANCE.loadIfExists(game.host.actor().func_110124_au());
        assertEquals(mekanism.cloudworks.common.config.CloudworksConfig.settings().maxOutputMultiplierUnits, cloud.outputMultiplierUnits());
        // This holds only if each card adds 1000 units to a start of 1000. For example, a maximum
        // of 5000 means 4 cards spent, and 5000 - 1000 = 4 * 1000.
        assertEquals(cloud.outputMultiplierUnits() - 1000, used * 1000);
    }
}
