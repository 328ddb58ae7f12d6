/*
 * Registers each Thermal Expansion machine with the Cloudworks API. Every machine meta gets one
 * definition per power-scaling level, and each definition carries a slot layout, an execution
 * profile and one or more recipe modes. The public register() reads the live scaling table, the
 * augment table and the RF-to-joule rate. It hands them to the package-private overload, which
 * calls registerLevel for each level and meta and then registers augments through TeAugments. Each
 * mode wraps an adapter. TeListAdapter reads a recipe array when frozen, turns each recipe into a
 * CloudworksRecipeBatch through a per-machine describe function, and derives a duration from the
 * recipe's energy.
 */
package mekanism.cloudworks.common.integration.te;

import static mekanism.cloudworks.api.machine.MachineSlotLayout.PortRole.INPUT;
import static mekanism.cloudworks.api.machine.MachineSlotLayout.PortRole.OUTPUT;

import cofh.thermalexpansion.block.machine.TileMachineBase;
import cofh.thermalexpansion.init.TEBlocks;
import cofh.thermalexpansion.init.TEItems;
import cofh.thermalexpansion.util.managers.machine.BrewerManager;
import cofh.thermalexpansion.util.managers.machine.BrewerManager.BrewerRecipe;
import cofh.thermalexpansion.util.managers.machine.CentrifugeManager;
import cofh.thermalexpansion.util.managers.machine.CentrifugeManager.CentrifugeRecipe;
import cofh.thermalexpansion.util.managers.machine.ChargerManager;
import cofh.thermalexpansion.util.managers.machine.ChargerManager.ChargerRecipe;
import cofh.thermalexpansion.util.managers.machine.CompactorManager;
import cofh.thermalexpansion.util.managers.machine.CompactorManager.CompactorRecipe;
import cofh.thermalexpansion.util.managers.machine.CrucibleManager;
import cofh.thermalexpansion.util.managers.machine.CrucibleManager.CrucibleRecipe;
import cofh.thermalexpansion.util.managers.machine.EnchanterManager;
import cofh.thermalexpansion.util.managers.machine.EnchanterManager.EnchanterRecipe;
import cofh.thermalexpansion.util.managers.machine.ExtruderManager;
import cofh.thermalexpansion.util.managers.machine.ExtruderManager.ExtruderRecipe;
import cofh.thermalexpansion.util.managers.machine.FurnaceManager;
import cofh.thermalexpansion.util.managers.machine.FurnaceManager.FurnaceRecipe;
import cofh.thermalexpansion.util.managers.machine.InsolatorManager;
import cofh.thermalexpansion.util.managers.machine.InsolatorManager.InsolatorRecipe;
import cofh.thermalexpansion.util.managers.machine.PrecipitatorManager;
import cofh.thermalexpansion.util.managers.machine.PrecipitatorManager.PrecipitatorRecipe;
import cofh.thermalexpansion.util.managers.machine.PulverizerManager;
import cofh.thermalexpansion.util.managers.machine.PulverizerManager.PulverizerRecipe;
import cofh.thermalexpansion.util.managers.machine.RefineryManager;
import cofh.thermalexpansion.util.managers.machine.RefineryManager.RefineryRecipe;
import cofh.thermalexpansion.util.managers.machine.SawmillManager;
import cofh.thermalexpansion.util.managers.machine.SawmillManager.SawmillRecipe;
import cofh.thermalexpansion.util.managers.machine.SmelterManager;
import cofh.thermalexpansion.util.managers.machine.SmelterManager.SmelterRecipe;
import cofh.thermalexpansion.util.managers.machine.TransposerManager;
import cofh.thermalexpansion.util.managers.machine.TransposerManager.TransposerRecipe;
import cofh.thermalfoundation.init.TFFluids;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineDefinition;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineLineUpgradePolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;
import mekanism.cloudworks.api.recipe.CloudworksRecipeMode;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.common.integration.CloudworksUpgradeCurves;
import mekanism.cloudworks.common.recipe.CloudworksRecipeBatch;
import mekanism.common.config.MekanismConfig;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Loader;

public final class CloudworksTeMachines {

    /**
     * Built from the "Level" key and a default byte of 0; machineStack writes the level under the
     * same "Level" key, so the two must keep the same key name.
     */
    static final MachineIdentityPolicy LEVEL = MachineIdentityPolicy.keysWithDefaultByte("Level", (byte) 0);

    /**
     * Item damage values of the machine block, used to build machine stacks and to pick the layout
     * and adapters; 11 has no constant here, so layout and adapters throw IllegalArgumentException
     * for it like any other unlisted meta.
     */
    static final int FURNACE_META = 0;
    static final int PULVERIZER_META = 1;
    static final int SAWMILL_META = 2;
    static final int SMELTER_META = 3;
    static final int INSOLATOR_META = 4;
    static final int COMPACTOR_META = 5;
    static final int CRUCIBLE_META = 6;
    static final int REFINERY_META = 7;
    static final int TRANSPOSER_META = 8;
    static final int CHARGER_META = 9;
    static final int CENTRIFUGE_META = 10;
    static final int BREWER_META = 12;
    static final int ENCHANTER_META = 13;
    static final int PRECIPITATOR_META = 14;
    static final int EXTRUDER_META = 15;

