/*
 * Boots one game with CraftTweaker and the example script class, then checks in separate tests
 * what the script declared: machine profiles and aliases, slot ports, recipe adapters, resource
 * matchers, generators, multiblock heat plans, pump rules, loot injections, upgrade rebinding and
 * storage calls. Every test reads the same registry state set up once in @BeforeAll. Tests that
 * run commands log in their own player, which keeps each cloud separate. Helpers turn an id and
 * metadata into a stack, its CraftTweaker wrapper, or the machine info the API keeps for it.
 */
package mekanism.cloudworks.common.integration.crafttweaker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import crafttweaker.CraftTweakerAPI;
import crafttweaker.api.item.IItemStack;
import crafttweaker.api.minecraft.CraftTweakerMC;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.CloudworksMachineInfo;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.module.CloudworksUpgradeItems;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.recipe.CloudworksAsyncRecipeAdmission;
import mekanism.cloudworks.common.recipe.CloudworksPumpRecipes;
import mekanism.cloudworks.common.registry.CloudworksMachineAdapters;
import mekanism.cloudworks.common.runtime.TestLines;
import mekanism.cloudworks.common.service.CloudworksLootInjections;
import mekanism.cloudworks.common.service.CloudworksLootTables;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.common.Upgrade;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The example script (example.script.ExampleScript) run by the start, and what the mod made of it. */
class ScriptClassesTest {

    static StandInGame game;

    @BeforeAll
    static void boot() throws Exception {
        game = StandInGame.boot(List.of("crafttweaker"), List.of("example.script.ExampleScript"));
    }

    /**
     * A one-item stack of the given id and metadata, the key the helpers below use to reach what
     * the script declared.
     */
    static ItemStack stack(String id, int meta) {
        return new ItemStack(Item.func_111206_d(id), 1, meta);
    }

    /**
     * Wraps the stack in CraftTweaker's IItemStack, the type the script-facing classes take.
     */
    static IItemStack script(String id, int meta) {
        return CraftTweakerMC.getIItemStack(stack(id, meta));
    }

    static CloudworksMachineInfo info(String id, int meta) {
        return CloudworksAPI.machineInfo(stack(id, meta));
    }

    /**
     * Captures each of the machine's adapters in turn and joins their recipe ids in adapter order;
     * orElseThrow fails the test if an adapter yields no capture.
     */
    static List<String> recipeIds(ItemStack machine) {
        return CloudworksMachineAdapters.getAll(machine).stream()
              .flatMap(adapter -> CloudworksAsyncRecipeAdmission.capture(adapter).orElseThrow().entries().stream())
              .map(entry -> entry.definition().id()).collect(Collectors.toList());
    }

    /**
     * The CraftTweaker log joined into one string, so tests can search it for lines the script
     * wrote.
     */
    static String log() {
        return String.join("\n", CraftTweakerAPI.getLogLines());
    }

    @Test
    void machinesDeclaredByScriptAreInTheCatalogue() {
        CloudworksMachineInfo press = info("mekanism:basicblock", 8);
        assertTrue(press.registered());
        assertEquals("parallel=2, energyPerTick=40.0, energyCapacity=8000.0, ticks=20", CloudworksMachines.getProfile(script("mekanism:basicblock", 8)));
        assertEquals(4, press.profile().lineUpgradePolicy().speedUnitsPerMachine());
        assertEquals(0, press.profile().lineUpgradePolicy().energyUnitsPerMachine());
        // Metadata 9 is an alias, so its lookup returns the press's stack and not its own.
        assertEquals("<mekanism:basicblock:8>", CloudworksMachines.getAliasTarget(script("mekanism:basicblock", 9)).toString());
        // Metadata 10 shares the press's slot definition but runs 40 total ticks against the
        // press's 20, so timing can differ without new slots.
        CloudworksMachineInfo copy = info("mekanism:basicblock", 10);
        assertEquals(40, copy.profile().totalTicks());
        assertTrue(copy.slots().sameDefinition(press.slots()));
        // 80000 J is ten times the press's 8000 J buffer.
        assertEquals(80000.0, CloudworksMachines.getEnergyCapacity(script("mekanism:basicblock", 12)));
        // The script logs one line per machine: count x id@meta, then its profile, then its
        // adapter count.
        assertTrue(log().contains("[INFO] 1xmekanism:basicblock@8 | parallel=2, energyPerTick=40.0, energyCapacity=8000.0, ticks=20 | adapters=1"));
    }

    @Test
    void slotsBecomeThePorts() {
        // Each port reads name:role:resource type:capacity; the configuration pattern holds a
        // single item.
        assertArrayEquals(new String[]{"fuel_in:INPUT:mekanism:item_stack:64", "paper_out:OUTPUT:mekanism:item_stack:64",
              "pattern:CONFIGURATION:mekanism:item_stack:1"}, CloudworksMachines.getPorts(script("mekanism:basicblock", 8)));
        // The press's first slot, fuel_in, is marked as recipe-filtered input.
        assertTrue(info("mekanism:basicblock", 8).slots().slots().get(0).recipeFilteredInput());
        // Metadata 12, the fuel generator, has only a 16-item fuel input.
        assertArrayEquals(new String[]{"fuel:INPUT:mekanism:item_stack:16"}, CloudworksMachines.getPorts(script("mekanism:basicblock", 12)));
    }

