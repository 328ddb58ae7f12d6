/*
 * Stands in for CraftTweaker at init: it resolves the bracket items, then runs two scripts through
 * run, which logs each start and catches a RuntimeException so that one failing script leaves the
 * next to run. cloudworksZs declares machines, recipes, generators, multiblocks, thermal parts,
 * pumps, loot drops and upgrades, with each machine registered before the calls that name it. At
 * server start it registers /cwscript and writes CraftTweaker's log lines to a file.
 * StorageCommand keeps the results of run-time storage calls by label until "results" prints and
 * clears them.
 */
package example.script;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import crafttweaker.CraftTweakerAPI;
import crafttweaker.api.data.IData;
import crafttweaker.api.item.IItemStack;
import crafttweaker.api.liquid.ILiquidStack;
import crafttweaker.api.minecraft.CraftTweakerMC;
import crafttweaker.api.player.IPlayer;

import mekanism.api.gas.GasRegistry;
import mekanism.api.gas.GasStack;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.common.integration.crafttweaker.CloudworksGenerators;
import mekanism.cloudworks.common.integration.crafttweaker.CloudworksLootDrops;
import mekanism.cloudworks.common.integration.crafttweaker.CloudworksMachines;
import mekanism.cloudworks.common.integration.crafttweaker.CloudworksMultiblockTypes;
import mekanism.cloudworks.common.integration.crafttweaker.CloudworksPumps;
import mekanism.cloudworks.common.integration.crafttweaker.CloudworksRecipes;
import mekanism.cloudworks.common.integration.crafttweaker.CloudworksResources;
import mekanism.cloudworks.common.integration.crafttweaker.CloudworksSlots;
import mekanism.cloudworks.common.integration.crafttweaker.CloudworksStorage;
import mekanism.cloudworks.common.integration.crafttweaker.CloudworksStorageResult;
import mekanism.cloudworks.common.integration.crafttweaker.CloudworksThermal;
import mekanism.cloudworks.common.integration.crafttweaker.CloudworksTransferStorageResult;
import mekanism.cloudworks.common.integration.crafttweaker.CloudworksUpgrades;
import mekanism.common.integration.crafttweaker.gas.IGasStack;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;

import crafttweaker.mc1120.data.NBTData;

/**
 * Plays CraftTweaker's part for the {@code mods.cloudworks.*} script classes: at its init (where CraftTweaker runs
 * scripts, before loadComplete) it runs two "script files" written as Java calls of the @ZenMethods, each aborted
 * and logged on its first error as CraftTweaker does; {@code /cwscript add|upload|download|results} plays a script
 * event handler that uses {@code mods.cloudworks.Storage} at run time. Start it with
 * {@code --mods crafttweaker --mod example.script.ExampleScript}.
 */
@Mod(modid = ExampleScript.MODID, dependencies = "after:cloudworks")
public final class ExampleScript {

    /**
     * Used only as the mod id; the dependency is "after" rather than required, so the mod also
     * loads without CloudWorks.
     */
    public static final String MODID = "cloudworks_script_example";

    // bracket handlers: <mekanism:basicblock:8> and friends, resolved when the scripts load
    static IItemStack PRESS, PRESS_ALIAS, PRESS_COPY, DYNAMO, BURNER, EVAPORATOR, SPS, BOILER, RESISTIVE, FUELWOOD, BIOFUEL, PAPER;

    /**
     * Called directly from init rather than through run, so an exception thrown by item here
     * leaves init rather than being logged as a script error.
     */
    static void brackets() {
        // Every bracket has count 1; PRESS_ALIAS and PRESS_COPY use the next metadata values of
        // the same block.
        PRESS = item("mekanism:basicblock", 8, 1);
        PRESS_ALIAS = item("mekanism:basicblock", 9, 1);
        PRESS_COPY = item("mekanism:basicblock", 10, 1);
        DYNAMO = item("mekanism:basicblock", 11, 1);
        BURNER = item("mekanism:basicblock", 12, 1);
        EVAPORATOR = item("mekanism:basicblock2", 2, 1);
        SPS = item("mekanism:basicblock2", 1, 1);
        BOILER = item("mekanism:basicblock2", 7, 1);
        RESISTIVE = item("mekanism:basicblock2", 5, 1);
        FUELWOOD = item("mekanism:basicblock2", 6, 1);
        BIOFUEL = item("mekanism:biofuel", 0, 1);
        PAPER = item("minecraft:paper", 0, 1);
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        brackets();
        // cloudworks.zs runs first and broken.zs second, each on its own.
        run("cloudworks.zs", ExampleScript::cloudworksZs);
        // Any RuntimeException from this registration is logged by run, and init still completes.
        run("broken.zs", () -> CloudworksMachines.register(item("mekanism:basicblock", 13, 1), 0, 1, 1, 1, CloudworksSlots.create()));
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) throws IOException {
        // StorageCommand is created once per server start, so its results map starts empty each
        // time.
        event.registerServerCommand(new StorageCommand());
        // CraftTweaker's own log file beside the config folder
        Files.write(new File(Loader.instance().getConfigDir().getParentFile(), "crafttweaker.log").toPath(), CraftTweakerAPI.getLogLines());
    }

