/*
 * Checks what the example add-on's mod class declared during startup, and how CloudWorks stored it
 * once loading finished. Covered are the machine catalogue, the module registry, the node
 * registries, the extension registry, loot injection, pump recipes, client panels, and a card item
 * used through typed host lines. All tests share one booted game, so they read registries that are
 * already frozen. Only the card test changes state, in the player's inventory and cloud data. The
 * last two tests rely on the freeze: late registrations must throw, and the values frozen earlier
 * must stay unchanged.
 */
package mekanism.cloudworks.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import example.addon.ExampleAddon;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.card.CloudworksCardType;
import mekanism.cloudworks.api.client.AreaRenderContext;
import mekanism.cloudworks.api.client.CloudworksClientPanels;
import mekanism.cloudworks.api.client.CloudworksModuleAreas;
import mekanism.cloudworks.api.environment.BiomeAxes;
import mekanism.cloudworks.api.environment.CloudworksLootInjection;
import mekanism.cloudworks.api.environment.WeatherAxes;
import mekanism.cloudworks.api.machine.CloudworksMachineInfo;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.node.CloudworksSpecialNodeType;
import mekanism.cloudworks.api.recipe.CloudworksPumpRule;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.common.data.CloudworksExtensionRegistry;
import mekanism.cloudworks.common.registry.CloudworksAuxiliaryNodeRegistry;
import mekanism.cloudworks.common.service.CloudworksLootInjections;
import mekanism.cloudworks.common.service.CloudworksLootTables;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;
import mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry;
import mekanism.cloudworks.common.recipe.CloudworksPumpRecipes;
import mekanism.api.qio.resource.QIOResourceCodecs;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the example add-on declares at preInit/init, as CloudWorks took it in at loadComplete. */
class ExampleAddonRegistrationTest {

    /**
     * Set once for the class; StandInGame.boot hands back the game already booted in this JVM, so
     * arguments passed by a later boot call have no effect.
     */
    static StandInGame game;

    @BeforeAll
    static void boot() throws Exception {
        // No optional mods are reported, and the example add-on is loaded as a mod class, so its
        // declarations run before loading completes.
        game = StandInGame.boot(List.of(), List.of("example.addon.ExampleAddon"));
    }

    @Test
    void machineWithAdapterIsInTheCatalogue() {
        ItemStack press = new ItemStack(ExampleAddon.widgetPress);
        // Finds the catalogue entry by the identity of the machine stack's item; orElseThrow fails
        // the test if the press is absent.
        CloudworksMachineInfo info = CloudworksAPI.machineInfos().stream()
              .filter(machine -> machine.machine().func_77973_b() == ExampleAddon.widgetPress).findFirst().orElseThrow();
        assertTrue(info.registered());
        assertEquals(List.of("cloudworks:processing"), info.recipeTypes());
        assertEquals(100, info.profile().totalTicks());
        assertEquals(2, info.profile().upgradePolicy().maxCustom(ExampleAddon.OVERCLOCK));
        assertNotNull(info.slots().find("item_input"));
        // The machine is a real CloudWorks machine: it can be deposited into a cloud (the run-time test does it through the API).
        assertTrue(mekanism.cloudworks.common.registry.CloudworksRegistries.isRegistered(press));
    }

    @Test
    void moduleTypeIsFrozenIntoTheModuleRegistry() {
        MachineModuleType<?> overclock = CloudworksMachineModuleRegistry.type(ExampleAddon.OVERCLOCK);
        assertNotNull(overclock);
        // The add-on's per-machine cap; registrationsAfterTheFreezeAreRefused checks that a
        // refused re-registration leaves it at 4.
        assertEquals(4, overclock.maxPerMachine());
        assertTrue(CloudworksAPI.machineModuleTypes().contains(overclock));
    }

    @Test
    void specialAndAuxiliaryNodesAreInThePaletteRegistries() {
        // The archetype registry is queried with the id's string form, while the auxiliary
        // registry below takes the ResourceLocation itself.
        assertTrue(CloudworksSpecialNodeArchetypes.known(ExampleAddon.id("void").toString()));
        // Compared by constant name rather than by enum identity.
        assertEquals(CloudworksSpecialNodeType.Kind.SINK.name(),
              CloudworksSpecialNodeArchetypes.get(ExampleAddon.id("void").toString()).kind().name());
        assertEquals(ExampleAddon.OVERCLOCK, CloudworksAuxiliaryNodeRegistry.get(ExampleAddon.id("overclock_beacon")).module().id());
    }