    @Test
    void recipesBecomeTheMachinesAdapter() {
        ItemStack press = stack("mekanism:basicblock", 8);
        // Both press recipes come back in declaration order.
        assertEquals(List.of("paper_from_biofuel", "paper_from_any_fish"), recipeIds(press));
        CloudworksRecipeSpec recipe = CloudworksAsyncRecipeAdmission.capture(CloudworksMachineAdapters.getAll(press).get(0))
              .orElseThrow().entries().get(0).definition();
        assertEquals(20, recipe.duration());
        // The 5 J/t is added on top of the machine's own 40 J/t.
        assertEquals(5.0, recipe.extraEnergyPerTick());
        // removeAll dropped the built-in evaporation adapter; only the script recipe is left
        assertEquals(List.of("heavy_water_from_water"), recipeIds(stack("mekanism:basicblock2", 2)));
        // The press in a line, fed the 16 biofuel the script uploads: paper_from_biofuel turns 2 biofuel into 3 paper
        // (and a 25% chance of one more) in 20 ticks at 40 + 5 J/t.
        game.run("login Pia", "op Pia", "/cloudworks enable Pia true");
        UUID pia = game.host.actor().func_110124_au();
        // The line sends biofuel into fuel_in and collects from paper_out.
        TestLines.line(game, press, "biofuel", "fuel_in", "paper_out");
        game.run("/cwscript upload", "/cwscript results");
        TestLines.uploadEnergy(game, 1_000_000);
        // 200 ticks hold 8 operations of 20 ticks; at 2 biofuel each they use up all 16.
        game.run("tick 200");
        assertEquals(0, TestLines.stock(pia, false, "biofuel"));
        long paper = TestLines.stock(pia, true, "paper");
        // 8 operations × 3 paper gives 24, and at most one bonus paper per operation raises that
        // to 32.
        assertTrue(paper >= 24 && paper <= 32, "paper " + paper);
        // 8 operations × 20 ticks × 45 J/t (40 for the machine plus 5 for the recipe) takes 7200 J
        // from the million.
        assertEquals(1_000_000 - 8 * 20 * 45.0, CloudworksPlayerDataManager.INSTANCE.loadIfExists(pia).energy());
    }

    @Test
    void resourcesCarryTheirCodecs() {
        // The script logs the codec of each resource it built, in order of creation.
        assertTrue(log().contains("[INFO] resources: mekanism:item_stack x1, mekanism:fluid_stack, mekanism:gas_stack, cloudworks:infuse, mekanism:item_stack"));
        // Entry 1 is paper_from_any_fish, whose first input matcher takes fish and rejects paper.
        var entry = CloudworksAsyncRecipeAdmission.capture(CloudworksMachineAdapters.getAll(stack("mekanism:basicblock", 8)).get(0))
              .orElseThrow().entries().get(1);
        assertTrue(entry.inputMatcher(0).test(QIOResourceCodecs.item(stack("minecraft:fish", 0))));
        assertFalse(entry.inputMatcher(0).test(QIOResourceCodecs.item(stack("minecraft:paper", 0))));
    }

    @Test
    void generatorsAreAttached() {
        CloudworksMachineInfo dynamo = info("mekanism:basicblock", 11);
        // Metadata 11 makes energy with no recipe adapters.
        assertTrue(dynamo.hasEnergyGenerator());
        assertEquals(0, dynamo.adapterCount());
        // Metadata 12's fuel generator appears as an adapter whose burn_biofuel recipe runs one
        // tick for 400 J.
        var fuel = CloudworksAsyncRecipeAdmission.capture(CloudworksMachineAdapters.getAll(stack("mekanism:basicblock", 12)).get(0))
              .orElseThrow().entries().get(0).definition();
        assertEquals("burn_biofuel", fuel.id());
        assertEquals(1, fuel.duration());
        assertEquals(400.0, fuel.energyPerOperation());
    }

    @Test
    void multiblocksGetTheirHeatContracts() {
        // basicblock2 metadata 2 gets the evaporation heat plan and metadata 7 gets the boiler
        // plan.
        assertEquals(CloudworksThermalPlan.Kind.EVAPORATION, info("mekanism:basicblock2", 2).thermal().kind);
        // Metadata 1 exposes gas ports of 1000 units each.
        assertArrayEquals(new String[]{"gas_input:INPUT:mekanism:gas_stack:1000", "gas_output:OUTPUT:mekanism:gas_stack:1000"},
              CloudworksMachines.getPorts(script("mekanism:basicblock2", 1)));
        assertEquals(CloudworksThermalPlan.Kind.BOILER, info("mekanism:basicblock2", 7).thermal().kind);
        assertEquals(2, info("mekanism:basicblock2", 2).profile().threads());
    }