    /** CraftTweaker runs each script file on its own; an error ends that file and goes to the script log. */
    static void run(String file, Runnable script) {
        // Logged before the script runs, so the log shows which file an error that follows belongs
        // to.
        CraftTweakerAPI.logInfo("Loading script " + file);
        try {
            script.run();
        } catch (RuntimeException error) {
            // The message carries the file name and the error text, and the exception is passed on
            // for its stack trace; only a RuntimeException is caught, so an Error still leaves
            // init.
            CraftTweakerAPI.logError("Error executing " + file + ": " + error.getMessage(), error);
        }
    }

    static void print(Object text) {
        // String.valueOf lets a null argument log as "null" instead of throwing.
        CraftTweakerAPI.logInfo(String.valueOf(text));
    }

    static void cloudworksZs() {
        // Slots + Machines
        CloudworksMachines.register(PRESS, 2, 40.0, 8000.0, 20, CloudworksSlots.create()
              .input("fuel_in", "mekanism:item_stack", 64).output("paper_out", "mekanism:item_stack", 64)
              .template("pattern", "mekanism:item_stack", 1).recipeFilteredInput("fuel_in", true));
        // Calls naming PRESS come after its register, as do the recipes registered to it further
        // down.
        CloudworksMachines.registerAlias(PRESS_ALIAS, PRESS);
        // A copy of PRESS with its own four numbers: 1, 10.0, 1000.0 and 40 instead of PRESS's 2,
        // 40.0, 8000.0 and 20.
        CloudworksMachines.registerFrom(PRESS_COPY, PRESS, 1, 10.0, 1000.0, 40);
        CloudworksMachines.setLineUpgradePolicy(PRESS, 4, 0);
        // A machine with an empty slot layout, which suits the constant generator given to it
        // below.
        CloudworksMachines.register(DYNAMO, 1, 0, 50000.0, 1, CloudworksSlots.create());
        // The slot is added through the generic add, with the role given as the string "input".
        CloudworksMachines.register(BURNER, 1, 0, 50000.0, 1, CloudworksSlots.create().add("fuel", "mekanism:item_stack", "input", 16, false));
        // Replaces the profile given just above; only the fourth value changes, 50000.0 to
        // 80000.0.
        CloudworksMachines.setProfile(BURNER, 1, 0, 80000.0, 1);
        CloudworksMachines.dump();
        // Shows whether PRESS already counts as registered while the script is still running.
        print("registered at script time: " + CloudworksMachines.isRegistered(PRESS));

        // Resources, Recipes
        CloudworksResources biofuel = CloudworksResources.item(BIOFUEL);
        // Port names must match the slots declared for PRESS: biofuel goes into "fuel_in" and
        // paper comes out of "paper_out"; each run takes 2 biofuel and gives 3 paper plus a 0.25
        // chance of one more, at energy 5.0.
        CloudworksRecipes.create("paper_from_biofuel", 20)
              .input(biofuel.withAmount(2), "fuel_in")
              .output(CloudworksResources.item(PAPER.withAmount(3)), "paper_out")
              .chanceOutput(CloudworksResources.item(PAPER), 0.25)
              .energy(5.0)
              .register(PRESS);
        // Metadata 32767 is Minecraft's wildcard value, so the ingredient matches fish of any
        // metadata.
        CloudworksRecipes.create("paper_from_any_fish", 40)
              .input(CloudworksResources.ingredient(item("minecraft:fish", 32767, 1), 1), "fuel_in")
              .output(CloudworksResources.item(PAPER), "paper_out")
              .register(PRESS);
        // Registered and then removed by its name on the next line, so PRESS ends with two recipes
        // from this script.
        CloudworksRecipes.create("paper_dropped", 10).input(biofuel, "fuel_in").output(CloudworksResources.item(PAPER), "paper_out").register(PRESS);
        CloudworksRecipes.remove(PRESS, "paper_dropped");
        // Prints the codec of one resource from each family: item, fluid, gas, infuse and a raw
        // descriptor.
        print("resources: " + biofuel.getCodec() + " x" + biofuel.getAmount() + ", "
              + CloudworksResources.fluid(liquid("water", 1000)).getCodec() + ", "
              + CloudworksResources.gas(gas("hydrogen", 100)).getCodec() + ", "
              + CloudworksResources.infuse("carbon", 10).getCodec() + ", "
              + CloudworksResources.descriptor(descriptorData(), 4).getCodec());

        // Generators
        CloudworksGenerators.constant(DYNAMO, 40.0);
        // Burns biofuel with an empty output array at 400.0.
        CloudworksGenerators.fuel(BURNER, "burn_biofuel", new CloudworksResources[]{biofuel}, new CloudworksResources[0], 400.0);

        // Multiblocks, Thermal
        print("multiblock types: " + String.join(",", CloudworksMultiblockTypes.getTypes()));
        // Its recipes are cleared on the next line and replaced by one that names the ports
        // "fluid_input" and "fluid_output", which this script never declares itself.
        CloudworksMultiblockTypes.evaporation(EVAPORATOR, 2, 20, 10000, 10000);
        CloudworksRecipes.removeAll(EVAPORATOR);
        CloudworksRecipes.create("heavy_water_from_water", 20).input(CloudworksResources.fluid(liquid("water", 1000)), "fluid_input")
              .output(CloudworksResources.fluid(liquid("heavywater", 10)), "fluid_output").register(EVAPORATOR);
        // Declared on SPS with 100 and 1.0E7.
        CloudworksMultiblockTypes.sps(SPS, 100, 1.0E7);
        // Declared on BOILER with four numbers in the same positional style as evaporation.
        CloudworksMultiblockTypes.boiler(BOILER, 1000, 10, 64000, 64000);
        // The capacitor and the solar panels are both attached to EVAPORATOR, not to a machine of
        // their own.
        CloudworksThermal.capacitor(EVAPORATOR, 5000.0, 2.0, 4.0);
        CloudworksThermal.solarPanels(EVAPORATOR, 4);
        // RESISTIVE and FUELWOOD each get their own thermal part.
        CloudworksThermal.resistive(RESISTIVE, 100.0, 20000.0);
        CloudworksThermal.fuelwood(FUELWOOD, 64);

        // Pumps
        print("pump axes: " + String.join(",", CloudworksPumps.getAxes()));
        // A pump on an axis id rather than a biome, with its scaling and filter given as the
        // strings "per_process" and "without".
        CloudworksPumps.add("cloudworks_script_example:nether_water", "cloudworks:nether_heat_source", liquid("water", 500), 40, 200,
              "per_process", "without");
        // A biome pump, keyed by the biome id.
        CloudworksPumps.biome("cloudworks_script_example:forest_lava", "minecraft:forest", liquid("lava", 100), 20, 50);
        // Removes a pump by id in the same script that adds two others.
        CloudworksPumps.remove("cloudworks:pump_heavy_water");

        // LootDrops
        CloudworksLootDrops.entity("minecraft:zombie", BIOFUEL, 1.0);
        // The loot calls come in pairs: entities, then axes, each as a plain drop, a count range
        // and a metadata drop.
        CloudworksLootDrops.entityRange("minecraft:skeleton", PAPER, 2, 4, 1.0);
        CloudworksLootDrops.entityMeta("minecraft:creeper", item("mekanism:basicblock", 0, 1), 5, 1, 1, 0.5);
        CloudworksLootDrops.axis("cloudworks:nether_heat_source", BIOFUEL, 1.0);
        CloudworksLootDrops.axisRange("cloudworks:ocean_environment", PAPER, 1, 2, 1.0);
        // Uses the same basicblock metadata-0 stack as the creeper drop above.
        CloudworksLootDrops.axisMeta("cloudworks:forest_environment", item("mekanism:basicblock", 0, 1), 3, 1, 1, 0.5);

        // Upgrades
        CloudworksUpgrades.setItem("speed", item("mekanism:anchorupgrade", 0, 1));
        // Reads the speed item back right after setting it and lists the custom module types.
        print("cloud speed upgrade item now: " + CloudworksUpgrades.getItem("speed") + ", custom modules: "
              + String.join(",", CloudworksUpgrades.customTypes()));
    }

