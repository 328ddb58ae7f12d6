package mekanism.cloudworks.common.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import org.junit.jupiter.api.Test;

/** A charged energy item uploaded through the energy window adds its energy and capacity to the cloud; the two gates toggle. */
class CloudEnergyTest {

    @Test
    void anUploadedEnergyItemRaisesTheCapacityAndTheGatesToggle() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Ed", "op Ed", "/cloudworks enable Ed true", "give portable_cloudworks_terminal", "creative mekanism:energytablet 1");
        CloudworksData before = CloudworksPlayerDataManager.INSTANCE.loadIfExists(game.host.actor().func_110124_au());
        assertTrue(before.energyFlowReceivingToCloud() && !before.energyFlowCloudToSending());
        // energy tab; the full tablet (hotbar slot 1) into slot 2; Upload Energy; the cloud gauge at 29,30 of the window
        // holds the tablet's 1 MJ, of a capacity of 128 MJ and the tablet's 1 MJ
        String uploaded = game.run("use", "tick 5", "gui click 5 50", "tick 3", "gui click 169 106", "gui click 79 167", "tick 2",
              "gui click 110 167", "tick 3", "gui hover 98 70", "gui");
        assertTrue(uploaded.contains("text 1.00 MJ/129.00 MJ"), uploaded);
        // both gate buttons (a click made on a revision the previous click changed is refused as stale, so the clicks
        // are a few ticks apart)
        game.run("gui click 110 126", "tick 3", "gui click 110 147", "tick 3");
        assertFalse(game.run("inv").contains("energytablet"));
        CloudworksData after = CloudworksPlayerDataManager.INSTANCE.loadIfExists(game.host.actor().func_110124_au());
        assertEquals(before.maxEnergy() + 1000000, after.maxEnergy(), 1e-6);
        assertTrue(!after.energyFlowReceivingToCloud() && after.energyFlowCloudToSending());
    }
}