    @Test
    void thermalChangesTheHeatParts() {
        // The script's thermal changes give the tower a heat capacity of 5000 and 4 solar panels.
        CloudworksThermalPlan tower = info("mekanism:basicblock2", 2).thermal();
        assertEquals(5000.0, tower.capacity);
        assertEquals(4, tower.solarPanels);
        assertEquals(CloudworksThermalPlan.Kind.RESISTIVE, info("mekanism:basicblock2", 5).thermal().kind);
        // containsAll only requires the two item ports; metadata 6 may have other ports too.
        assertTrue(List.of(CloudworksMachines.getPorts(script("mekanism:basicblock2", 6)))
              .containsAll(List.of("item_input:INPUT:mekanism:item_stack:64", "item_output:OUTPUT:mekanism:item_stack:64")));
    }

    @Test
    void pumpRulesReachThePumpRecipes() {
        // The ids cover built-in and script rules; the built-in heavy water rule is gone.
        List<String> ids = List.of(CloudworksPumps.getRuleIds());
        assertTrue(ids.containsAll(List.of("cloudworks_script_example:nether_water", "cloudworks_script_example:forest_lava")));
        assertFalse(ids.contains("cloudworks:pump_heavy_water"));
        // With false as the second argument nether_water is present at 40 ticks; with true it is
        // left out.
        CloudworksRecipeSpec water = CloudworksPumpRecipes.recipes(4, false).stream()
              .filter(spec -> spec.id().equals("cloudworks_script_example:nether_water")).findFirst().orElseThrow();
        assertEquals(40, water.duration());
        assertTrue(CloudworksPumpRecipes.recipes(4, true).stream().noneMatch(spec -> spec.id().equals(water.id())));
        // The forest biome maps to the forest environment axis.
        assertEquals("cloudworks:forest_environment", CloudworksPumps.axisForBiome("minecraft:forest"));
    }

    @Test
    void lootDropsAreRolledIntoTheTables() {
        // All calls append to one list, so the indices follow call order: zombie, skeleton, then
        // the nether heat axis.
        List<CloudworksLootTables.LootDrop> drops = new ArrayList<>();
        // Each call gets its own Random seeded with 1, so the rolls repeat from run to run.
        CloudworksLootInjections.appendEntityDrops(new ResourceLocation("minecraft:zombie"), drops, new Random(1));
        CloudworksLootInjections.appendEntityDrops(new ResourceLocation("minecraft:skeleton"), drops, new Random(1));
        CloudworksLootInjections.appendAxisDrops(new ResourceLocation("cloudworks:nether_heat_source"), drops, new Random(1));
        assertEquals("mekanism:biofuel", drops.get(0).item.toString());
        assertEquals("minecraft:paper", drops.get(1).item.toString());
        // The skeleton's paper count is rolled between 2 and 4.
        assertTrue(drops.get(1).count >= 2 && drops.get(1).count <= 4);
        assertEquals("mekanism:biofuel", drops.get(2).item.toString());
    }

    @Test
    void upgradesRebindTheCloudSpeedItem() {
        // The anchor upgrade now counts as a local speed upgrade, and the cloud speed module no
        // longer maps to any type.
        assertEquals(Upgrade.SPEED, CloudworksUpgradeItems.local().typeOf(stack("mekanism:anchorupgrade", 0)));
        assertNull(CloudworksUpgradeItems.local().typeOf(stack("cloudworks:speed_module", 0)));
        assertEquals("<mekanism:anchorupgrade:0>", CloudworksUpgrades.getItem("speed").toString());
        assertTrue(List.of(CloudworksUpgrades.customTypes()).contains("cloudworks:mek_gas"));
    }

    @Test
    void storageAddsUploadsAndDownloadsOnTheCloud() {
        // add, upload and download are script commands run as Alex; results prints the outcome of
        // each storage call.
        game.run("login Alex", "op Alex", "/cloudworks enable Alex true", "/cwscript add", "/cwscript upload", "/cwscript download");
        String out = game.run("/cwscript results");
        assertTrue(out.contains("addMachine press x3: done=true accepted=true amount=3 status=ACCEPTED"));
        assertTrue(out.contains("downloadMachine press x4: done=true accepted=true amount=4 status=ACCEPTED error= machines=[<mekanism:basicblock:8> * 4]"));
        // Downloading biofuel is refused as not found, even though 16 biofuel sit in Alex's
        // receiving store below.
        assertTrue(out.contains("downloadResource biofuel x4: done=true accepted=false amount=0 status=INSUFFICIENT error=cloudworks.error.not_found"));
        UUID alex = game.host.actor().func_110124_au();
        CloudworksData cloud = CloudworksPlayerDataManager.INSTANCE.loadIfExists(alex);
        assertEquals(3, cloud.upgradePool(true));
        assertEquals(0, cloud.upgradePool(false));
        assertEquals(16, cloud.receiving().amount(QIOResourceCodecs.item(stack("mekanism:biofuel", 0))));
        // A second download of 4 presses is refused because the first one took the stored presses.
        out = game.run("/cwscript download", "/cwscript results");
        assertTrue(out.contains("downloadMachine press x4: done=true accepted=false amount=0 status=INSUFFICIENT"));
    }
}