    // ------------------------------------------------------------ brackets as CraftTweaker builds them

    static IItemStack item(String id, int meta, int count) {
        // Looked up by registry id; an unknown id leaves item null.
        Item item = Item.func_111206_d(id);
        if (item == null) {
            // The IllegalArgumentException is what run logs when a script names a missing item.
            throw new IllegalArgumentException("Could not find item <" + id + ">");
        }
        // The ItemStack constructor takes count before metadata, the reverse of this method's
        // parameters.
        return CraftTweakerMC.getIItemStack(new ItemStack(item, count, meta));
    }

    static ILiquidStack liquid(String name, int amount) {
        // Resolves the fluid by name and wraps a stack of the given amount.
        return CraftTweakerMC.getILiquidStack(new FluidStack(FluidRegistry.getFluid(name), amount));
    }

    static IGasStack gas(String name, int amount) {
        // The GasStack is built once per call; getName and getAmount return the captured
        // arguments, and each toGasStack returns stack.copy().
        GasStack stack = new GasStack(GasRegistry.getGas(name), amount);
        return new IGasStack() {
            public String getName() {
                return name;
            }

            public int getAmount() {
                return amount;
            }

            public GasStack toGasStack() {
                return stack.copy();
            }
        };
    }

    /** A descriptor map as a script holds it (copied from a dump of the paper descriptor). */
    static IData descriptorData() {
        // Builds the paper item descriptor, writes it, and wraps what write returns as
        // CraftTweaker data.
        return new NBTData(QIOResourceCodecs.item(new ItemStack(Item.func_111206_d("minecraft:paper"))).write());
    }

