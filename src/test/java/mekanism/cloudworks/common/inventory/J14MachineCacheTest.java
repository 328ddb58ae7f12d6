package mekanism.cloudworks.common.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/**
 * J14: machines put into the cache window's upload slot go into the cloud's machine cache, and come back into the
 * download slot, across a restart. Screen: cache tab at 5,25; cache window at 99,22; player inventory window at 249,22.
 */
class J14MachineCacheTest {

    @Test
    void uploadedMachinesLandInTheCacheAndComeBackAfterARestart() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Di", "op Di", "/cloudworks enable Di true", "give portable_cloudworks_terminal",
              "give mekanism:machineblock 2 0", "use", "tick 5",
              "gui click 5 25", "tick 2",
              // hotbar slot 1 of the inventory window (brought to the front first) into upload slot 0, then Upload
              "gui click 400 25", "gui click 283 106", "gui click 115 169", "tick 2", "gui click 170 170", "tick 5");
        assertTrue(!game.run("inv").contains("machineblock"));
        assertEquals(2, container().guiData().machineCache.types.get(0).count);

        game.run("gui close", "restart", "login Di", "use", "tick 5", "gui click 5 25", "tick 2",
              // the first type, its first variant, Download; then slot 1 into hotbar slot 2
              "gui click 115 56", "tick 3", "gui click 222 56", "tick 2", "gui click 275 170", "tick 3",
              "gui click 222 169", "gui click 400 25", "gui click 301 106", "tick 2");
        assertTrue(game.run("inv").contains("slot 2: 1 x mekanism:machineblock"));
        assertEquals(1, container().guiData().machineCache.types.get(0).count);
    }

    private static ContainerCloudworks container() {
        return (ContainerCloudworks) Minecraft.func_71410_x().field_71439_g.field_71070_bA;
    }
}