    @Test
    void extensionIdAndVersionAreReserved() {
        // Frozen is asserted first, so the lookups below read the sealed registry.
        assertTrue(CloudworksExtensionRegistry.isFrozen());
        assertTrue(CloudworksExtensionRegistry.isKnown(ExampleAddon.id("notes")));
        assertEquals(1, CloudworksExtensionRegistry.version(ExampleAddon.id("notes")));
    }

    @Test
    void lootInjectionIsLiveOnTheRainAxis() {
        List<CloudworksLootTables.LootDrop> drops = new ArrayList<>();
        // A fixed seed makes the 50 rolls repeat exactly on every run.
        Random random = new Random(1);
        for (int i = 0; i < 50; i++) {
            // Each call may append to the same list, so drops collects the results of all 50
            // rolls.
            CloudworksLootInjections.appendAxisDrops(WeatherAxes.RAIN.id(), drops, random);
        }
        // Wide bounds around an expected count of about 25: the test accepts anything from 6 to 44
        // drops.
        assertTrue(drops.size() > 5 && drops.size() < 45, "about half of 50 rolls drop: " + drops.size());
        // Every drop must be the widget, with a count of 1 or 2.
        assertTrue(drops.stream().allMatch(drop -> drop.item.equals(ExampleAddon.widget.getRegistryName()) && drop.count >= 1 && drop.count <= 2));
    }

    @Test
    void pumpRuleFeedsThePumpRecipes() {
        assertTrue(CloudworksAPI.pumpRuleIds().contains(ExampleAddon.id("forest_spring").toString()));
        // The vanilla forest biome must resolve to the FOREST axis that the add-on's rule names.
        assertEquals(BiomeAxes.FOREST.id(), CloudworksAPI.pumpAxisForBiome(new net.minecraft.util.ResourceLocation("minecraft", "forest")));
        // Picks the recipe built from the add-on's rule out of the pump recipe list, by matching
        // its id.
        CloudworksRecipeSpec spring = CloudworksPumpRecipes.recipes(4, false).stream()
              .filter(recipe -> recipe.id().equals(ExampleAddon.id("forest_spring").toString())).findFirst().orElseThrow();
        assertEquals(10, spring.duration());
        assertEquals(250, spring.outputs().get(0).amount());
    }

    @Test
    void cardItemAppliesTheDeclaredCardToTheCloud() {
        // Logs in, grants op, enables CloudWorks for the player, gives 5 cards and selects slot 0;
        // run throws if any line prints an error.
        game.run("login Card", "op Card", "/cloudworks enable Card true", "give cloudworks_example_addon:overclock_card 5", "select 0");
        // The acting player's UUID, used at the end to load the saved cloud effects.
        UUID card = game.host.actor().func_110124_au();
        // Four uses: three apply the card, and the fourth reports the cloud as full; 5 cards minus
        // 3 applied leaves 2, so the refused use consumed nothing.
        String out = game.run("use", "use", "use", "use", "inv");
        assertEquals(3, count(out, "chat.cloudworks_example_addon.overclocked"));
        assertTrue(out.contains("chat.cloudworks_example_addon.overclock_full"), out);
        assertTrue(out.contains("slot 0: 2 x cloudworks_example_addon:overclock_card"), out);
        // Three successful uses give card level 3.
        assertEquals(3, CloudworksPlayerDataManager.INSTANCE.loadIfExists(card).cloudEffects().level(ExampleAddon.CARD));
    }

    @Test
    void clientPanelAndAreaModuleAreRegisteredOnTheClient() {
        assertTrue(CloudworksClientPanels.providers().stream().anyMatch(provider -> provider.id().equals(ExampleAddon.id("widget_press_panel"))));
        // A 132 by 57 node rectangle is the area the overclock module is described within.
        CloudworksAreaGeometry.Rect node = new CloudworksAreaGeometry.Rect(0, 0, 132, 57);
        var described = CloudworksModuleAreas.describe(new AreaRenderContext(CloudworksMachineModuleRegistry.type(ExampleAddon.OVERCLOCK), UUID.randomUUID(), node));
        // The first described area must be 96 × 96 = 9216, within a tolerance of 0.001.
        assertEquals(96 * 96, described.areas().get(0).area(), 0.001);
    }