    // ------------------------------------------------------------ run time: mods.cloudworks.Storage

    /** /cwscript add|upload|download|results: what a script's event handler would do for the player. */
    static final class StorageCommand extends CommandBase {

        /**
         * Insertion order is kept, so results print in the order the calls ran; the same label put
         * again replaces its value but keeps its place. One map serves every player using the
         * command.
         */
        private final Map<String, Object> results = new LinkedHashMap<>();

        @Override
        public String func_71517_b() {
            return "cwscript";
        }

        @Override
        public String func_71518_a(ICommandSender sender) {
            return "/cwscript add|upload|download|results";
        }

        @Override
        public int func_82362_a() {
            return 0;
        }

        @Override
        public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
            // Exactly one argument; anything else is a usage error.
            if (args.length != 1) {
                throw new WrongUsageException(func_71518_a(sender));
            }
            // Every storage call below acts for this player.
            IPlayer player = CraftTweakerMC.getIPlayer(func_71521_c(sender));
            switch (args[0]) {
                case "add" -> {
                    // Each label records what the call was, so the results listing is readable.
                    results.put("addMachine press x3", CloudworksStorage.addMachine(player, PRESS.withAmount(3)));
                    results.put("addUpgrade anchorupgrade x2", CloudworksStorage.addUpgrade(player, item("mekanism:anchorupgrade", 0, 2)));
                    results.put("addUpgradeType energy x1", CloudworksStorage.addUpgradeType(player, "energy", 1));
                }
                case "upload" -> {
                    // Uploads the same press machine and biofuel resource that the script
                    // declared.
                    results.put("uploadMachine press x2", CloudworksStorage.uploadMachine(player, PRESS, 2));
                    results.put("uploadUpgradeType speed x1", CloudworksStorage.uploadUpgradeType(player, "speed", 1));
                    results.put("uploadResource biofuel x16", CloudworksStorage.uploadResource(player, CloudworksResources.item(BIOFUEL.withAmount(16))));
                }
                case "download" -> {
                    // Downloads ask for more presses than the upload above sends, 4 against 2.
                    results.put("downloadMachine press x4", CloudworksStorage.downloadMachine(player, PRESS, 4));
                    results.put("downloadUpgradeType energy x1", CloudworksStorage.downloadUpgradeType(player, "energy", 1));
                    results.put("downloadResource biofuel x4", CloudworksStorage.downloadResource(player, CloudworksResources.item(BIOFUEL.withAmount(4))));
                }
                case "results" -> {
                    // Each entry is sent as its own chat line, "label: description".
                    results.forEach((name, result) -> sender.func_145747_a(new TextComponentString(name + ": " + describe(result))));
                    // Cleared after printing, so the next "results" shows only calls made since
                    // this one.
                    results.clear();
                }
                default -> throw new WrongUsageException(func_71518_a(sender));
            }
        }

        private static String describe(Object result) {
            // Any result that is not a CloudworksStorageResult is cast to
            // CloudworksTransferStorageResult on the next step.
            if (result instanceof CloudworksStorageResult deposit) {
                return "done=" + deposit.isDone() + " accepted=" + deposit.isAccepted() + " amount=" + deposit.getAmount()
                      + " status=" + deposit.getStatus() + " error=" + deposit.getError();
            }
            CloudworksTransferStorageResult transfer = (CloudworksTransferStorageResult) result;
            StringBuilder machines = new StringBuilder();
            // Comma-separated with no leading comma, for example two machines print as "a,b".
            for (IItemStack machine : transfer.getMachines()) {
                machines.append(machines.length() == 0 ? "" : ",").append(machine);
            }
            return "done=" + transfer.isDone() + " accepted=" + transfer.isAccepted() + " amount=" + transfer.getAmount()
                  + " status=" + transfer.getStatus() + " error=" + transfer.getError() + " machines=[" + machines + "]";
        }
    }
}
