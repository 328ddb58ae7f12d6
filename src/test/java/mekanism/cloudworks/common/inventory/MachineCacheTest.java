package mekanism.cloudworks.common.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mekanism.cloudworks.StandInGame;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/**
 * Machines put into the cache window's upload slot go into the cloud's machine cache, and come back into the
 * download slot, across a restart. Screen: cache tab at 5,25; cache window at 99,22; player inventory window at 249,22.
 */
class MachineCacheTest {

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

    @Test
    void theMachineTypesTabListsTheAcceptedMachinesAndScrolls() throws Exception {
        StandInGame game = StandInGame.boot();
        // the cache window's types tab (73,44) opens the grid of accepted machines left of it, 8 a row
        String open = game.run("login Ed", "op Ed", "/cloudworks enable Ed true", "give portable_cloudworks_terminal", "use", "tick 5", "gui click 5 25", "tick 2",
              "gui click 80 50", "tick 2", "gui");
        assertTrue(open.contains("window GuiCloudMachineTypesWindow at -89,22 180x120")
              && open.contains("tab GuiCloudMachineTypesTab at 73,44 26x18 (inactive)")
              && open.contains("item 1 x mekanism:machineblock at -62,43") && open.contains("item 1 x mekanism:machineblock@5 at -80,61"), open);
        // one wheel step down moves the grid a row: the second row's first machine is now at the top
        assertTrue(game.run("gui scroll -40 80 -1", "tick 1", "gui").contains("item 1 x mekanism:machineblock@5 at -80,43"));
        String closed = game.run("gui key ESCAPE", "tick 1", "gui");
        assertTrue(!closed.contains("GuiCloudMachineTypesWindow") && closed.contains("tab GuiCloudMachineTypesTab at 73,44 26x18\n"), closed);
        game.run("gui close");
    }

    private static ContainerCloudworks container() {
        return (ContainerCloudworks) Minecraft.func_71410_x().field_71439_g.field_71070_bA;
    }
}