    /**
     * Every meta listed here is registered at every level; with 15 entries, a scaling table of N
     * levels yields 15 × N machine definitions.
     */
    static final int[] MACHINE_METAS = {
        FURNACE_META, PULVERIZER_META, SAWMILL_META, SMELTER_META,
        INSOLATOR_META, COMPACTOR_META, CRUCIBLE_META, REFINERY_META,
        TRANSPOSER_META, CHARGER_META, CENTRIFUGE_META,
        BREWER_META, ENCHANTER_META, PRECIPITATOR_META, EXTRUDER_META
    };

    /**
     * Base RF per tick before the level's speed factor; basePowerRf picks the heavy value only for
     * the crucible and charger.
     */
    static final double STANDARD_POWER_RF = 20.0;
    static final double HEAVY_POWER_RF = 40.0;
    /**
     * Multiplied by rfToJoules in registerLevel, so with a rate of 2.5 the stored buffer is
     * 1,200,000 joules.
     */
    static final double MACHINE_ENERGY_BUFFER_RF = 480_000.0;
    /**
     * Capacity used for the larger fluid ports in layout; the other fluid ports are given 4,000 or
     * 8,000 inline.
     */
    static final int FLUID_PORT_CAPACITY = 10_000;

    /**
     * Adjusts a secondary output: boost multiplies the percent chance and suppress drops the
     * secondary entirely; NORMAL leaves the chance as base / 100 and keeps the output.
     */
    static final class SecondaryVariant {

        static final SecondaryVariant NORMAL = new SecondaryVariant(1.0, false);
        final double boost;
        final boolean suppress;

        SecondaryVariant(double boost, boolean suppress) {
            this.boost = boost;
            this.suppress = suppress;
        }

        /**
         * Converts a percent to a probability and caps it at 1.0; with base 30 and boost 1.0 the
         * result is 0.3, while base 30 and boost 4.0 gives 1.2, which is clamped to 1.0.
         */
        double chance(int base) {
            return Math.min(1.0, (base / 100.0) * boost);
        }
    }

    /**
     * Guarded by the class lock through the synchronized register methods, so concurrent callers
     * cannot both pass the check.
     */
    private static boolean registered;

    private CloudworksTeMachines() {
    }

    /**
     * Entry point: only the first call that completes does any work. It reads the complement-mod
     * flag, the machine block item, the scaling table, the augment table and the configured RF
     * conversion, then delegates to the overload.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        // Curves are captured before registration so the socket limit and coil energy per augment
        // passed to TeAugments reflect whether the complement mod is loaded.
        CloudworksUpgradeCurves.Snapshot curves =
                CloudworksUpgradeCurves.capture(Loader.isModLoaded(CloudworksUpgradeCurves.RANDOM_COMPLEMENT_MOD_ID));
        register(Item.func_150898_a(TEBlocks.blockMachine), TileMachineBase.POWER_SCALING, TileMachineBase.NUM_AUGMENTS,
                MekanismConfig.current().general.FROM_RF.val(),
                meta -> new ItemStack(TEItems.itemAugment, 1, meta), curves);
        // Set only after the overload returns, so an exception thrown during registration leaves
        // the flag false and a later call runs registration again.
        registered = true;
    }

    /**
     * Does the actual registration from explicit inputs rather than live Thermal Expansion state.
     * It validates the inputs, registers every meta for each power-scaling level, and only then
     * registers augments for the same item.
     */
    static synchronized void register(Item machineItem, int[] powerScaling, byte[] augmentSlots,
            double rfToJoules, IntFunction<ItemStack> augmentStack,
            CloudworksUpgradeCurves.Snapshot curves) {
        Objects.requireNonNull(machineItem, "machine item");
        Objects.requireNonNull(powerScaling, "power scaling");
        Objects.requireNonNull(augmentSlots, "augment slots");
        Objects.requireNonNull(augmentStack, "augment stacks");
        // Reject empty curves and a non-finite or non-positive conversion before anything is registered.
        if (powerScaling.length == 0 || augmentSlots.length == 0
                || !Double.isFinite(rfToJoules) || !(rfToJoules > 0.0)) {
            throw new IllegalArgumentException("Invalid Thermal Expansion registration inputs");
        }
        // The level index is the position in powerScaling and is also the byte stored in the
        // machine stack's tag.
        for (int level = 0; level < powerScaling.length; level++) {
            // The scaling entry is a percentage, so an entry of 150 gives a speed factor of 1.5
            // and an entry of 100 leaves base power unchanged.
            double speed = powerScaling[level] / 100.0;
            for (int meta : MACHINE_METAS) {
                registerLevel(machineItem, meta, level, speed, rfToJoules);
            }
        }
        // Runs after every level is registered, with the same scaling table and conversion rate,
        // so augment effects line up with the definitions just created.
        TeAugments.register(machineItem, augmentStack, augmentSlots, powerScaling,
                curves.teSocketLimit(), curves.teCoilEnergyPerAugment(), rfToJoules);
    }

