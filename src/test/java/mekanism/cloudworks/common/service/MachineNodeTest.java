package mekanism.cloudworks.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.transfer.CloudworksDepositRequest;
import mekanism.cloudworks.common.data.CloudworksOreRule;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.recipe.CloudworksRotaryRecipeAdapter;
import org.junit.jupiter.api.Test;

/**
 * A double-click on a machine opens its window. On the rotary condensentrator Disable and the recipe-type button
 * go into the draft; the oredictionificator's Ore Rules window takes a rule for an ore name the run registered (its
 * second candidate). All is saved; in the next session the window's Clear Cache (CLEAR_NODE_CACHE) runs on the stopped
 * line's node and is answered "saved".
 */
class MachineNodeTest {

    @Test
    void disableRecipeTypeOreRulesThenClearCache() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("ore ingotFish fish 0", "ore ingotFish fish 1");
        LineEditor editor = new LineEditor(game).open("Jon", "mekanism:machineblock3 1 3", "mekanism:machineblock2 1 0");
        // the oredictionificator is dragged to the right (its card then starts at 327), the rotary stays at the centre
        editor.place(0, 0);
        game.run("gui drag 200 100 360 100", "tick 1", "gui click 100 200", "tick 1");
        editor.place(0, 1);
        String window = game.run("gui click 225 124", "gui click 225 124", "tick 2", "gui");
        assertTrue(window.contains("window GuiLineMachineWindow") && window.contains("button Recipe: Automatic at 43,205"), window);
        game.run("gui click 160 165", "gui click 60 210", "tick 1", "gui key ESCAPE");

        // Ore Rules (43,227): the name, > to the second candidate, Apply
        game.run("gui click 340 124", "gui click 340 124", "tick 2", "gui click 60 232", "tick 1", "gui click 50 180",
              "gui type ingotFish", "tick 1", "gui click 85 203", "gui click 150 203", "tick 1");
        assertTrue(game.run("gui").contains("text ingotFish \u2192 item.fish.salmon.raw.name"));
        game.run("gui key ESCAPE", "gui key ESCAPE");
        editor.save();
        List<MachineNodeData> machines = editor.line().machines();
        MachineNodeData ore = machines.get(0).machine().func_77960_j() == 3 ? machines.get(0) : machines.get(1);
        MachineNodeData rotary = machines.get(0) == ore ? machines.get(1) : machines.get(0);
        assertFalse(rotary.configuredActive());
        assertTrue(ore.configuredActive());
        assertEquals(CloudworksRotaryRecipeAdapter.FLUID_TO_GAS, rotary.recipeType());
        assertEquals(1, ore.oreRules().size());
        CloudworksOreRule rule = ore.oreRules().get(0);
        assertEquals("ingotFish", rule.ore);
        assertEquals(1, rule.target().func_77960_j());

        editor.edit();
        ContainerCloudworks client = editor.terminal.client();
        game.run("gui click 225 124", "gui click 225 124", "tick 2");
        long seen = client.viewVersion();
        game.run("gui click 150 186");
        String status = "";
        for (int tick = 0; tick < 40 && status.isEmpty(); tick++) {
            game.run("tick 1");
            status = client.viewVersion() != seen ? client.status() : "";
        }
        assertEquals("cloudworks.editor.saved", status);
    }

    @Test
    void nodeUpgradesInstallAMekanismSpeedModuleFromTheCloudPool() throws Exception {
        StandInGame game = StandInGame.boot();
        game.run("login Kai", "op Kai", "/cloudworks enable Kai true");
        UUID kai = game.host.actor().func_110124_au();
        assertTrue(CloudworksAPI.deposit(kai, kai, CloudworksDepositRequest.upgradeType(MachineModuleType.MEK_SPEED_MODULE_ID, 3))
              .toCompletableFuture().get().accepted());
        LineEditor editor = new LineEditor(game).open("Kai", "mekanism:machineblock 1 0");
        editor.place(0, 0);
        // the enrichment chamber's window, Node Upgrades (43,205): the cloud list shows the pool's three speed modules
        String window = game.run("gui click 225 124", "gui click 225 124", "tick 2", "gui click 60 210", "tick 5", "gui");
        assertTrue(window.contains("window GuiLineNodeUpgradeWindow") && window.contains("text Mekanism Speed Upgrade \u00d73"), window);
        // select the entry, Install: two left in the cloud list, one on the node
        String installed = game.run("gui click 60 95", "tick 1", "gui click 90 206", "tick 1", "gui");
        assertTrue(installed.contains("text Mekanism Speed Upgrade \u00d72") && installed.contains("text Mekanism Speed Upgrade \u00d71"), installed);
        game.run("gui key ESCAPE");
        editor.save();
        assertEquals(1L, editor.line().machines().get(0).customUpgrades().count(MachineModuleType.MEK_SPEED_MODULE_ID));
        assertEquals(1L, editor.line().customUpgradePool().count(MachineModuleType.MEK_SPEED_MODULE_ID));
        assertEquals(2L, CloudworksPlayerDataManager.INSTANCE.loadIfExists(kai).customUpgradePool().count(MachineModuleType.MEK_SPEED_MODULE_ID));
    }
}