    @Test
    void registrationsAfterTheFreezeAreRefused() {
        ItemStack press = new ItemStack(ExampleAddon.widgetPress);
        MachineModuleType<?> overclock = CloudworksMachineModuleRegistry.type(ExampleAddon.OVERCLOCK);
        // One call per public registration entry point, each made after the freeze.
        List<Runnable> late = List.of(
              () -> CloudworksAPI.registerMachine(press, new MachineExecutionProfile(1, 1, 1), new MachineSlotLayout(), registration -> List.of(), MachineIdentityPolicy.none()),
              () -> CloudworksAPI.registerMachineAdapter(press, registration -> List.of()),
              () -> CloudworksAPI.registerMachineModule(overclock),
              () -> CloudworksAPI.registerSpecialNodeType(CloudworksSpecialNodeType.source(ExampleAddon.id("late"), "late")),
              () -> CloudworksAPI.registerExtension(new CloudworksExtensionType<String>(ExampleAddon.id("late"), 1, tag -> "", (v, tag) -> {})),
              () -> CloudworksAPI.registerLootInjection(CloudworksLootInjection.axis(WeatherAxes.RAIN.id(), ExampleAddon.widget.getRegistryName(), 1, 1, 1)),
              () -> CloudworksAPI.registerPumpRule(new CloudworksPumpRule(ExampleAddon.id("late"), BiomeAxes.FOREST.id(), new FluidStack(FluidRegistry.WATER, 1), 1, 0,
                    CloudworksPumpRule.Scaling.FIXED, CloudworksPumpRule.Filter.ANY)),
              () -> CloudworksAPI.registerCardType(new CloudworksCardType(ExampleAddon.id("late"), CloudworksCardType.Target.LINE_LIMIT, 1, -1, false, "a", "b")),
              () -> CloudworksAPI.registerInfiniteEnergyItem(stack -> true));
        for (Runnable registration : late) {
            // Each call must throw IllegalStateException.
            assertThrows(IllegalStateException.class, registration::run);
        }
        assertFalse(CloudworksAPI.registrationOpen());
        // The refused module re-registration did not change the cap frozen earlier.
        assertEquals(4, CloudworksMachineModuleRegistry.type(ExampleAddon.OVERCLOCK).maxPerMachine());
    }

    @Test
    void badDeclarationsAreRejected() {
        // Reserved namespaces, an unlock card with a limit, a duplicate client panel id.
        assertThrows(IllegalArgumentException.class, () -> MachineModuleType.custom(new net.minecraft.util.ResourceLocation("cloudworks", "x"), 1, "k",
              new ExampleAddon.Overclock()));
        // Flagged as an unlock card with a limit of 3, so construction throws.
        assertThrows(IllegalArgumentException.class, () -> new CloudworksCardType(ExampleAddon.id("bad"), CloudworksCardType.Target.OFFLINE_PROCESSING, 1, 3, true, "a", "b"));
        // Re-registering the first known provider repeats its id.
        assertThrows(IllegalArgumentException.class, () -> CloudworksClientPanels.register(CloudworksClientPanels.providers().get(0)));
        // Contracts are captured at the freeze: an adapter first seen afterwards cannot be validated or added.
        MachineSlotLayout slots = CloudworksAPI.machineInfo(new ItemStack(ExampleAddon.widgetPress)).slots();
        // The recipe's input and output name the slots item_input and item_output; item_input was
        // shown to exist in the press layout.
        CloudworksRecipeSpec fits = CloudworksRecipeSpec.builder("cloudworks_example_addon:late").duration(1)
              .input(QIOResourceCodecs.item(new ItemStack(ExampleAddon.widget)), 64, "item_input")
              .output(QIOResourceCodecs.item(new ItemStack(ExampleAddon.widget)), 1, "item_output").build();
        // Validation still throws IllegalArgumentException for this adapter.
        assertThrows(IllegalArgumentException.class, () -> CloudworksAPI.validateMachineAdapter(slots, registration -> List.of(fits)));
    }

    private static int count(String text, String part) {
        // The limit of -1 keeps trailing empty pieces, so a match at the very end is counted, and
        // quote makes the key's dots literal; for example, splitting "a.b a.b" on "a.b" gives 3
        // pieces, which means 2 matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
