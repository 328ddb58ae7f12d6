/*
 * Boots once with CraftTweaker and the example script, then calls the script-facing classes with
 * bad arguments and checks the type and message of each refusal. Another test shows that
 * declarations made after loading are refused and that a submitted recipe builder rejects further
 * calls. A third test checks storage results for a zero amount, a missing player, a malformed
 * UUID, an unregistered machine and an upgrade the cloud does not hold.
 */
package mekanism.cloudworks.common.integration.crafttweaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import crafttweaker.CraftTweakerAPI;
import crafttweaker.api.item.IItemStack;
import crafttweaker.api.minecraft.CraftTweakerMC;
import crafttweaker.api.player.IPlayer;

import mekanism.cloudworks.StandInGame;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The script classes' refusals: a wrong argument fails at the script call with the code's message. */
class ScriptRulesTest {

    static StandInGame game;

    @BeforeAll
    static void boot() throws Exception {
        game = StandInGame.boot(List.of("crafttweaker"), List.of("example.script.ExampleScript"));
    }

    static IItemStack item(String id, int meta) {
        return CraftTweakerMC.getIItemStack(new ItemStack(Item.func_111206_d(id), 1, meta));
    }

    /**
     * Runs the call, asserts that it throws the given type and returns the message for comparison.
     */
    static String refusal(Class<? extends Throwable> type, Runnable call) {
        return assertThrows(type, call::run).getMessage();
    }

    @Test
    void wrongScriptArgumentsAreRefusedAtTheCall() {
        IItemStack press = item("mekanism:basicblock", 8);
        // the start's broken.zs: refused at once, nothing declared
        assertTrue(String.join("\n", CraftTweakerAPI.getLogLines()).contains("[ERROR] Error executing broken.zs: Parallelism and ticks must be positive"));
        assertFalse(CloudworksMachines.isRegistered(item("mekanism:basicblock", 13)));
        // 32767 is the wildcard metadata value, not a concrete item, so the identity lookup
        // throws.
        assertEquals("Machine identity requires a concrete item", refusal(IllegalArgumentException.class,
              () -> CloudworksMachines.isRegistered(item("mekanism:basicblock", 32767))));
        // A null slots argument throws a NullPointerException whose message is the parameter name.
        assertEquals("slots", refusal(NullPointerException.class, () -> CloudworksMachines.register(press, 1, 1, 1, 1, null)));
        assertEquals("Negative line upgrade allowance", refusal(IllegalArgumentException.class,
              () -> CloudworksMachines.setLineUpgradePolicy(press, -1, 0)));
        // An unknown direction such as sideways is refused; only the exception type is checked.
        assertThrows(IllegalArgumentException.class, () -> CloudworksSlots.create().add("x", "mekanism:item_stack", "sideways", 1, false));
        // A blank id fails the same check as a bad duration.
        assertEquals("Invalid recipe id or duration", refusal(IllegalArgumentException.class, () -> CloudworksRecipes.create(" ", 5)));
        assertEquals("Resource cannot be empty", refusal(IllegalArgumentException.class,
              () -> CloudworksResources.item(item("minecraft:paper", 0)).withAmount(0)));
        assertEquals("Unknown infusion type: plasma", refusal(IllegalArgumentException.class, () -> CloudworksResources.infuse("plasma", 1)));
        assertEquals("Invalid constant generation", refusal(IllegalArgumentException.class,
              () -> CloudworksGenerators.constant(press, Double.NaN)));
        // Empty inputs are refused here, but the next case gets past this check with an empty
        // output array and fails only on its zero energy.
        assertEquals("Fuel generation requires inputs and an output array", refusal(IllegalArgumentException.class,
              () -> CloudworksGenerators.fuel(press, "f", new CloudworksResources[0], new CloudworksResources[0], 1)));
        assertEquals("Fuel generation requires positive finite energy", refusal(IllegalArgumentException.class,
              () -> CloudworksGenerators.fuel(press, "f", new CloudworksResources[]{CloudworksResources.item(item("minecraft:paper", 0))},
                    new CloudworksResources[0], 0)));
        var water = CraftTweakerMC.getILiquidStack(new FluidStack(FluidRegistry.WATER, 10));
        // A pump rule id with no namespace is refused.
        assertEquals("Expected a full namespaced id", refusal(IllegalArgumentException.class,
              () -> CloudworksPumps.add("water", "cloudworks:nether_heat_source", water, 1, 1)));
        // Minecraft:Forest is refused while minecraft:forest is accepted elsewhere, so case counts
        // in biome ids.
        assertEquals("Invalid namespaced id: Minecraft:Forest", refusal(IllegalArgumentException.class,
              () -> CloudworksPumps.biome("a:b", "Minecraft:Forest", water, 1, 1)));
        // This form with the trailing double and any options is refused; only the exception type
        // is checked.
        assertThrows(IllegalArgumentException.class, () -> CloudworksPumps.add("a:b", "cloudworks:nether_heat_source", water, 1, 1, "double", "any"));
        assertEquals("Loot injection axis id must use the cloudworks namespace", refusal(IllegalArgumentException.class,
              () -> CloudworksLootDrops.axis("minecraft:nether", press, 1)));
        // A paper stack given an NBT tag (x = 1) shows that loot items must carry no NBT.
        ItemStack tagged = new ItemStack(Item.func_111206_d("minecraft:paper"));
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("x", 1);
        tagged.func_77982_d(tag);
        assertEquals("Loot injection items cannot carry NBT", refusal(IllegalArgumentException.class,
              () -> CloudworksLootDrops.entity("minecraft:zombie", CraftTweakerMC.getIItemStack(tagged), 1)));
        // Only speed and energy can be rebound to a native item.
        assertEquals("Cloud upgrade type must be speed or energy", refusal(IllegalArgumentException.class,
              () -> CloudworksUpgrades.useNativeItem("power")));
    }