    /**
     * Builds and registers the definition for one meta at one level. The execution profile's
     * energy figure and the adapters' durations both use the same speed factor, so higher levels
     * draw more power and finish recipes sooner.
     */
    private static void registerLevel(Item machineItem, int meta, int level, double speed, double rfToJoules) {
        double basePowerRf = basePowerRf(meta);
        // Energy figure is base power × speed × rate: a crucible (40 RF) at speed 1.5 with a rate
        // of 2.5 gives 150, and a standard machine at speed 1.0 gives 50.
        MachineExecutionProfile profile = new MachineExecutionProfile(
                1,
                basePowerRf * speed * rfToJoules,
                MACHINE_ENERGY_BUFFER_RF * rfToJoules,
                1,
                MachineUpgradePolicy.NONE,
                MachineLineUpgradePolicy.PROCESSING);
        List<CloudworksRecipeMode> modes = new ArrayList<>();
        // Each adapter becomes its own mode, so most metas get a single mode while the transposer
        // and charger get two.
        for (CloudworksMachineAdapter adapter : adapters(meta, speed, rfToJoules)) {
            // layout(meta) builds a new layout on every call, so each mode and the definition
            // itself hold separate layout instances with the same ports.
            modes.add(new CloudworksRecipeMode(modeId(meta, adapter), 0, layout(meta), adapter));
        }
        CloudworksAPI.registerMachine(new CloudworksMachineDefinition(
                machineStack(machineItem, meta, level),
                profile,
                layout(meta),
                LEVEL,
                Collections.unmodifiableList(modes)));
    }

    /**
     * Only the crucible and charger run at HEAVY_POWER_RF; every other meta uses
     * STANDARD_POWER_RF.
     */
    private static double basePowerRf(int meta) {
        return meta == CRUCIBLE_META || meta == CHARGER_META ? HEAVY_POWER_RF : STANDARD_POWER_RF;
    }