    @Test
    void declarationsAfterLoadingNeedARestartAndABuilderIsLockedOnceSubmitted() {
        // The builder is complete, but it is created after loading, so register must fail.
        CloudworksRecipes recipe = CloudworksRecipes.create("late", 5)
              .input(CloudworksResources.item(item("minecraft:paper", 0)), "fuel_in")
              .output(CloudworksResources.item(item("mekanism:biofuel", 0)), "paper_out");
        assertEquals("Cloudworks scripts require a restart", refusal(IllegalStateException.class,
              () -> recipe.register(item("mekanism:basicblock", 8))));
        // The failed register still counts as submission, so later calls such as sunlight throw.
        assertEquals("Recipe builder has already been submitted", refusal(IllegalStateException.class, recipe::sunlight));
        assertEquals("Cloudworks scripts require a restart", refusal(IllegalStateException.class,
              () -> CloudworksPumps.remove("cloudworks:pump_lava")));
        // The refused remove left pump_lava in the rules.
        assertTrue(List.of(CloudworksPumps.getRuleIds()).contains("cloudworks:pump_lava"));
    }

    @Test
    void storageRefusesWithoutAServerPlayerAmountOrKnownMachine() throws Exception {
        // Bea is enabled and opped, so in each call only the tested argument is wrong.
        game.run("login Bea", "op Bea", "/cloudworks enable Bea true");
        IPlayer bea = CraftTweakerMC.getIPlayer(game.host.actor());
        IItemStack press = item("mekanism:basicblock", 8);
        // A zero amount already has its status when the call returns.
        assertEquals("INVALID_AMOUNT", CloudworksStorage.addMachine(bea, press, 0).getStatus());
        CloudworksStorageResult noPlayer = CloudworksStorage.addMachine(null, press, 1);
        assertEquals("UNAVAILABLE cloudworks.error.storage", noPlayer.getStatus() + " " + noPlayer.getError());
        // A target that does not parse as a UUID is reported as INVALID_ITEM.
        assertEquals("INVALID_ITEM", CloudworksStorage.uploadMachineTo(bea, "not-a-uuid", press, 1).getStatus());
        CloudworksStorageResult unknown = CloudworksStorage.addMachine(bea, item("mekanism:basicblock", 13), 1);
        CloudworksTransferStorageResult tooMany = CloudworksStorage.downloadUpgradeType(bea, "speed", 1);
        // These two results finish asynchronously, so the loop polls until both are done, for at
        // most 500 × 10 ms = 5 seconds.
        for (int i = 0; i < 500 && !(unknown.isDone() && tooMany.isDone()); i++) {
            Thread.sleep(10);
        }
        // Metadata 13 was never registered, so adding it is refused as an invalid item.
        assertEquals("INVALID_ITEM cloudworks.error.machine_unregistered", unknown.getStatus() + " " + unknown.getError());
        assertEquals("INSUFFICIENT cloudworks.error.not_found", tooMany.getStatus() + " " + tooMany.getError());
    }
}