    /**
     * Declares each machine's ports with their role and capacity. Port names matter beyond this
     * method: describeCentrifuge routes its fluid to "fluid_output" by name, so renaming a port
     * here must be matched there.
     */
    static MachineSlotLayout layout(int meta) {
        MachineSlotLayout layout = new MachineSlotLayout();
        switch (meta) {
            case FURNACE_META:
                layout.add("item_input", QIOResourceCodecs.ITEM_STACK_ID, INPUT, 64)
                    .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 64)
                    .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID, OUTPUT, 4_000);
                break;
            case PULVERIZER_META:
                layout.add("item_input", QIOResourceCodecs.ITEM_STACK_ID, INPUT, 64)
                    .add("primary_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 64)
                    .add("secondary_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 64)
                    .add("petrotheum_input", QIOResourceCodecs.FLUID_STACK_ID, INPUT, 4_000);
                break;
            case SAWMILL_META:
                layout.add("item_input", QIOResourceCodecs.ITEM_STACK_ID, INPUT, 64)
                    .add("primary_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 64)
                    .add("secondary_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 64)
                    .add("resin_output", QIOResourceCodecs.FLUID_STACK_ID, OUTPUT, 4_000);
                break;
            case SMELTER_META:
                layout.add("item_input_primary", QIOResourceCodecs.ITEM_STACK_ID, INPUT, 64)
                    .add("item_input_secondary", QIOResourceCodecs.ITEM_STACK_ID, INPUT, 64)
                    .add("primary_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 64)
                    .add("secondary_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 64)
                    .add("pyrotheum_input", QIOResourceCodecs.FLUID_STACK_ID, INPUT, 4_000);
                break;
            case INSOLATOR_META:
                layout.add("item_input_primary", QIOResourceCodecs.ITEM_STACK_ID, INPUT, 64)
                    .add("item_input_secondary", QIOResourceCodecs.ITEM_STACK_ID, INPUT, 64)
                    .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, INPUT, FLUID_PORT_CAPACITY)
                    .add("primary_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 64)
                    .add("secondary_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 64);
                break;
            case COMPACTOR_META:
                layout.add("item_input", QIOResourceCodecs.ITEM_STACK_ID, INPUT, 64)
                    .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 64);
                break;
            case CRUCIBLE_META:
                layout.add("item_input", QIOResourceCodecs.ITEM_STACK_ID, INPUT, 64)
                    .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID, OUTPUT, FLUID_PORT_CAPACITY);
                break;
            case REFINERY_META:
                layout.add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, INPUT, 4_000)
                    .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID, OUTPUT, FLUID_PORT_CAPACITY)
                    .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 64);
                break;
            case TRANSPOSER_META:
                layout.add("item_input", QIOResourceCodecs.ITEM_STACK_ID, INPUT, 64)
                    .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, INPUT, FLUID_PORT_CAPACITY)
                    .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 64)
                    .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID, OUTPUT, FLUID_PORT_CAPACITY);
                break;
            case CHARGER_META:
                layout.add("item_input", QIOResourceCodecs.ITEM_STACK_ID, INPUT, 64)
                    .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 128)
                    .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, INPUT, 4_000);
                break;
            case CENTRIFUGE_META:
                layout.add("item_input", QIOResourceCodecs.ITEM_STACK_ID, INPUT, 64)
                    .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 256)
                    .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID, OUTPUT, 4_000);
                break;
            case BREWER_META:
                layout.add("item_input", QIOResourceCodecs.ITEM_STACK_ID, INPUT, 64)
                    .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, INPUT, 4_000)
                    .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID, OUTPUT, FLUID_PORT_CAPACITY);
                break;
            case ENCHANTER_META:
                layout.add("item_input_primary", QIOResourceCodecs.ITEM_STACK_ID, INPUT, 64)
                    .add("item_input_secondary", QIOResourceCodecs.ITEM_STACK_ID, INPUT, 64)
                    .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, INPUT, FLUID_PORT_CAPACITY)
                    .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 64);
                break;
            case PRECIPITATOR_META:
                layout.add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, INPUT, 8_000)
                    .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 64);
                break;
            case EXTRUDER_META:
                layout.add("fluid_input_hot", QIOResourceCodecs.FLUID_STACK_ID, INPUT, 4_000)
                    .add("fluid_input_cold", QIOResourceCodecs.FLUID_STACK_ID, INPUT, 4_000)
                    .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, OUTPUT, 64);
                break;
            default:
                throw new IllegalArgumentException("Unknown Thermal Expansion machine meta " + meta);
        }
        return layout;
    }

    /**
     * Builds the recipe adapters for one meta. Each adapter carries the meta's base power and the
     * level's speed, so durations computed in freeze scale with the level; only the charger's
     * energy adapter also receives rfToJoules.
     */
    static List<CloudworksMachineAdapter> adapters(int meta, double speed, double rfToJoules) {
        double power = basePowerRf(meta);
        List<CloudworksMachineAdapter> adapters = new ArrayList<>();
        switch (meta) {
            case FURNACE_META:
                // Reads the furnace list with the false argument and maps each recipe through
                // itemToItem, one item in and one item out.
                adapters.add(new TeListAdapter<>("te_furnace", () -> FurnaceManager.getRecipeList(false),
                        recipe -> itemToItem(recipe.getInput(), recipe.getOutput()),
                        FurnaceRecipe::getEnergy, power, speed));
                break;
            case PULVERIZER_META:
                adapters.add(new TeListAdapter<>("te_pulverizer", PulverizerManager::getRecipeList,
                        CloudworksTeMachines::itemPlusChance, PulverizerRecipe::getEnergy, power, speed));
                break;
            case SAWMILL_META:
                adapters.add(new TeListAdapter<>("te_sawmill", SawmillManager::getRecipeList,
                        CloudworksTeMachines::itemPlusChance, SawmillRecipe::getEnergy, power, speed));
                break;
            case SMELTER_META:
                adapters.add(new TeListAdapter<>("te_smelter", SmelterManager::getRecipeList,
                        CloudworksTeMachines::describeSmelter, SmelterRecipe::getEnergy, power, speed));
                break;
            // Takes only the non-tree list from nonTreeInsolatorList; the full list is used
            // separately by freezeInsolatorTree.
            case INSOLATOR_META:
                // Tree-type recipes are left out here and frozen separately.
                adapters.add(new TeListAdapter<>("te_insolator", CloudworksTeMachines::nonTreeInsolatorList,
                        CloudworksTeMachines::describeInsolator, InsolatorRecipe::getEnergy, power, speed));
                break;
            case COMPACTOR_META:
                // Only the PLATE mode list of the compactor is exposed, under a mode id ending in
                // "te_compactor_plate".
                adapters.add(new TeListAdapter<>("te_compactor_plate",
                        () -> CompactorManager.getRecipeList(CompactorManager.Mode.PLATE),
                        recipe -> itemToItem(recipe.getInput(), recipe.getOutput()),
                        CompactorRecipe::getEnergy, power, speed));
                break;
            case CRUCIBLE_META:
                adapters.add(new TeListAdapter<>("te_crucible", CrucibleManager::getRecipeList,
                        CloudworksTeMachines::describeCrucible, CrucibleRecipe::getEnergy, power, speed));
                break;
            case REFINERY_META:
                adapters.add(new TeListAdapter<>("te_refinery", RefineryManager::getRecipeList,
                        CloudworksTeMachines::describeRefinery, RefineryRecipe::getEnergy, power, speed));
                break;
            case TRANSPOSER_META:
                // Fill and extract recipes come from separate lists and get separate id prefixes,
                // so each becomes its own mode on the same machine.
                adapters.add(new TeListAdapter<>("te_transposer_fill", TransposerManager::getFillRecipeList,
                        CloudworksTeMachines::describeTransposerFill, TransposerRecipe::getEnergy, power, speed));
                adapters.add(new TeListAdapter<>("te_transposer_extract", TransposerManager::getExtractRecipeList,
                        CloudworksTeMachines::describeTransposerExtract, TransposerRecipe::getEnergy, power, speed));
                break;
            case CHARGER_META:
                adapters.add(new TeListAdapter<>("te_charger", ChargerManager::getRecipeList,
                        recipe -> itemToItem(recipe.getInput(), recipe.getOutput()),
                        ChargerRecipe::getEnergy, power, speed));
                // The second charger mode draws its items from TeChargerAdapter.registeredItems
                // and its energy from probeEnergy rather than from a recipe array.
                adapters.add(new TeChargerAdapter("te_charger_energy", TeChargerAdapter::registeredItems,
                        TeChargerAdapter::probeEnergy, power, speed, rfToJoules));
                break;
            case CENTRIFUGE_META:
                adapters.add(new TeListAdapter<>("te_centrifuge", CentrifugeManager::getRecipeList,
                        CloudworksTeMachines::describeCentrifuge, CentrifugeRecipe::getEnergy, power, speed));
                break;
            case BREWER_META:
                adapters.add(new TeListAdapter<>("te_brewer", BrewerManager::getRecipeList,
                        CloudworksTeMachines::describeBrewer, BrewerRecipe::getEnergy, power, speed));
                break;
            case ENCHANTER_META:
                adapters.add(new TeListAdapter<>("te_enchanter", EnchanterManager::getRecipeList,
                        CloudworksTeMachines::describeEnchanter, EnchanterRecipe::getEnergy, power, speed));
                break;
            case PRECIPITATOR_META:
                adapters.add(new TeListAdapter<>("te_precipitator", PrecipitatorManager::getRecipeList,
                        CloudworksTeMachines::describePrecipitator, PrecipitatorRecipe::getEnergy, power, speed));
                break;
            case EXTRUDER_META:
                adapters.add(new TeListAdapter<>("te_extruder", () -> ExtruderManager.getRecipeList(false),
                        CloudworksTeMachines::describeExtruder, ExtruderRecipe::getEnergy, power, speed));
                break;
            default:
                throw new IllegalArgumentException("Unknown Thermal Expansion machine meta " + meta);
        }
        return adapters;
    }

    /**
     * Mode ids are "cloudworks:" plus the adapter's id prefix, e.g. "cloudworks:te_furnace"; any
     * adapter type other than the two handled here throws IllegalArgumentException.
     */
    private static String modeId(int meta, CloudworksMachineAdapter adapter) {
        if (adapter instanceof TeListAdapter) {
            TeListAdapter<?> list = (TeListAdapter<?>) adapter;
            return "cloudworks:" + list.idPrefix();
        }
        if (adapter instanceof TeChargerAdapter) {
            TeChargerAdapter charger = (TeChargerAdapter) adapter;
            return "cloudworks:" + charger.idPrefix();
        }
        throw new IllegalArgumentException("Unknown Thermal Expansion adapter kind");
    }

    /**
     * Hands the full insolator list, the same describer and the "te_insolator_tree" prefix to
     * TeAugments.freezeSet, keeping tree recipes out of the regular insolator mode.
     */
    static List<CloudworksRecipeSpec> freezeInsolatorTree(CloudworksMachineRegistration machine, double rfToJoules) {
        return TeAugments.freezeSet("te_insolator_tree", InsolatorManager::getRecipeList,
                CloudworksTeMachines::describeInsolator, InsolatorRecipe::getEnergy, machine, rfToJoules);
    }

    /**
     * Returns null when the manager does, which TeListAdapter.freeze turns into an empty list;
     * otherwise it drops null entries and every recipe whose type is TREE, keeping the manager's
     * order.
     */
    static InsolatorRecipe[] nonTreeInsolatorList() {
        InsolatorRecipe[] all = InsolatorManager.getRecipeList();
        if (all == null) {
            return null;
        }
        List<InsolatorRecipe> result = new ArrayList<>();
        for (InsolatorRecipe recipe : all) {
            if (recipe != null && recipe.getType() != InsolatorManager.Type.TREE) {
                result.add(recipe);
            }
        }
        return result.toArray(new InsolatorRecipe[0]);
    }

    /**
     * Shared one-item-in, one-item-out describer for the furnace, compactor and charger lists; if
     * func_190926_b is true for either stack the batch stays empty.
     */
    private static CloudworksRecipeBatch itemToItem(ItemStack input, ItemStack output) {
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
        if (input.func_190926_b() || output.func_190926_b()) {
            return batch;
        }
        batch.item(input);
        batch.output(output);
        return batch;
    }

    /**
     * Pulverizer and sawmill recipes share the same shape, so both pass their stacks and percent
     * chance through the general overload with the NORMAL variant.
     */
    private static CloudworksRecipeBatch itemPlusChance(PulverizerRecipe recipe) {
        return itemPlusChance(recipe.getInput(), recipe.getPrimaryOutput(), recipe.getSecondaryOutput(),
                recipe.getSecondaryOutputChance(), SecondaryVariant.NORMAL);
    }

    private static CloudworksRecipeBatch itemPlusChance(SawmillRecipe recipe) {
        return itemPlusChance(recipe.getInput(), recipe.getPrimaryOutput(), recipe.getSecondaryOutput(),
                recipe.getSecondaryOutputChance(), SecondaryVariant.NORMAL);
    }

    private static CloudworksRecipeBatch itemPlusChance(ItemStack input, ItemStack primary, ItemStack secondary, int chance) {
        return itemPlusChance(input, primary, secondary, chance, SecondaryVariant.NORMAL);
    }

    /**
     * Requires the input and primary output; the secondary is optional and added as a chance
     * output with the variant's probability.
     */
    private static CloudworksRecipeBatch itemPlusChance(ItemStack input, ItemStack primary, ItemStack secondary,
            int chance, SecondaryVariant variant) {
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
        if (input.func_190926_b() || primary.func_190926_b()) {
            return batch;
        }
        batch.item(input);
        batch.output(primary);
        // The secondary is skipped when its stack reports func_190926_b, when the chance is zero
        // or negative, or when the variant suppresses it; with NORMAL and a chance of 10 it is
        // added at 0.1.
        if (!secondary.func_190926_b() && chance > 0 && !variant.suppress) {
            batch.chanceOutput(secondary, variant.chance(chance));
        }
        return batch;
    }

    /**
     * Primary input and primary output are required, the secondary input is an extra item input
     * when present, and the secondary output becomes a chance output at its percent divided by
     * 100, e.g. 5 becomes 0.05.
     */
    private static CloudworksRecipeBatch describeSmelter(SmelterRecipe recipe) {
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
        ItemStack primaryIn = recipe.getPrimaryInput();
        ItemStack primaryOut = recipe.getPrimaryOutput();
        if (primaryIn.func_190926_b() || primaryOut.func_190926_b()) {
            return batch;
        }
        batch.item(primaryIn);
        ItemStack secondaryIn = recipe.getSecondaryInput();
        if (!secondaryIn.func_190926_b()) {
            batch.item(secondaryIn);
        }
        batch.output(primaryOut);
        ItemStack secondaryOut = recipe.getSecondaryOutput();
        int chance = recipe.getSecondaryOutputChance();
        if (!secondaryOut.func_190926_b() && chance > 0) {
            batch.chanceOutput(secondaryOut, chance / 100.0);
        }
        return batch;
    }

    /**
     * Same shape as the smelter, plus the recipe's water demand added as a water fluid input,
     * which matches the insolator's "fluid_input" port.
     */
    private static CloudworksRecipeBatch describeInsolator(InsolatorRecipe recipe) {
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
        ItemStack primaryIn = recipe.getPrimaryInput();
        ItemStack primaryOut = recipe.getPrimaryOutput();
        if (primaryIn.func_190926_b() || primaryOut.func_190926_b()) {
            return batch;
        }
        batch.item(primaryIn);
        ItemStack secondaryIn = recipe.getSecondaryInput();
        if (!secondaryIn.func_190926_b()) {
            batch.item(secondaryIn);
        }
        // A water amount of zero or less adds no fluid, so such recipes consume items only.
        int water = recipe.getWater();
        if (water > 0) {
            batch.fluid(new FluidStack(FluidRegistry.WATER, water));
        }
        batch.output(primaryOut);
        ItemStack secondaryOut = recipe.getSecondaryOutput();
        int chance = recipe.getSecondaryOutputChance();
        if (!secondaryOut.func_190926_b() && chance > 0) {
            batch.chanceOutput(secondaryOut, chance / 100.0);
        }
        return batch;
    }

    /**
     * One item in and one fluid out; a null fluid or a fluid amount of zero or less leaves the
     * batch empty.
     */
    private static CloudworksRecipeBatch describeCrucible(CrucibleRecipe recipe) {
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
        ItemStack input = recipe.getInput();
        FluidStack output = recipe.getOutput();
        if (input.func_190926_b() || output == null || output.amount <= 0) {
            return batch;
        }
        batch.item(input);
        // Called after the item input and before the fluid output is added; no other describer in
        // this class calls it.
        batch.unscaledOutputs();
        batch.output(output);
        return batch;
    }

    /**
     * Fluid in, fluid out, plus an optional item by chance; both fluids must be non-null with
     * positive amounts or the batch stays empty.
     */
    static CloudworksRecipeBatch describeRefinery(RefineryRecipe recipe) {
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
        FluidStack input = recipe.getInput();
        FluidStack output = recipe.getOutputFluid();
        if (input == null || input.amount <= 0 || output == null || output.amount <= 0) {
            return batch;
        }
        batch.fluid(input);
        batch.output(output);
        ItemStack outputItem = recipe.getOutputItem();
        int chance = recipe.getChance();
        // Any positive chance, including 100, is recorded as a chance output at chance / 100, so
        // 100 becomes a probability of 1.0 rather than a plain output.
        if (!outputItem.func_190926_b() && chance > 0) {
            batch.chanceOutput(outputItem, chance / 100.0);
        }
        return batch;
    }

    /**
     * Item plus fluid in, item out; all three must be present, and the fluid must have a positive
     * amount.
     */
    private static CloudworksRecipeBatch describeTransposerFill(TransposerRecipe recipe) {
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
        ItemStack input = recipe.getInput();
        FluidStack fluid = recipe.getFluid();
        ItemStack output = recipe.getOutput();
        if (input.func_190926_b() || output.func_190926_b() || fluid == null || fluid.amount <= 0) {
            return batch;
        }
        batch.item(input);
        batch.fluid(fluid);
        batch.output(output);
        return batch;
    }

    /**
     * Item in, item out, with the recipe's fluid as an extra output when its amount is positive; a
     * missing fluid still leaves a valid item-only batch.
     */
    private static CloudworksRecipeBatch describeTransposerExtract(TransposerRecipe recipe) {
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
        ItemStack input = recipe.getInput();
        ItemStack output = recipe.getOutput();
        FluidStack fluid = recipe.getFluid();
        if (input.func_190926_b() || output.func_190926_b()) {
            return batch;
        }
        batch.item(input);
        batch.output(output);
        if (fluid != null && fluid.amount > 0) {
            // A partial chance makes the fluid a chance output; otherwise it is always produced.
            int chance = recipe.getChance();
            // A chance of 25 records the fluid at 0.25, while a chance of 0 or of 100 or more
            // records it as a plain output.
            if (chance > 0 && chance < 100) {
                batch.chanceOutput(QIOResourceCodecs.fluid(fluid), fluid.amount, chance / 100.0, "");
            } else {
                batch.output(fluid);
            }
        }
        return batch;
    }

    /**
     * One item in and any number of item outputs, each paired with the chance at the same index,
     * plus an optional fluid output.
     */
    static CloudworksRecipeBatch describeCentrifuge(CentrifugeRecipe recipe) {
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
        ItemStack input = recipe.getInput();
        if (input.func_190926_b()) {
            return batch;
        }
        batch.item(input);
        List<ItemStack> outputs = recipe.getOutput();
        if (outputs != null) {
            List<Integer> chances = recipe.getChance();
            // Outputs and chances are matched by position, so with outputs [a, b] and chances [40]
            // the first is produced at 0.4 and the second, lacking an entry, is produced every
            // time.
            for (int index = 0; index < outputs.size(); index++) {
                ItemStack output = outputs.get(index);
                if (output.func_190926_b()) {
                    continue;
                }
                // A missing chance entry means the item is produced unconditionally.
                int chance = chances != null && index < chances.size() && chances.get(index) != null
                        ? chances.get(index) : 100;
                // Entries of zero or less are dropped, entries of 100 or more become plain
                // outputs, and values in between become chance outputs, e.g. 30 becomes 0.3.
                if (chance <= 0) {
                    continue;
                }
                if (chance >= 100) {
                    batch.output(output);
                } else {
                    batch.chanceOutput(output, chance / 100.0);
                }
            }
        }
        FluidStack fluid = recipe.getFluid();
        if (fluid != null && fluid.amount > 0) {
            // Sent to the "fluid_output" port by name, which must match the port declared in the
            // centrifuge layout.
            batch.output(fluid, "fluid_output");
        }
        return batch;
    }

    /**
     * Item plus fluid in, fluid out; the batch stays empty unless the item is present and both
     * fluids are non-null with positive amounts.
     */
    private static CloudworksRecipeBatch describeBrewer(BrewerRecipe recipe) {
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
        ItemStack input = recipe.getInput();
        FluidStack inputFluid = recipe.getInputFluid();
        FluidStack output = recipe.getOutputFluid();
        if (input.func_190926_b() || inputFluid == null || inputFluid.amount <= 0 || output == null || output.amount <= 0) {
            return batch;
        }
        batch.item(input);
        batch.fluid(inputFluid);
        batch.output(output);
        return batch;
    }

    /**
     * Both item inputs and the output are required; the recipe's experience is added as an
     * experience fluid input.
     */
    private static CloudworksRecipeBatch describeEnchanter(EnchanterRecipe recipe) {
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
        ItemStack primaryIn = recipe.getPrimaryInput();
        ItemStack secondaryIn = recipe.getSecondaryInput();
        ItemStack output = recipe.getOutput();
        if (primaryIn.func_190926_b() || secondaryIn.func_190926_b() || output.func_190926_b()) {
            return batch;
        }
        batch.item(primaryIn);
        batch.item(secondaryIn);
        // Experience is used directly as the fluid amount, so 500 experience asks for 500 units of
        // the experience fluid; zero or less adds no fluid.
        int experience = recipe.getExperience();
        if (experience > 0) {
            batch.fluid(new FluidStack(TFFluids.fluidExperience, experience));
        }
        batch.output(output);
        return batch;
    }

    /**
     * Precipitator recipes are one fluid in and one item out, handled by the shared helper below.
     */
    private static CloudworksRecipeBatch describePrecipitator(PrecipitatorRecipe recipe) {
        return itemToItemLikeFluidIn(recipe.getInput(), recipe.getOutput());
    }

    /**
     * Fluid-in, item-out counterpart of itemToItem; a null or non-positive fluid or an output for
     * which func_190926_b is true yields an empty batch.
     */
    private static CloudworksRecipeBatch itemToItemLikeFluidIn(FluidStack input, ItemStack output) {
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
        if (input == null || input.amount <= 0 || output.func_190926_b()) {
            return batch;
        }
        batch.fluid(input);
        batch.output(output);
        return batch;
    }

    /**
     * Both the hot and the cold fluid must be non-null with positive amounts, and the output must
     * be present; they are added in hot-then-cold order.
     */
    static CloudworksRecipeBatch describeExtruder(ExtruderRecipe recipe) {
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
        FluidStack hot = recipe.getInputHot();
        FluidStack cold = recipe.getInputCold();
        ItemStack output = recipe.getOutput();
        if (hot == null || hot.amount <= 0 || cold == null || cold.amount <= 0 || output.func_190926_b()) {
            return batch;
        }
        batch.fluid(hot);
        batch.fluid(cold);
        batch.output(output);
        return batch;
    }

    /**
     * Builds a single machine item of the given meta and stores the level as a byte under "Level",
     * the key that LEVEL is built from.
     */
    static ItemStack machineStack(Item machineItem, int meta, int level) {
        ItemStack machine = new ItemStack(machineItem, 1, meta);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74774_a("Level", (byte) level);
        machine.func_77982_d(tag);
        return machine;
    }

    /**
     * Ticks needed at the machine's per-tick rate, rounded up and at least one: 4,000 RF at 20 RF
     * and speed 1.0 takes 200 ticks, at speed 1.5 it takes ceil(133.3) = 134, and energy of zero
     * or less returns 1.
     */
    static int durationTicks(int energyRf, double basePowerRf, double speed) {
        if (energyRf <= 0) {
            return 1;
        }
        return (int) Math.max(1, Math.ceil(energyRf / (basePowerRf * speed)));
    }

    /**
     * Adapter over one Thermal Expansion recipe array. Nothing is read at construction: the
     * supplier runs on each freeze, so the specs reflect the manager's contents at that moment.
     */
    static final class TeListAdapter<R> implements CloudworksMachineAdapter {

        private final String idPrefix;
        private final Supplier<R[]> list;
        /**
         * Turns one recipe into a batch; the describers in this class return an empty batch rather
         * than null when a recipe lacks a required part.
         */
        private final Function<R, CloudworksRecipeBatch> describe;
        /**
         * Reads the recipe's RF energy, which durationTicks turns into a tick count using this
         * adapter's power and speed.
         */
        private final ToIntFunction<R> energy;
        private final double basePowerRf;
        private final double speed;

        TeListAdapter(String idPrefix, Supplier<R[]> list, Function<R, CloudworksRecipeBatch> describe,
                ToIntFunction<R> energy, double basePowerRf, double speed) {
            this.idPrefix = idPrefix;
            this.list = list;
            this.describe = describe;
            this.energy = energy;
            this.basePowerRf = basePowerRf;
            this.speed = speed;
        }

        String idPrefix() {
            return this.idPrefix;
        }

        /**
         * Freezes the current recipe list into specs: a null array gives an empty list, null
         * recipes are skipped, and recipes whose description or specification throws
         * IllegalArgumentException are dropped.
         */
        @Override
        public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            R[] recipes = this.list.get();
            if (recipes == null) {
                return Collections.emptyList();
            }
            for (R recipe : recipes) {
                if (recipe == null) {
                    continue;
                }
                try {
                    // Ids use the count of specs already kept, so they stay consecutive: for [a,
                    // null, b] the ids are "te_furnace_0" and "te_furnace_1", and a dropped recipe
                    // does not use up an index.
                    result.add(this.describe.apply(recipe).specification(this.idPrefix + "_" + result.size(),
                            durationTicks(this.energy.applyAsInt(recipe), this.basePowerRf, this.speed)));
                } catch (IllegalArgumentException malformed) {
                    // Recipes that cannot be described are skipped.
                }
            }
            // The returned list cannot be modified, whereas the null-array case returns the shared
            // empty list.
            return Collections.unmodifiableList(result);
        }
    }
}
