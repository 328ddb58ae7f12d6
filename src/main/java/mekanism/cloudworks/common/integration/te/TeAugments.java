/*
 * Registers Thermal Expansion augments as Cloudworks machine module types, and records which
 * machine and dynamo stacks accept them at each level and in what number. register must run first,
 * because it builds every type, adds the machine accept rows and fills the dynamo table that
 * dynamoType and acceptDynamoModes read afterwards. Most modules answer onRecipes by freezing a
 * replacement recipe list from a Thermal Expansion manager at the moment the context is evaluated.
 * Their RF energy is turned into durations through rfToJoules and the machine's energy per tick.
 * Count modules scale energy and return chances by the installed count, while the speed coil,
 * secondary and secondary-null types work through upgrade axes, pre-work multipliers or post-work
 * trimming instead.
 */
package mekanism.cloudworks.common.integration.te;

import cofh.core.inventory.ComparableItemStack;
import cofh.thermalexpansion.util.managers.device.CoolantManager;
import cofh.thermalexpansion.util.managers.device.TapperManager;
import cofh.thermalexpansion.util.managers.dynamo.CompressionManager;
import cofh.thermalexpansion.util.managers.dynamo.MagmaticManager;
import cofh.thermalexpansion.util.managers.dynamo.NumismaticManager;
import cofh.thermalexpansion.util.managers.dynamo.ReactantManager;
import cofh.thermalexpansion.util.managers.dynamo.SteamManager;
import cofh.thermalexpansion.util.managers.machine.BrewerManager;
import cofh.thermalexpansion.util.managers.machine.CentrifugeManager;
import cofh.thermalexpansion.util.managers.machine.CompactorManager;
import cofh.thermalexpansion.util.managers.machine.CrucibleManager;
import cofh.thermalexpansion.util.managers.machine.ExtruderManager;
import cofh.thermalexpansion.util.managers.machine.FurnaceManager;
import cofh.thermalexpansion.util.managers.machine.InsolatorManager;
import cofh.thermalexpansion.util.managers.machine.PulverizerManager;
import cofh.thermalexpansion.util.managers.machine.RefineryManager;
import cofh.thermalexpansion.util.managers.machine.SawmillManager;
import cofh.thermalexpansion.util.managers.machine.SmelterManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.machine.MachineOutput;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.AxisContribution;
import mekanism.cloudworks.api.module.ICustomMachineModule;
import mekanism.cloudworks.api.module.IMachineModule;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.module.UpgradeAxis;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.api.recipe.RecipeContribution;
import mekanism.cloudworks.api.recipe.RecipeFreezeContext;
import mekanism.cloudworks.api.work.PostWorkContext;
import mekanism.cloudworks.api.work.PreWorkContext;
import mekanism.cloudworks.api.work.WorkContribution;
import mekanism.cloudworks.common.recipe.CloudworksRecipeBatch;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/// Thermal Expansion augment integration: registers the augment module types and the machines
/// and dynamos that accept them.
final class TeAugments {

    /// Augment item metas.
    static final int SPEED_COIL_META = 128;
    /**
     * Each meta is passed to augmentStack in register, either directly or through modeSetType,
     * stackableSetType or noEffectType, to build the item that the module type is registered with.
     */
    static final int SECONDARY_PLUS_META = 129;
    static final int SECONDARY_NULL_META = 130;
    static final int FURNACE_FOOD_META = 256;
    static final int FURNACE_ORE_META = 257;
    static final int PYROLYSIS_META = 258;
    static final int COMPACTOR_COIN_META = 336;
    static final int COMPACTOR_GEAR_META = 337;
    static final int REFINERY_POTION_META = 369;
    static final int CENTRIFUGE_MOBS_META = 416;
    static final int EXTRUDER_SEDIMENTARY_META = 497;
    static final int PULVERIZER_PETROTHEUM_META = 273;
    static final int SAWMILL_TAPPER_META = 288;
    static final int SMELTER_PYROTHEUM_META = 304;
    static final int DYNAMO_EFFICIENCY_META = 513;
    static final int INSOLATOR_TREE_META = 323;
    static final int CRUCIBLE_LAVA_META = 352;
    static final int DYNAMO_COIL_DUCT_META = 514;
    static final int DYNAMO_THROTTLE_META = 515;
    static final int DYNAMO_COMPRESSION_FUEL_META = 673;
    static final int DYNAMO_COMPRESSION_BIOFUEL_META = 674;
    static final int DYNAMO_NUMISMATIC_GEM_META = 720;
    static final int DYNAMO_BOILER_META          = 576;
    static final int DYNAMO_STEAM_TURBINE_META   = 640;
    static final int SMELTER_FLUX_META = 303;
    static final int INSOLATOR_FERTILIZER_META = 320;
    static final int INSOLATOR_MONOCULTURE_META = 324;
    static final int BREWER_REAGENT_META = 448;
    static final int EXTRUDER_NO_WATER_META = 496;
    static final int REFINERY_FOSSIL_META = 368;
    static final int DYNAMO_MAGMATIC_COOLANT_META = 656;
    static final int DYNAMO_COMPRESSION_COOLANT_META = 672;
    static final int DYNAMO_REACTANT_ELEMENTAL_META = 688;

    /// Module type ids.
    static final ResourceLocation SPEED_COIL_ID = id("machine_speed_coil");
    /**
     * Every id is built through id(), so all module types share the thermalexpansion namespace.
     * The dynamo ids also serve as the keys of DYNAMO_TYPES, which acceptDynamoModes looks up
     * through these same constants.
     */
    static final ResourceLocation SECONDARY_PLUS_ID = id("machine_secondary");
    static final ResourceLocation SECONDARY_NULL_ID = id("machine_secondary_null");
    static final ResourceLocation FURNACE_FOOD_ID = id("furnace_food");
    static final ResourceLocation FURNACE_ORE_ID = id("furnace_ore");
    static final ResourceLocation PYROLYSIS_ID = id("furnace_pyrolysis");
    static final ResourceLocation COMPACTOR_COIN_ID = id("compactor_coin");
    static final ResourceLocation COMPACTOR_GEAR_ID = id("compactor_gear");
    static final ResourceLocation REFINERY_POTION_ID = id("refinery_potion");
    static final ResourceLocation CENTRIFUGE_MOBS_ID = id("centrifuge_mobs");
    static final ResourceLocation EXTRUDER_SEDIMENTARY_ID = id("extruder_sedimentary");
    static final ResourceLocation PULVERIZER_PETROTHEUM_ID = id("pulverizer_petrotheum");
    static final ResourceLocation SAWMILL_TAPPER_ID = id("sawmill_tapper");
    static final ResourceLocation SMELTER_PYROTHEUM_ID = id("smelter_pyrotheum");
    static final ResourceLocation DYNAMO_EFFICIENCY_ID = id("dynamo_efficiency");
    static final ResourceLocation INSOLATOR_TREE_ID = id("insolator_tree");
    static final ResourceLocation CRUCIBLE_LAVA_ID = id("crucible_lava");
    static final ResourceLocation DYNAMO_COIL_DUCT_ID = id("dynamo_coil_duct");
    static final ResourceLocation DYNAMO_THROTTLE_ID = id("dynamo_throttle");
    static final ResourceLocation DYNAMO_COMPRESSION_FUEL_ID = id("dynamo_compression_fuel");
    static final ResourceLocation DYNAMO_COMPRESSION_BIOFUEL_ID = id("dynamo_compression_biofuel");
    static final ResourceLocation DYNAMO_NUMISMATIC_GEM_ID = id("dynamo_numismatic_gem");
    static final ResourceLocation DYNAMO_BOILER_ID = id("dynamo_boiler");
    static final ResourceLocation DYNAMO_STEAM_TURBINE_ID = id("dynamo_steam_turbine");
    static final ResourceLocation SMELTER_FLUX_ID = id("smelter_flux");
    static final ResourceLocation INSOLATOR_FERTILIZER_ID = id("insolator_fertilizer");
    static final ResourceLocation INSOLATOR_MONOCULTURE_ID = id("insolator_monoculture");
    static final ResourceLocation BREWER_REAGENT_ID = id("brewer_reagent");
    static final ResourceLocation EXTRUDER_NO_WATER_ID = id("extruder_no_water");
    static final ResourceLocation REFINERY_FOSSIL_ID = id("refinery_fossil");
    static final ResourceLocation DYNAMO_MAGMATIC_COOLANT_ID = id("dynamo_magmatic_coolant");
    static final ResourceLocation DYNAMO_COMPRESSION_COOLANT_ID = id("dynamo_compression_coolant");
    static final ResourceLocation DYNAMO_REACTANT_ELEMENTAL_ID = id("dynamo_reactant_elemental");

    /// Machine metas that accept the secondary augment.
    private static final int[] SECONDARY_METAS = {1, 2, 3, 4, 10, 7, 8};

    /// Machine metas that accept the secondary-null augment.
    private static final int[] SECONDARY_NULL_METAS = {1, 2, 3, 4, 10, 7};
    /**
     * Prefix of each module's own translation key. register and the set helpers append the
     * snake_case name to it, for example KEY_PREFIX plus "furnace_food".
     */
    private static final String KEY_PREFIX = "upgrade.cloudworks.thermalexpansion.";

    /// Suffixes of Thermal Expansion's augment info lang keys, per native augment name.
    private static final Map<String, String[]> TE_DESCRIPTIONS = new HashMap<>();

    /// Dynamo module types by id, filled by {@link #register}.
    private static final Map<ResourceLocation, MachineModuleType<?>> DYNAMO_TYPES = new LinkedHashMap<>();

    static {
        // Static initialisers run in source order, so this block must stay below the
        // TE_DESCRIPTIONS declaration, or put would hit a null map. Each key is a native augment
        // name, and each value lists the suffixes that teDescriptionKeys appends to the
        // camel-cased name, one lang key per suffix, in array order.
        TE_DESCRIPTIONS.put("dynamo_boiler", new String[]{"0", "a.0", "a.1", "b.0", "c.0"});
        TE_DESCRIPTIONS.put("dynamo_coil_duct", new String[]{"0", "a.0"});
        TE_DESCRIPTIONS.put("dynamo_compression_biofuel", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("dynamo_compression_coolant", new String[]{"0", "a.0", "b.0", "c.0"});
        TE_DESCRIPTIONS.put("dynamo_compression_fuel", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("dynamo_efficiency", new String[]{"0", "a.0"});
        TE_DESCRIPTIONS.put("dynamo_enervation_enchant", new String[]{"0", "a.0", "a.1", "b.0", "c.0"});
        TE_DESCRIPTIONS.put("dynamo_magmatic_coolant", new String[]{"0", "a.0", "b.0", "c.0"});
        TE_DESCRIPTIONS.put("dynamo_numismatic_gem", new String[]{"0", "a.0", "a.1", "b.0"});
        TE_DESCRIPTIONS.put("dynamo_power", new String[]{"0", "a.0"});
        TE_DESCRIPTIONS.put("dynamo_reactant_elemental", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("dynamo_steam_turbine", new String[]{"0", "a.0", "c.0"});
        TE_DESCRIPTIONS.put("dynamo_throttle", new String[]{"0", "a.0"});
        TE_DESCRIPTIONS.put("machine_brewer_reagent", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("machine_centrifuge_mobs", new String[]{"0", "a.0", "a.1", "b.0", "c.0"});
        TE_DESCRIPTIONS.put("machine_charger_repair", new String[]{"0", "a.0", "b.0", "c.0"});
        TE_DESCRIPTIONS.put("machine_charger_throughput", new String[]{"0", "a.0", "c.0"});
        TE_DESCRIPTIONS.put("machine_charger_wireless", new String[]{"0", "a.0", "b.0", "c.0"});
        TE_DESCRIPTIONS.put("machine_compactor_coin", new String[]{"0", "a.0", "a.1", "c.0"});
        TE_DESCRIPTIONS.put("machine_compactor_gear", new String[]{"0", "a.0", "a.1", "c.0"});
        TE_DESCRIPTIONS.put("machine_crafter_input", new String[]{"0", "a.0", "c.0"});
        TE_DESCRIPTIONS.put("machine_crafter_tank", new String[]{"0", "a.0", "a.1", "c.0"});
        TE_DESCRIPTIONS.put("machine_crucible_alloy", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("machine_crucible_lava", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("machine_enchanter_empowered", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("machine_extruder_no_water", new String[]{"0", "a.0"});
        TE_DESCRIPTIONS.put("machine_extruder_sedimentary", new String[]{"0", "a.0", "c.0"});
        TE_DESCRIPTIONS.put("machine_furnace_food", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("machine_furnace_ore", new String[]{"0", "a.0", "b.0", "b.1"});
        TE_DESCRIPTIONS.put("machine_furnace_pyrolysis", new String[]{"0", "a.0", "b.0", "b.1"});
        TE_DESCRIPTIONS.put("machine_insolator_fertilizer", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("machine_insolator_monoculture", new String[]{"0", "a.0", "a.1", "b.0", "b.1"});
        TE_DESCRIPTIONS.put("machine_insolator_tree", new String[]{"0", "a.0", "c.0"});
        TE_DESCRIPTIONS.put("machine_power", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("machine_pulverizer_geode", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("machine_pulverizer_petrotheum", new String[]{"0", "a.0", "b.0", "c.0"});
        TE_DESCRIPTIONS.put("machine_refinery_bio", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("machine_refinery_fossil", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("machine_refinery_potion", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("machine_sawmill_tapper", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("machine_secondary", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("machine_secondary_null", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("machine_smelter_flux", new String[]{"0", "a.0", "b.0"});
        TE_DESCRIPTIONS.put("machine_smelter_pyrotheum", new String[]{"0", "a.0", "b.0", "c.0"});
    }

    /// Resolves the Thermal Expansion description lang keys for a snake_case module name, or none.
    ///
    /// The speed coil uses the machine power augment's description.
    private static String[] teDescriptionKeys(String snakeName) {
        String nativeName = "machine_speed_coil".equals(snakeName) ? "machine_power" : snakeName;
        // A name is tried as given first and then with a machine_ prefix. So "dynamo_efficiency"
        // matches directly, while "furnace_food" resolves to "machine_furnace_food". A name
        // missing from the table under both spellings falls through to the empty result.
        if (!TE_DESCRIPTIONS.containsKey(nativeName)) {
            nativeName = "machine_" + nativeName;
        }
        String[] suffixes = TE_DESCRIPTIONS.get(nativeName);
        if (suffixes == null) {
            // An empty array rather than null, so withDescription always receives an array and
            // unknown names simply get no lang keys.
            return new String[0];
        }
        // Builds lowerCamelCase from the native name. The first part is kept as it is and each
        // later part gets an upper-case first letter, so "machine_furnace_ore" becomes
        // "machineFurnaceOre".
        StringBuilder camel = new StringBuilder();
        for (String part : nativeName.split("_")) {
            if (camel.length() == 0) {
                camel.append(part);
            } else {
                camel.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        String[] keys = new String[suffixes.length];
        for (int i = 0; i < keys.length; i++) {
            // Worked example: "machine_speed_coil" is remapped to "machine_power", whose suffixes
            // 0, a.0 and b.0 yield info.thermalexpansion.augment.machinePower.0, then .a.0, then
            // .b.0.
            keys[i] = "info.thermalexpansion.augment." + camel + "." + suffixes[i];
        }
        return keys;
    }

    /**
     * Static holder only; nothing creates instances.
     */
    private TeAugments() {
    }

    private static ResourceLocation id(String name) {
        // Every module type id in this class lives in the thermalexpansion namespace.
        return new ResourceLocation("thermalexpansion", name);
    }

    /**
     * Convenience overload that supplies a fixed power scaling array of 100 to 300 in steps of 50
     * and forwards every other argument unchanged.
     */
    static void register(Item machineItem, IntFunction<ItemStack> augmentStack, byte[] augmentSlots, int socketLimit,
                         double coilEnergyPerAugment, double rfToJoules) {
        register(machineItem, augmentStack, augmentSlots, new int[]{100, 150, 200, 250, 300}, socketLimit,
                coilEnergyPerAugment, rfToJoules);
    }

    /// Registers every augment module type and the machine upgrade levels that accept them.
    ///
    /// @param machineItem the machine block item.
    /// @param augmentStack creates the augment item stack for a meta.
    /// @param augmentSlots the augment slot count of each machine level.
    /// @param socketLimit per-slot multiplier for the accept limits (at least 1).
    static void register(Item machineItem, IntFunction<ItemStack> augmentStack, byte[] augmentSlots,
                         int[] powerScaling, int socketLimit, double coilEnergyPerAugment, double rfToJoules) {
        // Fails on a null machine item before any module type is registered, so a bad call
        // registers nothing.
        Objects.requireNonNull(machineItem, "machine item");
        // A socket limit of zero or below is treated as one, so every per-level limit below is the
        // slot count times at least one.
        int sockets = Math.max(1, socketLimit);
        // The type-wide maximum is the largest per-level limit. For example, slot counts {1, 2, 4}
        // with two sockets give 8, while each level's own accept row is capped separately in the
        // loop further down.
        int stackLimit = stackLimit(augmentSlots, sockets);
        // The speed coil is the only type given an upgrade axis. Its SpeedCoil instance keeps
        // coilEnergyPerAugment as the per-piece energy penalty that onUpgradeAxis applies.
        MachineModuleType<SpeedCoil> speedCoil = MachineModuleType.custom(SPEED_COIL_ID, stackLimit,
                        KEY_PREFIX + "machine_speed_coil", new SpeedCoil(coilEnergyPerAugment))
                .withUpgradeAxes(UpgradeAxis.SPEED);
        CloudworksAPI.registerMachineModule(speedCoil.withItem(augmentStack.apply(SPEED_COIL_META))
                .withDescription(teDescriptionKeys("machine_speed_coil")));

        // The secondary augment may stack up to stackLimit. Secondary null, registered next, is
        // capped at one piece at the type level.
        MachineModuleType<SecondarySieve> secondary = MachineModuleType.custom(SECONDARY_PLUS_ID,
                stackLimit, KEY_PREFIX + "machine_secondary", new SecondarySieve());
        CloudworksAPI.registerMachineModule(secondary.withItem(augmentStack.apply(SECONDARY_PLUS_META))
                .withDescription(teDescriptionKeys("machine_secondary")));

        MachineModuleType<SecondaryNullStrategy> secondaryNull = MachineModuleType.custom(
                SECONDARY_NULL_ID, 1, KEY_PREFIX + "machine_secondary_null", new SecondaryNullStrategy());
        CloudworksAPI.registerMachineModule(secondaryNull.withItem(augmentStack.apply(SECONDARY_NULL_META))
                .withDescription(teDescriptionKeys("machine_secondary_null")));

        /// Mode families: one single-slot type per augment meta.
        Supplier<Fluid> creosote = () -> FluidRegistry.getFluid("creosote");
        // Creosote is looked up through a supplier, so the fluid registry is consulted each time
        // describePyrolysis runs at freeze time rather than once here. An unregistered creosote
        // only drops the fluid output from the row.
        MachineModuleType pyrolysis = modeSetType(PYROLYSIS_META, PYROLYSIS_ID, "furnace_pyrolysis",
                pyrolysisMechanism(creosote, rfToJoules), augmentStack);
        MachineModuleType coin = modeSetType(COMPACTOR_COIN_META, COMPACTOR_COIN_ID, "compactor_coin",
                compactorMechanism(CompactorManager.Mode.COIN, "te_compactor_coin", rfToJoules), augmentStack);
        MachineModuleType gear = modeSetType(COMPACTOR_GEAR_META, COMPACTOR_GEAR_ID, "compactor_gear",
                compactorMechanism(CompactorManager.Mode.GEAR, "te_compactor_gear", rfToJoules), augmentStack);
        MachineModuleType potion = modeSetType(REFINERY_POTION_META, REFINERY_POTION_ID, "refinery_potion",
                potionMechanism(rfToJoules), augmentStack);
        MachineModuleType mobs = modeSetType(CENTRIFUGE_MOBS_META, CENTRIFUGE_MOBS_ID, "centrifuge_mobs",
                mobsMechanism(rfToJoules), augmentStack);
        MachineModuleType sedimentary = modeSetType(EXTRUDER_SEDIMENTARY_META, EXTRUDER_SEDIMENTARY_ID, "extruder_sedimentary",
                sedimentaryMechanism(rfToJoules), augmentStack);
        MachineModuleType furnaceFood = modeSetType(FURNACE_FOOD_META, FURNACE_FOOD_ID, "furnace_food",
                furnaceFilterMechanism("te_furnace_food", TeAugments::isFood, rfToJoules), augmentStack);
        MachineModuleType furnaceOre = modeSetType(FURNACE_ORE_META, FURNACE_ORE_ID, "furnace_ore",
                furnaceFilterMechanism("te_furnace_ore", TeAugments::isOre, rfToJoules), augmentStack);
        // Petrotheum and pyrotheum are also fetched lazily. When either is missing,
        // describePetrotheum or describePyrotheum falls back to the plain recipe, without the
        // boost and without the fluid input.
        MachineModuleType petrotheumLine = modeSetType(PULVERIZER_PETROTHEUM_META, PULVERIZER_PETROTHEUM_ID,
                "pulverizer_petrotheum",
                petrotheumMechanism(() -> FluidRegistry.getFluid("petrotheum"), rfToJoules), augmentStack);
        MachineModuleType tapperLine = modeSetType(SAWMILL_TAPPER_META, SAWMILL_TAPPER_ID, "sawmill_tapper",
                tapperMechanism(rfToJoules), augmentStack);
        MachineModuleType pyrotheumLine = modeSetType(SMELTER_PYROTHEUM_META, SMELTER_PYROTHEUM_ID, "smelter_pyrotheum",
                pyrotheumMechanism(() -> FluidRegistry.getFluid("pyrotheum"), rfToJoules), augmentStack);

        // Dynamo efficiency is the one stackable dynamo type. The other dynamo types registered
        // below are single-piece mode or no-effect types.
        MachineModuleType<DynamoEfficiency> efficiency = MachineModuleType.custom(
                DYNAMO_EFFICIENCY_ID, stackLimit, KEY_PREFIX + "dynamo_efficiency", new DynamoEfficiency());
        CloudworksAPI.registerMachineModule(efficiency.withItem(augmentStack.apply(DYNAMO_EFFICIENCY_META))
                .withDescription(teDescriptionKeys("dynamo_efficiency")));
        // Tree and lava build their own replacement lists inside the freeze context and keep the
        // machine's base ports.
        MachineModuleType<ModeModule> tree = modeSetType(INSOLATOR_TREE_META, INSOLATOR_TREE_ID, "insolator_tree",
                insolatorTreeMechanism(rfToJoules), augmentStack);
        MachineModuleType<ModeModule> lava = modeSetType(CRUCIBLE_LAVA_META, CRUCIBLE_LAVA_ID, "crucible_lava",
                crucibleLavaMechanism(rfToJoules), augmentStack);

        /// Dynamo augments without an effect of their own.
        MachineModuleType<NoopModule> coilDuct = noEffectType(DYNAMO_COIL_DUCT_META, DYNAMO_COIL_DUCT_ID,
                "dynamo_coil_duct", augmentStack);
        // Coil duct and throttle carry a NoopModule, which overrides nothing. They are registered
        // so the items exist as module types and can get dynamo accept rows.
        MachineModuleType<NoopModule> throttle = noEffectType(DYNAMO_THROTTLE_META, DYNAMO_THROTTLE_ID,
                "dynamo_throttle", augmentStack);

        // The factor scales the energy of matching base recipes in dynamoFluidSubset: 1.5 for
        // refined_fuel and 1.25 for refined_biofuel. For example, a 100000 J base row becomes
        // 150000 J or 125000 J.
        MachineModuleType<ModeModule> compressionFuel = modeSetType(DYNAMO_COMPRESSION_FUEL_META, DYNAMO_COMPRESSION_FUEL_ID,
                "dynamo_compression_fuel",
                dynamoFluidSubset("te_dynamo_compression_fuel", "refined_fuel", 1.5),
                augmentStack);
        MachineModuleType<ModeModule> compressionBiofuel = modeSetType(DYNAMO_COMPRESSION_BIOFUEL_META, DYNAMO_COMPRESSION_BIOFUEL_ID,
                "dynamo_compression_biofuel",
                dynamoFluidSubset("te_dynamo_compression_biofuel", "refined_biofuel", 1.25),
                augmentStack);
        // The numismatic gem mode reads the gem fuel table itself, unlike the compression subsets,
        // which filter the dynamo's base recipes.
        MachineModuleType<ModeModule> numismaticGem = modeSetType(DYNAMO_NUMISMATIC_GEM_META, DYNAMO_NUMISMATIC_GEM_ID,
                "dynamo_numismatic_gem",
                dynamoGemSubset(rfToJoules), augmentStack);

        // The boiler takes no rfToJoules because its rows output steam rather than energy. The
        // turbine converts steam back to energy at a fixed RF rate.
        MachineModuleType<ModeModule> boiler = modeSetType(DYNAMO_BOILER_META, DYNAMO_BOILER_ID,
                "dynamo_boiler", dynamoBoilerMechanism(), augmentStack);
        MachineModuleType<ModeModule> steamTurbine = modeSetType(DYNAMO_STEAM_TURBINE_META, DYNAMO_STEAM_TURBINE_ID,
                "dynamo_steam_turbine", dynamoSteamTurbineMechanism(rfToJoules), augmentStack);

        /// Stackable augments whose effect grows with the installed count.
        MachineModuleType<CountModule> smelterFlux = stackableSetType(SMELTER_FLUX_META, SMELTER_FLUX_ID,
                "smelter_flux", smelterFluxMechanism(rfToJoules), augmentStack, stackLimit);
        // Stackable types take stackLimit as their maximum, and their CountModule reads the
        // installed count at freeze time. So recipe energy and return chances follow the number of
        // pieces fitted.
        MachineModuleType<CountModule> insolatorFertilizer = stackableSetType(INSOLATOR_FERTILIZER_META, INSOLATOR_FERTILIZER_ID,
                "insolator_fertilizer", insolatorFertilizerMechanism(rfToJoules), augmentStack, stackLimit);
        MachineModuleType<CountModule> brewerReagent = stackableSetType(BREWER_REAGENT_META, BREWER_REAGENT_ID,
                "brewer_reagent", brewerReagentMechanism(rfToJoules), augmentStack, stackLimit);
        // Monoculture, no-water, fossil and the dynamo coolant and reactant modes go through
        // modeSetType, so each is capped at one piece even though it is registered beside the
        // stackable types.
        MachineModuleType<ModeModule> insolatorMonoculture = modeSetType(INSOLATOR_MONOCULTURE_META, INSOLATOR_MONOCULTURE_ID,
                "insolator_monoculture", insolatorMonocultureMechanism(rfToJoules), augmentStack);
        MachineModuleType<ModeModule> extruderNoWater = modeSetType(EXTRUDER_NO_WATER_META, EXTRUDER_NO_WATER_ID,
                "extruder_no_water", extruderNoWaterMechanism(rfToJoules), augmentStack);
        MachineModuleType<ModeModule> refineryFossil = modeSetType(REFINERY_FOSSIL_META, REFINERY_FOSSIL_ID,
                "refinery_fossil", refineryFossilMechanism(rfToJoules), augmentStack);
        MachineModuleType<ModeModule> magmaticCoolant = modeSetType(DYNAMO_MAGMATIC_COOLANT_META, DYNAMO_MAGMATIC_COOLANT_ID,
                "dynamo_magmatic_coolant", dynamoMagmaticCoolantMechanism(rfToJoules), augmentStack);
        MachineModuleType<ModeModule> compressionCoolant = modeSetType(DYNAMO_COMPRESSION_COOLANT_META, DYNAMO_COMPRESSION_COOLANT_ID,
                "dynamo_compression_coolant", dynamoCompressionCoolantMechanism(rfToJoules), augmentStack);
        MachineModuleType<ModeModule> elementalReactant = modeSetType(DYNAMO_REACTANT_ELEMENTAL_META, DYNAMO_REACTANT_ELEMENTAL_ID,
                "dynamo_reactant_elemental",
                dynamoElementalSubset(rfToJoules), augmentStack);

        /// Per machine level: stackable augments up to slots * sockets, mode augments at most one.
        for (int level = 0; level < augmentSlots.length; level++) {
            // The byte is read as unsigned, so a stored -1 means 255 slots rather than a negative
            // count.
            int slotCount = augmentSlots[level] & 0xFF;
            // Stackable augments at this level may fill every slot times sockets. For example, 3
            // slots with 2 sockets allow 6 speed coils.
            int coilLimit = slotCount * sockets;
            // Mode augments are limited to one, or to zero on a level with no augment slots, so a
            // slotless level accepts no mode at all.
            int modeLimit = Math.min(1, coilLimit);
            acceptAllMachines(machineItem, level, speedCoil, coilLimit);
            // The secondary augment is accepted on the seven listed machine metas and secondary
            // null on six of them. Meta 8 accepts only the stackable secondary.
            for (int meta : SECONDARY_METAS) {
                CloudworksAPI.acceptMachineUpgrade(CloudworksTeMachines.machineStack(machineItem, meta, level),
                        secondary, coilLimit);
            }
            for (int meta : SECONDARY_NULL_METAS) {
                CloudworksAPI.acceptMachineUpgrade(CloudworksTeMachines.machineStack(machineItem, meta, level),
                        secondaryNull, modeLimit);
            }
            // Each of these types is accepted on exactly one machine meta per level, and several
            // types share a meta; for example, pyrolysis, food and ore all sit on meta 0. The
            // limit argument chooses between single-piece behaviour (modeLimit) and stackable
            // behaviour (coilLimit).
            acceptModeSet(machineItem, level, pyrolysis, 0, modeLimit);
            acceptModeSet(machineItem, level, furnaceFood, 0, modeLimit);
            acceptModeSet(machineItem, level, furnaceOre, 0, modeLimit);
            acceptModeSet(machineItem, level, coin, 5, modeLimit);
            acceptModeSet(machineItem, level, gear, 5, modeLimit);
            acceptModeSet(machineItem, level, potion, 7, modeLimit);
            acceptModeSet(machineItem, level, mobs, 10, modeLimit);
            acceptModeSet(machineItem, level, sedimentary, 15, modeLimit);
            acceptModeSet(machineItem, level, petrotheumLine, 1, modeLimit);
            acceptModeSet(machineItem, level, tapperLine, 2, modeLimit);
            acceptModeSet(machineItem, level, pyrotheumLine, 3, modeLimit);
            acceptModeSet(machineItem, level, tree, 4, modeLimit);
            acceptModeSet(machineItem, level, lava, 6, modeLimit);
            // Flux, fertilizer and reagent use coilLimit so several pieces can be fitted, which
            // matches their CountModule recipes that scale with the installed count.
            acceptModeSet(machineItem, level, smelterFlux, 3, coilLimit);
            acceptModeSet(machineItem, level, insolatorFertilizer, 4, coilLimit);
            acceptModeSet(machineItem, level, brewerReagent, 12, coilLimit);
            acceptModeSet(machineItem, level, insolatorMonoculture, 4, modeLimit);
            acceptModeSet(machineItem, level, extruderNoWater, 15, modeLimit);
            acceptModeSet(machineItem, level, refineryFossil, 7, modeLimit);
        }
        // Cleared before refilling, so a repeated register call replaces the dynamo table instead
        // of mixing old and new types. The LinkedHashMap keeps this insertion order for iteration.
        DYNAMO_TYPES.clear();
        DYNAMO_TYPES.put(DYNAMO_EFFICIENCY_ID, efficiency);
        DYNAMO_TYPES.put(DYNAMO_COIL_DUCT_ID, coilDuct);
        DYNAMO_TYPES.put(DYNAMO_THROTTLE_ID, throttle);
        DYNAMO_TYPES.put(DYNAMO_COMPRESSION_FUEL_ID, compressionFuel);
        DYNAMO_TYPES.put(DYNAMO_COMPRESSION_BIOFUEL_ID, compressionBiofuel);
        DYNAMO_TYPES.put(DYNAMO_NUMISMATIC_GEM_ID, numismaticGem);
        DYNAMO_TYPES.put(DYNAMO_BOILER_ID, boiler);
        DYNAMO_TYPES.put(DYNAMO_STEAM_TURBINE_ID, steamTurbine);
        DYNAMO_TYPES.put(DYNAMO_MAGMATIC_COOLANT_ID, magmaticCoolant);
        DYNAMO_TYPES.put(DYNAMO_COMPRESSION_COOLANT_ID, compressionCoolant);
        DYNAMO_TYPES.put(DYNAMO_REACTANT_ELEMENTAL_ID, elementalReactant);
    }

    static MachineModuleType<?> dynamoType(ResourceLocation id) {
        // Returns null for any id not put by the latest register call, which includes every id
        // before register has run.
        return DYNAMO_TYPES.get(id);
    }

    /// Largest slots * sockets over all levels.
    private static int stackLimit(byte[] augmentSlots, int sockets) {
        // Starting from zero means an empty slot array yields a type maximum of 0.
        int max = 0;
        for (byte slots : augmentSlots) {
            max = Math.max(max, (slots & 0xFF) * sockets);
        }
        return max;
    }

    /// Registers a single-slot mode type for an augment meta.
    private static MachineModuleType modeSetType(int meta, ResourceLocation typeId, String name,
            ModeModule mechanism, IntFunction<ItemStack> augmentStack) {
        // Every type made here is capped at one piece and registered at once, so callers only need
        // the returned type for their accept rows.
        MachineModuleType<ModeModule> type = MachineModuleType.custom(typeId, 1,
                KEY_PREFIX + name, mechanism).withItem(augmentStack.apply(meta))
                .withDescription(teDescriptionKeys(name));
        CloudworksAPI.registerMachineModule(type);
        return type;
    }

    private static <M extends ICustomMachineModule<M>> MachineModuleType<M> stackableSetType(int meta,
            ResourceLocation typeId, String name, M mechanism, IntFunction<ItemStack> augmentStack, int limit) {
        // Unlike modeSetType, the maximum comes from the caller; register passes stackLimit.
        MachineModuleType<M> type = MachineModuleType.custom(typeId, limit, KEY_PREFIX + name, mechanism)
                .withItem(augmentStack.apply(meta))
                .withDescription(teDescriptionKeys(name));
        CloudworksAPI.registerMachineModule(type);
        return type;
    }

    private static MachineModuleType<NoopModule> noEffectType(int meta, ResourceLocation typeId,
            String name, IntFunction<ItemStack> augmentStack) {
        // No-effect types are single-piece, and each one gets its own NoopModule instance.
        MachineModuleType<NoopModule> type = MachineModuleType.custom(typeId, 1,
                        KEY_PREFIX + name, new NoopModule())
                .withItem(augmentStack.apply(meta))
                .withDescription(teDescriptionKeys(name));
        CloudworksAPI.registerMachineModule(type);
        return type;
    }

    /// Registers the dynamo levels that accept the dynamo augment types.
    static void acceptDynamoModes(Item dynamoItem, int[] powerScaling, byte[] augmentSlots,
                                  int socketLimit, IntFunction<ItemStack> augmentStack) {
        // Without an augment item factory, no dynamo accept rows are added at all.
        if (augmentStack == null) {
            return;
        }
        // Each call looks its id up in DYNAMO_TYPES. If register has not run, every call below
        // returns without adding a row, so acceptDynamoModes must be called after register.
        acceptDynamoType(dynamoItem, powerScaling, augmentSlots, socketLimit,
                DYNAMO_COIL_DUCT_ID, null);
        acceptDynamoType(dynamoItem, powerScaling, augmentSlots, socketLimit,
                DYNAMO_THROTTLE_ID, null);
        acceptDynamoType(dynamoItem, powerScaling, augmentSlots, socketLimit,
                DYNAMO_COMPRESSION_FUEL_ID, new int[]{2});
        acceptDynamoType(dynamoItem, powerScaling, augmentSlots, socketLimit,
                DYNAMO_COMPRESSION_BIOFUEL_ID, new int[]{2});
        acceptDynamoType(dynamoItem, powerScaling, augmentSlots, socketLimit,
                DYNAMO_NUMISMATIC_GEM_ID, new int[]{5});
        acceptDynamoType(dynamoItem, powerScaling, augmentSlots, socketLimit,
                DYNAMO_BOILER_ID, new int[]{0, 1, 2});
        acceptDynamoType(dynamoItem, powerScaling, augmentSlots, socketLimit,
                DYNAMO_STEAM_TURBINE_ID, new int[]{0});
        acceptDynamoType(dynamoItem, powerScaling, augmentSlots, socketLimit,
                DYNAMO_MAGMATIC_COOLANT_ID, new int[]{1});
        acceptDynamoType(dynamoItem, powerScaling, augmentSlots, socketLimit,
                DYNAMO_COMPRESSION_COOLANT_ID, new int[]{2});
        acceptDynamoType(dynamoItem, powerScaling, augmentSlots, socketLimit,
                DYNAMO_REACTANT_ELEMENTAL_ID, new int[]{3});
    }

    /// Accepts a dynamo type on the given dynamo metas (all six when null) at every level.
    private static void acceptDynamoType(Item dynamoItem, int[] powerScaling, byte[] augmentSlots,
                                         int socketLimit, ResourceLocation typeId, int[] metas) {
        // A type missing from the table ends the call quietly instead of failing.
        MachineModuleType<?> type = dynamoType(typeId);
        if (type == null) {
            return;
        }
        // Levels stop at the shorter of the two arrays, so extra entries in either array are
        // ignored. powerScaling only bounds the number of levels here.
        for (int level = 0; level < powerScaling.length && level < augmentSlots.length; level++) {
            // The limit is always 0 or 1: a level with zero slots accepts none, and any other
            // level accepts exactly one. For example, 4 slots with 3 sockets still give 1.
            int limit = Math.min(1, Math.max(0, (augmentSlots[level] & 0xFF) * Math.max(1, socketLimit)));
            if (metas == null) {
                for (int meta = 0; meta < 6; meta++) {
                    // Each dynamo meta at this level gets its own accept row through
                    // CloudworksTeDynamos.dynamoStack.
                    CloudworksAPI.acceptMachineUpgrade(CloudworksTeDynamos.dynamoStack(dynamoItem, meta, level), type, limit);
                }
            } else {
                for (int meta : metas) {
                    CloudworksAPI.acceptMachineUpgrade(CloudworksTeDynamos.dynamoStack(dynamoItem, meta, level), type, limit);
                }
            }
        }
    }

    /// Registers an accept row for every TE machine type at one level.
    private static void acceptAllMachines(Item machineItem, int level, MachineModuleType type, int limit) {
        // Uses the shared machine meta list, so any meta added there also accepts every type
        // passed here, which in register is the speed coil.
        for (int meta : CloudworksTeMachines.MACHINE_METAS) {
            CloudworksAPI.acceptMachineUpgrade(CloudworksTeMachines.machineStack(machineItem, meta, level), type, limit);
        }
    }

    /// Registers an accept row for a single machine type at one level.
    private static void acceptModeSet(Item machineItem, int level, MachineModuleType type,
            int machineMeta, int limit) {
        CloudworksAPI.acceptMachineUpgrade(CloudworksTeMachines.machineStack(machineItem, machineMeta, level),
                type, limit);
    }

    /// Pyrolysis: the pyrolysis furnace recipes at +50% energy, with creosote fluid output.
    static ModeModule pyrolysisMechanism(Supplier<Fluid> creosote, double rfToJoules) {
        // Pyrolysis reads FurnaceManager's list with true, while the food and ore filters read it
        // with false. Energy is raised by half with integer division, so 3333 RF becomes 4999 RF.
        return modeMechanism("te_furnace_pyrolysis", () -> FurnaceManager.getRecipeList(true),
                recipe -> describePyrolysis(recipe, creosote),
                recipe -> recipe.getEnergy() * 150 / 100, fluidOutputPort(), rfToJoules);
    }

    static ModeModule compactorMechanism(CompactorManager.Mode mode, String idPrefix,
                                         double rfToJoules) {
        // Coin and gear share this builder and differ only in the CompactorManager mode and the id
        // prefix. Recipe energy is used unchanged and no extra ports are declared.
        return modeMechanism(idPrefix, () -> CompactorManager.getRecipeList(mode),
                recipe -> itemToItem(recipe.getInput(), recipe.getOutput()),
                CompactorManager.CompactorRecipe::getEnergy, new MachineSlotLayout(), rfToJoules);
    }

    static ModeModule potionMechanism(double rfToJoules) {
        // Potion rows are described by CloudworksTeMachines.describeRefinery at the recipe's own
        // energy, with an empty extra port layout.
        return modeMechanism("te_refinery_potion", RefineryManager::getRecipeListPotion,
                CloudworksTeMachines::describeRefinery,
                RefineryManager.RefineryRecipe::getEnergy, new MachineSlotLayout(), rfToJoules);
    }

    static ModeModule mobsMechanism(double rfToJoules) {
        // Mob rows come from CentrifugeManager's mob list. Their ids start with te_centrifuge,
        // which SecondaryNullStrategy uses to recognise centrifuge recipes.
        return modeMechanism("te_centrifuge_mobs", CentrifugeManager::getRecipeListMobs,
                CloudworksTeMachines::describeCentrifuge,
                CentrifugeManager.CentrifugeRecipe::getEnergy, new MachineSlotLayout(), rfToJoules);
    }

    static ModeModule sedimentaryMechanism(double rfToJoules) {
        // Sedimentary rows read ExtruderManager's list with true, whereas the no-water mode reads
        // it with false.
        return modeMechanism("te_extruder_sedimentary", () -> ExtruderManager.getRecipeList(true),
                CloudworksTeMachines::describeExtruder,
                ExtruderManager.ExtruderRecipe::getEnergy, new MachineSlotLayout(), rfToJoules);
    }

    private static MachineSlotLayout fluidOutputPort() {
        // One 4000-unit fluid output port named "fluid_output". describePyrolysis writes creosote
        // to the same port name, so the two names must stay in step.
        return new MachineSlotLayout().add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID,
                        MachineSlotLayout.PortRole.OUTPUT, 4_000);
    }

    /// Food/Ore filter mode: replaces the furnace recipe set with the matching subset, outputs
    /// boosted by half at +50% energy.
    static ModeModule furnaceFilterMechanism(String idPrefix, Predicate<ItemStack> inputFilter,
                                             double rfToJoules) {
        // The filtered list is frozen inside the lambda, so it reflects FurnaceManager at the time
        // the freeze context is evaluated, not at the time register ran.
        return new ModeModule(context -> RecipeContribution.perNode(1,
                RecipeContribution.RecipeMode.REPLACE,
                freezeFiltered(idPrefix, inputFilter, context.machine(), rfToJoules),
                new MachineSlotLayout()));
    }

    static List<CloudworksRecipeSpec> freezeFiltered(String idPrefix,
                                                             Predicate<ItemStack> inputFilter,
                                                             CloudworksMachineRegistration machine,
                                                             double rfToJoules) {
        // A null list yields an empty, unmodifiable result instead of failing.
        FurnaceManager.FurnaceRecipe[] recipes = FurnaceManager.getRecipeList(false);
        List<CloudworksRecipeSpec> result = new ArrayList<>();
        if (recipes == null) {
            return Collections.unmodifiableList(result);
        }
        for (FurnaceManager.FurnaceRecipe recipe : recipes) {
            if (recipe == null) {
                continue;
            }
            ItemStack input = recipe.getInput();
            ItemStack output = recipe.getOutput();
            // A row is dropped when func_190926_b holds for the input or the output, or when the
            // filter rejects the input, for example isFood in the food mode.
            if (input.func_190926_b() || output.func_190926_b() || !inputFilter.test(input)) {
                continue;
            }
            try {
                // The count written back is boostedItemCount of the func_190916_E value, so 1
                // becomes 2 and 8 becomes 12. Energy is raised by half before durationTicks turns
                // it into ticks.
                ItemStack boosted = output.func_77946_l();
                boosted.func_190920_e(boostedItemCount(boosted.func_190916_E()));
                // Ids use the current result size, so numbering stays dense (te_furnace_food_0,
                // _1, and so on) even when rows are skipped. An id can therefore refer to a
                // different recipe if the upstream list changes.
                result.add(new CloudworksRecipeBatch()
                        .item(input)
                        .output(boosted)
                        .specification(idPrefix + "_" + result.size(),
                                durationTicks(recipe.getEnergy() * 150 / 100,
                                        machine, rfToJoules)));
            } catch (IllegalArgumentException ignored) {
                // Recipes that cannot be described are left out.
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Wraps FurnaceManager so furnaceFilterMechanism can take it as a Predicate method reference.
     */
    static boolean isFood(ItemStack stack) {
        return FurnaceManager.isFood(stack);
    }

    static boolean isOre(ItemStack stack) {
        return FurnaceManager.isOre(stack);
    }

    /// Adds half the count (at least one), capped at 64.
    static int boostedItemCount(int base) {
        // Zero and negative counts stay at zero instead of being raised to one.
        if (base <= 0) {
            return 0;
        }
        // Long arithmetic keeps the sum from overflowing before the cap. Half is rounded down but
        // is at least one, so 1 gives 2, 2 gives 3, 5 gives 7, and 50 gives 75, which is capped to
        // 64.
        long boosted = (long) base + Math.max(1L, (long) base / 2L);
        return (int) Math.min(64L, boosted);
    }

    static ModeModule petrotheumMechanism(Supplier<Fluid> petrotheum, double rfToJoules) {
        // Energy is raised by half. The input port is named "petrotheum_input", which is the same
        // name describePetrotheum uses for the fluid it demands.
        return modeMechanism("te_pulverizer_petrotheum", PulverizerManager::getRecipeList,
                recipe -> describePetrotheum(recipe, petrotheum),
                recipe -> recipe.getEnergy() * 150 / 100,
                fluidInputPort("petrotheum_input"), rfToJoules);
    }

    /// Sawmill recipes plus the tapper's resin fluid for logs that have one.
    static ModeModule tapperMechanism(double rfToJoules) {
        // Resin rows use the "resin_output" port with 4000 capacity, and energy is raised by half
        // with integer division.
        return modeMechanism("te_sawmill_tapper", SawmillManager::getRecipeList,
                recipe -> describeTapper(recipe, TeAugments::tapperResin),
                recipe -> recipe.getEnergy() * 150 / 100,
                new MachineSlotLayout().add("resin_output", QIOResourceCodecs.FLUID_STACK_ID,
                        MachineSlotLayout.PortRole.OUTPUT, 4_000), rfToJoules);
    }

    private static FluidStack tapperResin(ItemStack log) {
        try {
            // Any runtime exception or linkage error from TapperManager becomes null, which
            // describeTapper treats as no resin.
            return TapperManager.mappingExists(log) ? TapperManager.getFluid(log) : null;
        } catch (LinkageError | RuntimeException unavailable) {
            return null;
        }
    }

    static ModeModule pyrotheumMechanism(Supplier<Fluid> pyrotheum, double rfToJoules) {
        // Mirrors the petrotheum mechanism for the smelter, using the "pyrotheum_input" port that
        // describePyrotheum fills.
        return modeMechanism("te_smelter_pyrotheum", SmelterManager::getRecipeList,
                recipe -> describePyrotheum(recipe, pyrotheum),
                recipe -> recipe.getEnergy() * 150 / 100,
                fluidInputPort("pyrotheum_input"), rfToJoules);
    }

    static CloudworksRecipeBatch describePetrotheum(PulverizerManager.PulverizerRecipe recipe,
                                                             Supplier<Fluid> petrotheum) {
        ItemStack input = recipe.getInput();
        ItemStack primary = recipe.getPrimaryOutput();
        // Returns an empty batch instead of null, so freezeSet still calls specification on it.
        // Any IllegalArgumentException from that call drops the row.
        if (input.func_190926_b() || primary.func_190926_b()) {
            return new CloudworksRecipeBatch();
        }
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch().item(input);
        // The boost needs both an ore input and a registered petrotheum. Without the fluid the row
        // is the plain pulverizer recipe, so it never demands a fluid that does not exist.
        boolean ore = PulverizerManager.isOre(input) && petrotheum.get() != null;
        if (ore) {
            ItemStack boosted = primary.func_77946_l();
            boosted.func_190920_e(boostedItemCount(boosted.func_190916_E()));
            // The boosted row consumes 100 units of petrotheum from the port that
            // petrotheumMechanism declares.
            batch.output(boosted).fluid(new FluidStack(petrotheum.get(), 100), "petrotheum_input");
        } else {
            batch.output(primary);
        }
        ItemStack secondary = recipe.getSecondaryOutput();
        int chance = recipe.getSecondaryOutputChance();
        if (!secondary.func_190926_b() && chance > 0) {
            // Ore rows divide the chance by 75 instead of 100 and cap the result at 1. For
            // example, 60 gives 0.8 rather than 0.6, and 90 gives 1.0 rather than 1.2.
            batch.chanceOutput(secondary, ore ? Math.min(1.0, chance / 75.0) : chance / 100.0);
        }
        return batch;
    }

    static CloudworksRecipeBatch describeTapper(SawmillManager.SawmillRecipe recipe,
                                                         Function<ItemStack, FluidStack> resin) {
        ItemStack input = recipe.getInput();
        ItemStack primary = recipe.getPrimaryOutput();
        if (input.func_190926_b() || primary.func_190926_b()) {
            return new CloudworksRecipeBatch();
        }
        // The plain sawmill output is always kept. Resin is only added beside it and never
        // replaces it.
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch().item(input).output(primary);
        ItemStack secondary = recipe.getSecondaryOutput();
        int chance = recipe.getSecondaryOutputChance();
        if (!secondary.func_190926_b() && chance > 0) {
            batch.chanceOutput(secondary, chance / 100.0);
        }
        // Resin is looked up from the sawmill input, and only a positive amount is added, as a
        // copy, on the resin_output port.
        FluidStack treeFluid = resin.apply(input);
        if (treeFluid != null && treeFluid.amount > 0) {
            batch.output(treeFluid.copy(), "resin_output");
        }
        return batch;
    }

    static CloudworksRecipeBatch describePyrotheum(SmelterManager.SmelterRecipe recipe,
                                                            Supplier<Fluid> pyrotheum) {
        ItemStack primaryIn = recipe.getPrimaryInput();
        ItemStack primaryOut = recipe.getPrimaryOutput();
        if (primaryIn.func_190926_b() || primaryOut.func_190926_b()) {
            return new CloudworksRecipeBatch();
        }
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch().item(primaryIn);
        ItemStack secondaryIn = recipe.getSecondaryInput();
        // The second input is optional and is added only when func_190926_b is false for it.
        if (!secondaryIn.func_190926_b()) {
            batch.item(secondaryIn);
        }
        // The pyrotheum boost applies when either input is an ore and pyrotheum is registered.
        boolean ore = pyrotheum.get() != null && (SmelterManager.isOre(primaryIn)
                || (!secondaryIn.func_190926_b() && SmelterManager.isOre(secondaryIn)));
        if (ore) {
            ItemStack boosted = primaryOut.func_77946_l();
            boosted.func_190920_e(boostedItemCount(boosted.func_190916_E()));
            batch.output(boosted).fluid(new FluidStack(pyrotheum.get(), 100), "pyrotheum_input");
        } else {
            batch.output(primaryOut);
        }
        ItemStack secondaryOut = recipe.getSecondaryOutput();
        int chance = recipe.getSecondaryOutputChance();
        if (!secondaryOut.func_190926_b() && chance > 0) {
            // Ore rows use a divisor of 70. For example, chance 35 gives 0.5 instead of 0.35, and
            // 80 is capped at 1.0.
            batch.chanceOutput(secondaryOut, ore ? Math.min(1.0, chance / 70.0) : chance / 100.0);
        }
        return batch;
    }

    /// Tree mode: the insolator's tree recipe subset.
    static ModeModule insolatorTreeMechanism(double rfToJoules) {
        // Keeps the machine's base ports instead of declaring new ones. The frozen list comes from
        // CloudworksTeMachines.freezeInsolatorTree.
        return new ModeModule(context -> RecipeContribution.perNode(1,
                RecipeContribution.RecipeMode.REPLACE,
                CloudworksTeMachines.freezeInsolatorTree(context.machine(), rfToJoules),
                context.basePorts()));
    }

    /// Lava mode: the crucible's lava recipes at a tenth of the duration, with nine extra
    /// ticks' worth of energy per operation.
    static ModeModule crucibleLavaMechanism(double rfToJoules) {
        return new ModeModule(context -> {
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            CrucibleManager.CrucibleRecipe[] recipes = CrucibleManager.getRecipeList();
            if (recipes != null) {
                for (CrucibleManager.CrucibleRecipe recipe : recipes) {
                    // A row needs a non-null recipe, an input for which func_190926_b is false, a
                    // non-null fluid output, and an input that CrucibleManager counts as lava.
                    if (recipe == null || recipe.getInput().func_190926_b() || recipe.getOutput() == null
                            || !CrucibleManager.isLava(recipe.getInput())) {
                        continue;
                    }
                    try {
                        // The fluid goes through unscaledOutput at the recipe amount, with an
                        // empty port name. extraEnergy receives nine times the machine's energy
                        // per tick. Example: if durationTicks gives 50 at 100 per tick, the
                        // duration becomes 5 with an extraEnergy of 900. A result of 7 divides to
                        // 0 and is raised to 1.
                        result.add(new CloudworksRecipeBatch()
                                .item(recipe.getInput())
                                .unscaledOutput(QIOResourceCodecs.fluid(recipe.getOutput()),
                                        recipe.getOutput().amount, "")
                                .extraEnergy(context.machine().profile().energyPerTick() * 9.0)
                                .specification("te_crucible_lava_" + result.size(),
                                        Math.max(1, durationTicks(recipe.getEnergy(),
                                                context.machine(), rfToJoules) / LAVA_MULTIPLIER)));
                    } catch (IllegalArgumentException ignored) {
                        // Recipes that cannot be described are left out.
                    }
                }
            }
            return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                    result, context.basePorts());
        });
    }

    /// Keeps the base recipes whose first input is the named fluid, with energy scaled by the
    /// given factor; none when the fluid is not registered.
    static ModeModule dynamoFluidSubset(String id, String fluidName, double energyFactor) {
        return new ModeModule(context -> {
            // The fluid is looked up at freeze time. An unregistered fluid gives an empty REPLACE
            // list with the base ports.
            Fluid fluid = FluidRegistry.getFluid(fluidName);
            if (fluid == null) {
                return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                        Collections.emptyList(), context.basePorts());
            }
            // A 1-unit stack of the fluid serves as the probe for each base recipe's first input
            // matcher.
            QIOResourceDescriptor descriptor = QIOResourceCodecs.fluid(new FluidStack(fluid, 1));
            List<CloudworksRecipeSpec> selected = new ArrayList<>();
            for (CloudworksRecipeSpec spec : context.baseRecipes()) {
                // Only the first input is checked, so a base recipe with the fuel in a later
                // position is not selected. Selected rows get new ids (id_0, id_1, and so on) and
                // their energy multiplied; for example, 1.5 turns 200000 J into 300000 J.
                if (!spec.inputs().isEmpty()
                        && spec.inputs().get(0).matcher().matches(descriptor)) {
                    selected.add(spec.toBuilder(id + "_" + selected.size())
                            .energyPerOperation(spec.energyPerOperation() * energyFactor)
                            .build());
                }
            }
            return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                    selected, context.basePorts());
        });
    }

    /// Numismatic gem fuels at 125% of their energy.
    static ModeModule dynamoGemSubset(double rfToJoules) {
        return new ModeModule(context -> {
            List<CloudworksRecipeSpec> selected = new ArrayList<>();
            Set<ComparableItemStack> fuels = NumismaticManager.getGemFuels();
            if (fuels != null) {
                for (ComparableItemStack fuel : fuels) {
                    if (fuel == null) {
                        continue;
                    }
                    ItemStack gem = fuel.toItemStack();
                    // A gem is skipped when func_190926_b holds for its stack or when its energy
                    // is zero or negative.
                    int energy = NumismaticManager.getGemFuelEnergy(gem);
                    if (gem.func_190926_b() || energy <= 0) {
                        continue;
                    }
                    try {
                        // Each gem row lasts one tick and carries its RF times 1.25, converted
                        // with rfToJoules. For example, 6000 RF at 2.5 J per RF gives 18750 J.
                        selected.add(new CloudworksRecipeBatch().item(gem)
                                .energy(energy * 1.25 * rfToJoules)
                                .specification("te_dynamo_numismatic_gem_" + selected.size(), 1));
                    } catch (IllegalArgumentException ignored) {
                        // Fuels that cannot be described are left out.
                    }
                }
            }
            return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                    selected, context.basePorts());
        });
    }

    static MachineSlotLayout steamOutputPort(int capacity) {
        // Capacity is at least one, even when zero or less is passed.
        return new MachineSlotLayout().add("steam_output", QIOResourceCodecs.FLUID_STACK_ID,
                MachineSlotLayout.PortRole.OUTPUT, Math.max(1, capacity));
    }

    /// The dynamo family named by the first recognised base recipe id prefix, or empty.
    static String dynamoFamily(RecipeFreezeContext context) {
        // The first base recipe whose id carries one of these six prefixes decides the family, in
        // the iteration order of baseRecipes.
        for (CloudworksRecipeSpec spec : context.baseRecipes()) {
            String id = spec.id();
            if (id.startsWith("te_dynamo_steam_")) {
                return "te_dynamo_steam";
            }
            if (id.startsWith("te_dynamo_magmatic_")) {
                return "te_dynamo_magmatic";
            }
            if (id.startsWith("te_dynamo_compression_")) {
                return "te_dynamo_compression";
            }
            if (id.startsWith("te_dynamo_reactant_")) {
                return "te_dynamo_reactant";
            }
            if (id.startsWith("te_dynamo_enervation_")) {
                return "te_dynamo_enervation";
            }
            if (id.startsWith("te_dynamo_numismatic_")) {
                return "te_dynamo_numismatic";
            }
        }
        // An empty family makes the boiler produce no rows and the turbine return an empty list.
        return "";
    }

    /// Boiler: steam dynamo fuels make steam at 115% of their energy, magmatic/compression
    /// fuels at 60%, consuming water; other families get no recipes.
    static ModeModule dynamoBoilerMechanism() {
        return new ModeModule(context -> {
            Fluid steam = FluidRegistry.getFluid("steam");
            String family = dynamoFamily(context);
            List<CloudworksRecipeBatch> batches = new ArrayList<>();
            // Solid steam dynamo fuels: each fuel item becomes one row that consumes the item and
            // water and outputs steam.
            if (steam != null && "te_dynamo_steam".equals(family)) {
                Set<ComparableItemStack> fuels = SteamManager.getFuels();
                if (fuels != null) {
                    for (ComparableItemStack fuel : fuels) {
                        if (fuel == null) {
                            continue;
                        }
                        ItemStack stack = fuel.toItemStack();
                        // A failing lookup comes back as 0, which the next check skips.
                        int rf = safeInt(() -> SteamManager.getFuelEnergy(stack));
                        if (stack.func_190926_b() || rf <= 0) {
                            continue;
                        }
                        // Steam output in units equals the boosted RF rounded up. For example,
                        // 1000 RF gives a steamRF of about 1150 and so 1150 units of steam. The
                        // water amount comes from TeDynamoFuels, using its steam RF per 100 mB of
                        // water.
                        double steamRF = rf * STEAM_BOILER_ENERGY_MOD;
                        int waterAmount = TeDynamoFuels.fluidAmountForBatchedEnergy(steamRF, TeDynamoFuels.STEAM_RF_PER_100_MB_WATER);
                        int steamAmount = safeFluidAmount(steamRF);
                        // A row is dropped when either amount is not positive, which includes a
                        // steamRF beyond int range that safeFluidAmount turns into 0.
                        if (waterAmount <= 0 || steamAmount <= 0) {
                            continue;
                        }
                        batches.add(new CloudworksRecipeBatch().item(stack)
                                .fluid(new FluidStack(FluidRegistry.WATER, waterAmount))
                                .output(new FluidStack(steam, steamAmount), "steam_output"));
                    }
                }
            } else if (steam != null && ("te_dynamo_magmatic".equals(family)
                    || "te_dynamo_compression".equals(family))) {
                // Fluid fuels come from the magmatic or compression list in 1000-unit portions,
                // with water sized by the water coolant rate from CoolantManager. The whole branch
                // adds nothing when that rate is not positive.
                boolean magmatic = "te_dynamo_magmatic".equals(family);
                Set<String> fuels = magmatic ? MagmaticManager.getFuels() : CompressionManager.getFuels();
                int coolantRF100 = CoolantManager.getCoolantRF100mB(FluidRegistry.WATER);
                if (fuels != null && coolantRF100 > 0) {
                    for (String name : fuels) {
                        Fluid fluid = FluidRegistry.getFluid(name);
                        if (fluid == null) {
                            continue;
                        }
                        int rf = magmatic
                                ? safeInt(() -> MagmaticManager.getFuelEnergy(new FluidStack(fluid, 1000)))
                                : safeInt(() -> CompressionManager.getFuelEnergy(new FluidStack(fluid, 1000)));
                        if (rf <= 0) {
                            continue;
                        }
                        // Fluid fuels keep 60% of their energy as steam. For example, 1000 RF per
                        // 1000 units gives 600 units of steam.
                        double steamRF = rf * FLUID_BOILER_ENERGY_MOD;
                        int coolantAmount = TeDynamoFuels.fluidAmountForBatchedEnergy(steamRF, coolantRF100);
                        int steamAmount = safeFluidAmount(steamRF);
                        if (coolantAmount <= 0 || steamAmount <= 0) {
                            continue;
                        }
                        batches.add(new CloudworksRecipeBatch()
                                .fluid(new FluidStack(fluid, 1000))
                                .fluid(new FluidStack(FluidRegistry.WATER, coolantAmount))
                                .output(new FluidStack(steam, steamAmount), "steam_output"));
                    }
                }
            }
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            for (CloudworksRecipeBatch batch : batches) {
                try {
                    // Each batch gets a one-tick specification whose id embeds the family, such as
                    // te_dynamo_boiler_te_dynamo_steam_0, and is then passed through
                    // TeDynamoFuels.streamSideInput.
                    result.add(TeDynamoFuels.streamSideInput(
                            batch.specification("te_dynamo_boiler_" + family + "_" + result.size(),
                                    1)));
                } catch (IllegalArgumentException ignored) {
                    // Fuels that cannot be described are left out.
                }
            }
            // The steam port holds the largest single steam output.
            long maximum = 1L;
            for (CloudworksRecipeSpec spec : result) {
                for (CloudworksRecipeSpec.Output output : spec.outputs()) {
                    if ("steam_output".equals(output.port())) {
                        maximum = Math.max(maximum, output.amount());
                    }
                }
            }
            // The maximum is clamped to Integer.MAX_VALUE before narrowing. It starts at 1, so an
            // empty result still declares a one-unit port.
            int capacity = (int) Math.min(Integer.MAX_VALUE, maximum);
            return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                    Collections.unmodifiableList(result), steamOutputPort(capacity));
        });
    }

    /// Steam turbine: 1000 mB steam for 2000 RF, only on steam dynamos.
    static ModeModule dynamoSteamTurbineMechanism(double rfToJoules) {
        return new ModeModule(context -> {
            Fluid steam = FluidRegistry.getFluid("steam");
            // A dynamo outside the steam family, or a world without steam, gets an empty REPLACE
            // list and no extra ports.
            if (steam == null || !"te_dynamo_steam".equals(dynamoFamily(context))) {
                return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                        Collections.emptyList(), new MachineSlotLayout());
            }
            // One fixed row: TURBINE_CONTRACT_MB of steam for TURBINE_RF_PER_MB times that amount,
            // which is 2000 RF, converted with rfToJoules (5000 J at 2.5 J per RF), in a one-tick
            // operation.
            return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                    Collections.singletonList(new CloudworksRecipeBatch()
                            .fluid(new FluidStack(steam, TURBINE_CONTRACT_MB)).energy(TURBINE_RF_PER_MB * TURBINE_CONTRACT_MB * rfToJoules)
                            .specification("te_dynamo_turbine_0", 1)), new MachineSlotLayout());
        });
    }

    /**
     * These are used in dynamoBoilerMechanism (1.15, 0.60) and
     * dynamoSteamTurbineMechanism (2000 RF per 1000 mB).
     */
    static final double STEAM_BOILER_ENERGY_MOD = 1.15;
    static final double FLUID_BOILER_ENERGY_MOD = 0.60;
    static final double TURBINE_RF_PER_MB = 2.0;
    static final int TURBINE_CONTRACT_MB = 1_000;
    /**
     * Divisor for lava durations in crucibleLavaMechanism. It is applied after durationTicks with
     * integer division and a floor of one tick.
     */
    static final int LAVA_MULTIPLIER = 10;
    /**
     * Upper bound for reuseChance, so adding more pieces never makes the return certain.
     */
    private static final double REUSE_CHANCE_CAP = 0.95;
    /**
     * Added to each fossil fuel row's output fluid amount in refineryFossilMechanism.
     */
    private static final int REFINERY_FOSSIL_BOOST_MB = 50;

    /// Chance to get a consumed item back: perPiece per installed piece, capped at 95%.
    static double reuseChance(int pieces, double perPiece) {
        // Linear in the piece count until the cap. At 0.15 per piece, three pieces give 0.45, and
        // seven or more give 0.95. Zero pieces give 0, which every caller treats as no return
        // output.
        return Math.min(REUSE_CHANCE_CAP, perPiece * pieces);
    }

    /// Module whose recipes depend on the installed count.
    static final class CountModule implements ICustomMachineModule<CountModule> {
        /**
         * Receives the module as well as the context, so the mechanism can read
         * getEffectiveInstalledCount at freeze time.
         */
        private final BiFunction<IMachineModule<CountModule>, RecipeFreezeContext, RecipeContribution> recipes;

        CountModule(BiFunction<IMachineModule<CountModule>, RecipeFreezeContext, RecipeContribution> recipes) {
            this.recipes = recipes;
        }

        @Override
        public RecipeContribution onRecipes(IMachineModule<CountModule> module, RecipeFreezeContext context) {
            return recipes.apply(module, context);
        }
    }

    /// Smelter flux: energy +15% per piece, flux returned at 15% per piece.
    static CountModule smelterFluxMechanism(double rfToJoules) {
        return new CountModule((module, context) -> {
            // The installed count drives both the return chance and the energy. Two pieces give a
            // 0.30 return chance and 130% energy, so 4000 RF becomes 5200 RF before durationTicks.
            int count = module.getEffectiveInstalledCount();
            double survive = reuseChance(count, 0.15);
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            SmelterManager.SmelterRecipe[] recipes = SmelterManager.getRecipeList();
            if (recipes != null) {
                for (SmelterManager.SmelterRecipe recipe : recipes) {
                    if (recipe == null) {
                        continue;
                    }
                    try {
                        result.add(describeFlux(recipe, survive)
                                .specification("te_smelter_flux_" + result.size(),
                                        durationTicks(recipe.getEnergy() * (100 + 15 * count) / 100,
                                                context.machine(), rfToJoules)));
                    } catch (IllegalArgumentException ignored) {
                        // Recipes that cannot be described are left out.
                    }
                }
            }
            return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                    Collections.unmodifiableList(result), new MachineSlotLayout());
        });
    }

    private static CloudworksRecipeBatch describeFlux(SmelterManager.SmelterRecipe recipe, double survive) {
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
        // Only flux recipes with a second input get it back, and only while survive is positive.
        // The returned stack is the second input itself, at that chance.
        if (recipe.hasFlux() && !secondaryIn.func_190926_b() && survive > 0.0) {
            batch.chanceOutput(secondaryIn, survive);
        }
        ItemStack secondaryOut = recipe.getSecondaryOutput();
        int chance = recipe.getSecondaryOutputChance();
        if (!secondaryOut.func_190926_b() && chance > 0) {
            // The recipe's own secondary output keeps its plain percentage chance and is not
            // affected by the flux count.
            batch.chanceOutput(secondaryOut, chance / 100.0);
        }
        return batch;
    }

    /// Insolator fertilizer: energy +15% per piece, fertilizer returned at 20% per piece.
    static CountModule insolatorFertilizerMechanism(double rfToJoules) {
        return new CountModule((module, context) -> {
            int count = module.getEffectiveInstalledCount();
            // Fertilizer comes back at 20% per piece: 0.60 with three pieces, capped at 0.95 from
            // five pieces on.
            double survive = reuseChance(count, 0.20);
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            InsolatorManager.InsolatorRecipe[] recipes = CloudworksTeMachines.nonTreeInsolatorList();
            if (recipes != null) {
                for (InsolatorManager.InsolatorRecipe recipe : recipes) {
                    if (recipe == null) {
                        continue;
                    }
                    try {
                        // false selects the plain fertilizer variant in describeInsolatorVariant,
                        // which adds no seed return.
                        result.add(describeInsolatorVariant(recipe, survive, false)
                                .specification("te_insolator_fertilizer_" + result.size(),
                                        durationTicks(recipe.getEnergy() * (100 + 15 * count) / 100,
                                                context.machine(), rfToJoules)));
                    } catch (IllegalArgumentException ignored) {
                        // Recipes that cannot be described are left out.
                    }
                }
            }
            return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                    Collections.unmodifiableList(result), new MachineSlotLayout());
        });
    }

    /// Brewer reagent: energy +15% per piece, reagent returned at 15% per piece.
    static CountModule brewerReagentMechanism(double rfToJoules) {
        return new CountModule((module, context) -> {
            int count = module.getEffectiveInstalledCount();
            double survive = reuseChance(count, 0.15);
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            BrewerManager.BrewerRecipe[] recipes = BrewerManager.getRecipeList();
            if (recipes != null) {
                for (BrewerManager.BrewerRecipe recipe : recipes) {
                    if (recipe == null) {
                        continue;
                    }
                    ItemStack input = recipe.getInput();
                    FluidStack inputFluid = recipe.getInputFluid();
                    FluidStack output = recipe.getOutputFluid();
                    // A row needs an input item for which func_190926_b is false, plus positive
                    // input and output fluid amounts.
                    if (input.func_190926_b() || inputFluid == null || inputFluid.amount <= 0
                            || output == null || output.amount <= 0) {
                        continue;
                    }
                    try {
                        CloudworksRecipeBatch batch = new CloudworksRecipeBatch()
                                .item(input).fluid(inputFluid).output(output);
                        // The reagent item itself comes back at the survive chance. With zero
                        // pieces, no return output is added.
                        if (survive > 0.0) {
                            batch.chanceOutput(input, survive);
                        }
                        result.add(batch.specification("te_brewer_reagent_" + result.size(),
                                durationTicks(recipe.getEnergy() * (100 + 15 * count) / 100,
                                        context.machine(), rfToJoules)));
                    } catch (IllegalArgumentException ignored) {
                        // Recipes that cannot be described are left out.
                    }
                }
            }
            // Declares a 64-unit item output port named reagent_return beside the machine's
            // layout.
            return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                    Collections.unmodifiableList(result),
                    new MachineSlotLayout().add("reagent_return", QIOResourceCodecs.ITEM_STACK_ID,
                            MachineSlotLayout.PortRole.OUTPUT, 64));
        });
    }

    /// Insolator monoculture: +50% energy, fertilized plantings also return the seed.
    static ModeModule insolatorMonocultureMechanism(double rfToJoules) {
        return new ModeModule(context -> {
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            InsolatorManager.InsolatorRecipe[] recipes = CloudworksTeMachines.nonTreeInsolatorList();
            if (recipes != null) {
                for (InsolatorManager.InsolatorRecipe recipe : recipes) {
                    if (recipe == null) {
                        continue;
                    }
                    try {
                        // Monoculture uses a fixed 0.10 fertilizer return chance instead of a
                        // per-piece one, and true turns on the seed return.
                        result.add(describeInsolatorVariant(recipe, 0.10, true)
                                .specification("te_insolator_monoculture_" + result.size(),
                                        durationTicks(recipe.getEnergy() * 150 / 100,
                                                context.machine(), rfToJoules)));
                    } catch (IllegalArgumentException ignored) {
                        // Recipes that cannot be described are left out.
                    }
                }
            }
            return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                    Collections.unmodifiableList(result), new MachineSlotLayout());
        });
    }

    /// Shared insolator body: monoculture returns the planted input on fertilized rows and
    /// drops secondary outputs equal to it; fertilizer comes back at the given chance.
    private static CloudworksRecipeBatch describeInsolatorVariant(
            InsolatorManager.InsolatorRecipe recipe, double fertilizerSurvive,
            boolean monoculture) {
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
        // Water is added as a fluid input only when the recipe asks for a positive amount.
        int water = recipe.getWater();
        if (water > 0) {
            batch.fluid(new FluidStack(FluidRegistry.WATER, water));
        }
        batch.output(primaryOut);
        // A row counts as fertilized only when the recipe reports fertilizer and also has a second
        // input. Both the seed return and the fertilizer return depend on this flag.
        boolean fertilized = recipe.hasFertilizer() && !secondaryIn.func_190926_b();
        if (monoculture && fertilized) {
            // The planted input is returned through unscaledOutput at its func_190916_E amount, on
            // the default port named by an empty string.
            batch.unscaledOutput(QIOResourceCodecs.item(primaryIn), primaryIn.func_190916_E(), "");
        }
        ItemStack secondaryOut = recipe.getSecondaryOutput();
        int chance = recipe.getSecondaryOutputChance();
        // In monoculture mode, a secondary output for which func_77969_a matches the planted input
        // is skipped, even on rows that are not fertilized.
        if (!secondaryOut.func_190926_b() && chance > 0
                && !(monoculture && secondaryOut.func_77969_a(primaryIn))) {
            batch.chanceOutput(secondaryOut, chance / 100.0);
        }
        if (fertilized && fertilizerSurvive > 0.0) {
            // The fertilizer, that is the second input, comes back at the given chance. Zero adds
            // nothing.
            batch.chanceOutput(secondaryIn, fertilizerSurvive);
        }
        return batch;
    }

    /// Extruder no water: extrusion from the hot fluid only.
    static ModeModule extruderNoWaterMechanism(double rfToJoules) {
        return new ModeModule(context -> {
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            // Reads ExtruderManager's list with false. A row needs a hot fluid with a positive
            // amount, and an output for which func_190926_b is false.
            ExtruderManager.ExtruderRecipe[] recipes = ExtruderManager.getRecipeList(false);
            if (recipes != null) {
                for (ExtruderManager.ExtruderRecipe recipe : recipes) {
                    if (recipe == null) {
                        continue;
                    }
                    FluidStack hot = recipe.getInputHot();
                    ItemStack output = recipe.getOutput();
                    if (hot == null || hot.amount <= 0 || output.func_190926_b()) {
                        continue;
                    }
                    try {
                        // Only the hot fluid is consumed, with no other fluid added to the row.
                        // Energy is the recipe's own.
                        result.add(new CloudworksRecipeBatch().fluid(hot).output(output)
                                .specification("te_extruder_no_water_" + result.size(),
                                        durationTicks(recipe.getEnergy(), context.machine(), rfToJoules)));
                    } catch (IllegalArgumentException ignored) {
                        // Recipes that cannot be described are left out.
                    }
                }
            }
            return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                    Collections.unmodifiableList(result), new MachineSlotLayout());
        });
    }

    /// Refinery fossil: fossil fuel rows gain 50 mB of output at double energy.
    static ModeModule refineryFossilMechanism(double rfToJoules) {
        return new ModeModule(context -> {
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            RefineryManager.RefineryRecipe[] recipes = RefineryManager.getRecipeList();
            if (recipes != null) {
                for (RefineryManager.RefineryRecipe recipe : recipes) {
                    // Rows need a positive input fluid, a positive output fluid, and an input that
                    // RefineryManager counts as a fossil fuel.
                    if (recipe == null || recipe.getInput() == null || recipe.getInput().amount <= 0
                            || recipe.getOutputFluid() == null || recipe.getOutputFluid().amount <= 0
                            || !RefineryManager.isFossilFuel(recipe.getInput())) {
                        continue;
                    }
                    try {
                        // The output fluid is copied before 50 units are added, so the recipe's
                        // own FluidStack is unchanged; 100 units become 150.
                        FluidStack boosted = recipe.getOutputFluid().copy();
                        boosted.amount += REFINERY_FOSSIL_BOOST_MB;
                        CloudworksRecipeBatch batch = new CloudworksRecipeBatch()
                                .fluid(recipe.getInput()).output(boosted);
                        ItemStack outputItem = recipe.getOutputItem();
                        int chance = recipe.getChance();
                        if (!outputItem.func_190926_b() && chance > 0) {
                            batch.chanceOutput(outputItem, chance / 100.0);
                        }
                        // Energy is doubled with integer arithmetic before durationTicks, so 2500
                        // RF becomes 5000 RF.
                        result.add(batch.specification("te_refinery_fossil_" + result.size(),
                                durationTicks(recipe.getEnergy() * 200 / 100,
                                        context.machine(), rfToJoules)));
                    } catch (IllegalArgumentException ignored) {
                        // Recipes that cannot be described are left out.
                    }
                }
            }
            return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                    Collections.unmodifiableList(result), new MachineSlotLayout());
        });
    }

    /// Elemental reactions only, 100 mB per reaction, at 125% energy.
    static ModeModule dynamoElementalSubset(double rfToJoules) {
        return new ModeModule(context -> {
            List<CloudworksRecipeBatch> batches = new ArrayList<>();
            ReactantManager.Reaction[] reactions = ReactantManager.getReactionList();
            if (reactions != null) {
                for (ReactantManager.Reaction reaction : reactions) {
                    // A reaction needs a non-null fluid, positive energy, a reactant for which
                    // func_190926_b is false, and both reactant and fluid passing
                    // ReactantManager's elemental checks.
                    if (reaction != null && !reaction.getReactant().func_190926_b() && reaction.getFluid() != null
                            && reaction.getEnergy() > 0
                            && ReactantManager.validReactantElemental(reaction.getReactant())
                            && ReactantManager.validFluidElemental(reaction.getFluid())) {
                        // Each reaction uses 100 units of its fluid and yields 125% of its RF,
                        // converted with rfToJoules. Batches are collected first and numbered in a
                        // second pass, so rejected ones leave no gap in the ids.
                        batches.add(new CloudworksRecipeBatch().item(reaction.getReactant())
                                .fluid(new FluidStack(reaction.getFluid(), 100))
                                .energy(reaction.getEnergy() * 1.25 * rfToJoules));
                    }
                }
            }
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            for (CloudworksRecipeBatch batch : batches) {
                try {
                    result.add(batch.specification("te_dynamo_reactant_elemental_" + result.size(), 1));
                } catch (IllegalArgumentException ignored) {
                    // Reactions that cannot be described are left out.
                }
            }
            return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                    Collections.unmodifiableList(result), context.basePorts());
        });
    }

    /// Magmatic fuels burnt with each registered coolant, energy scaled by the coolant factor.
    static ModeModule dynamoMagmaticCoolantMechanism(double rfToJoules) {
        return new ModeModule(context -> {
            List<CloudworksRecipeBatch> batches = new ArrayList<>();
            Set<String> fuels = MagmaticManager.getFuels();
            Set<String> coolants = CoolantManager.getCoolantFluids();
            if (fuels != null && coolants != null) {
                for (String coolantName : coolants) {
                    Fluid coolant = FluidRegistry.getFluid(coolantName);
                    if (coolant == null) {
                        continue;
                    }
                    // A coolant without a positive factor or a positive RF rate is skipped
                    // entirely.
                    int factor = CoolantManager.getCoolantFactor(coolant);
                    int rf100 = CoolantManager.getCoolantRF100mB(coolant);
                    if (factor <= 0 || rf100 <= 0) {
                        continue;
                    }
                    // energyMod is a percentage equal to 95 plus the coolant factor, so factor 20
                    // gives 115 and factor 50 gives 145.
                    double energyMod = 115 + factor - 20;
                    for (String fuelName : fuels) {
                        Fluid fuel = FluidRegistry.getFluid(fuelName);
                        // A fluid that is both a fuel and a coolant is never paired with itself.
                        if (fuel == null || fuel == coolant) {
                            continue;
                        }
                        int rf = MagmaticManager.getFuelEnergy(new FluidStack(fuel, 1000));
                        if (rf <= 0) {
                            continue;
                        }
                        // For example, 10000 RF per 1000 units with factor 20 gives 11500 RF. The
                        // coolant amount for that energy comes from TeDynamoFuels at the coolant's
                        // RF per 100 units.
                        double rfEff = rf * energyMod / 100.0;
                        int coolantAmount = TeDynamoFuels.fluidAmountForBatchedEnergy(rfEff, rf100);
                        if (coolantAmount <= 0) {
                            continue;
                        }
                        // Fuel and coolant go to the named ports fluid_input and
                        // fluid_input_coolant. The coolant port is declared below with 4000
                        // capacity, and each row lasts one tick.
                        batches.add(new CloudworksRecipeBatch().fluid(new FluidStack(fuel, 1000), "fluid_input")
                                .fluid(new FluidStack(coolant, coolantAmount), "fluid_input_coolant")
                                .energy(rfEff * rfToJoules));
                    }
                }
            }
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            for (CloudworksRecipeBatch batch : batches) {
                try {
                    // Magmatic coolant rows pass through TeDynamoFuels.streamSideInput, as the
                    // boiler rows do.
                    result.add(TeDynamoFuels.streamSideInput(batch.specification("te_dynamo_magmatic_coolant_"
                            + result.size(), 1)));
                } catch (IllegalArgumentException ignored) {
                    // Fuels that cannot be described are left out.
                }
            }
            return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                    Collections.unmodifiableList(result),
                    new MachineSlotLayout().add("fluid_input_coolant", QIOResourceCodecs.FLUID_STACK_ID,
                            MachineSlotLayout.PortRole.INPUT, 4_000));
        });
    }

    /// Compression fuels burnt with 100 mB of each registered coolant, energy scaled by the
    /// coolant factor.
    static ModeModule dynamoCompressionCoolantMechanism(double rfToJoules) {
        return new ModeModule(context -> {
            List<CloudworksRecipeBatch> batches = new ArrayList<>();
            Set<String> fuels = CompressionManager.getFuels();
            Set<String> coolants = CoolantManager.getCoolantFluids();
            if (fuels != null && coolants != null) {
                for (String coolantName : coolants) {
                    Fluid coolant = FluidRegistry.getFluid(coolantName);
                    if (coolant == null) {
                        continue;
                    }
                    int factor = CoolantManager.getCoolantFactor(coolant);
                    // Compression only needs a positive factor, because its coolant amount is
                    // fixed and not sized from an RF rate.
                    if (factor <= 0) {
                        continue;
                    }
                    // Compression uses 80 plus the factor as a percentage, so factor 20 gives 100%
                    // and factor 30 gives 110%, with a fixed 100 units of coolant per 1000 units
                    // of fuel.
                    double energyMod = 100 + factor - 20;
                    for (String fuelName : fuels) {
                        Fluid fuel = FluidRegistry.getFluid(fuelName);
                        if (fuel == null || fuel == coolant) {
                            continue;
                        }
                        int rf = CompressionManager.getFuelEnergy(new FluidStack(fuel, 1000));
                        if (rf <= 0) {
                            continue;
                        }
                        batches.add(new CloudworksRecipeBatch().fluid(new FluidStack(fuel, 1000), "fluid_input")
                                .fluid(new FluidStack(coolant, 100), "fluid_input_coolant")
                                .energy(rf * energyMod / 100.0 * rfToJoules));
                    }
                }
            }
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            for (CloudworksRecipeBatch batch : batches) {
                try {
                    // Unlike the magmatic variant, rows skip streamSideInput, and the base ports
                    // are kept with no coolant port added here.
                    result.add(batch.specification("te_dynamo_compression_coolant_" + result.size(), 1));
                } catch (IllegalArgumentException ignored) {
                    // Fuels that cannot be described are left out.
                }
            }
            return RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                    Collections.unmodifiableList(result), context.basePorts());
        });
    }

    private static MachineSlotLayout fluidInputPort(String id) {
        // A 4000-unit fluid input port under the given name, which must match the port named in
        // the describe method's fluid call.
        return new MachineSlotLayout().add(id, QIOResourceCodecs.FLUID_STACK_ID,
                MachineSlotLayout.PortRole.INPUT, 4_000);
    }

    /// A mode that replaces the recipe set with the frozen upstream recipe list.
    private static <R> ModeModule modeMechanism(String idPrefix, Supplier<R[]> list,
            Function<R, CloudworksRecipeBatch> describe, ToIntFunction<R> energy, MachineSlotLayout ports,
            double rfToJoules) {
        // The upstream list is read through freezeSet each time the context is evaluated, so
        // recipes added later still appear.
        return new ModeModule(context -> RecipeContribution.perNode(1, RecipeContribution.RecipeMode.REPLACE,
                freezeSet(idPrefix, list, describe, energy, context.machine(), rfToJoules), ports));
    }

    static <R> List<CloudworksRecipeSpec> freezeSet(String idPrefix, Supplier<R[]> list,
            Function<R, CloudworksRecipeBatch> describe, ToIntFunction<R> energy,
            CloudworksMachineRegistration machine, double rfToJoules) {
        // A null list gives an immutable empty list. Null entries, and rows whose describe or
        // specification call throws IllegalArgumentException, are skipped.
        R[] recipes = list.get();
        if (recipes == null) {
            return Collections.emptyList();
        }
        List<CloudworksRecipeSpec> result = new ArrayList<>();
        for (R recipe : recipes) {
            if (recipe == null) {
                continue;
            }
            try {
                // The energy function gives RF for one operation, which durationTicks converts to
                // ticks. Ids are the prefix plus the running result size.
                result.add(describe.apply(recipe)
                        .specification(idPrefix + "_" + result.size(),
                                durationTicks(energy.applyAsInt(recipe), machine, rfToJoules)));
            } catch (IllegalArgumentException ignored) {
                // Recipes that cannot be described are left out.
            }
        }
        return Collections.unmodifiableList(result);
    }

    /// Ticks needed to spend the recipe energy at the machine's per-tick rate (at least 1).
    static int durationTicks(int energyRf, CloudworksMachineRegistration machine, double rfToJoules) {
        // The negated comparison also catches NaN, so a machine whose energy per tick is zero,
        // negative or undefined runs every recipe in one tick.
        double perTick = machine.profile().energyPerTick();
        if (!(perTick > 0.0)) {
            return 1;
        }
        // Example: 4000 RF at 2.5 J per RF with 400 per tick takes 25 ticks, while 4001 RF gives
        // 25.00625 and rounds up to 26. Zero energy still gives 1 tick, and a quotient beyond int
        // range saturates at Integer.MAX_VALUE on the cast.
        return (int) Math.max(1.0, Math.ceil(energyRf * rfToJoules / perTick));
    }

    /// Rounds a positive finite amount up to an int, or 0 when out of range.
    private static int safeFluidAmount(double amount) {
        // The negated checks also reject NaN, and the upper bound is Integer.MAX_VALUE. So 1150.2
        // becomes 1151, while zero, negative, infinite or larger amounts become 0, which the
        // boiler then skips.
        if (Double.isFinite(amount) && !(amount <= 0.0) && !(amount > 2.147483647E9)) {
            return (int) Math.ceil(amount);
        }
        return 0;
    }

    private static int safeInt(IntSupplier supplier) {
        try {
            // Turns any runtime exception or linkage error from a Thermal Expansion lookup into 0,
            // which each caller treats as no energy and skips.
            return supplier.getAsInt();
        } catch (RuntimeException | LinkageError unavailable) {
            return 0;
        }
    }

    /// Secondary null: chance outputs are trimmed to the room left after the fixed outputs;
    /// on centrifuges only fluid chance outputs are trimmed.
    static final class SecondaryNullStrategy implements ICustomMachineModule<SecondaryNullStrategy> {
        @Override
        public boolean discardsChanceOnOverflow() {
            return true;
        }

        @Override
        public List<MachineOutput> onPostWork(IMachineModule<SecondaryNullStrategy> module, PostWorkContext context,
                                              List<MachineOutput> planned) {
            // Centrifuge recipes are recognised by id prefix, which matches the
            // te_centrifuge_mobs_ ids from mobsMechanism. On them, item chance outputs are kept
            // untouched.
            boolean centrifuge = context.recipeId().startsWith("te_centrifuge");
            List<MachineOutput> kept = new ArrayList<>();
            Map<ResourceLocation, Long> used = new HashMap<>();
            // First pass: totals, per codec id, every output that will not be trimmed.
            // Math::addExact throws ArithmeticException rather than wrapping if a total overflows.
            for (MachineOutput output : planned) {
                if (output.chanceOutput()
                        && (!centrifuge || QIOResourceCodecs.FLUID_STACK_ID.equals(output.descriptor().getCodecId()))) {
                    continue;
                }
                used.merge(output.descriptor().getCodecId(), output.amount(), Math::addExact);
            }
            // Second pass keeps outputs in planned order. Each trimmed chance output is cut to the
            // room left after everything counted so far, and the kept amount is added to the
            // total, so later chance outputs of the same codec share what remains.
            for (MachineOutput output : planned) {
                if (!output.chanceOutput()) {
                    kept.add(output);
                    continue;
                }
                if (centrifuge && !QIOResourceCodecs.FLUID_STACK_ID.equals(output.descriptor().getCodecId())) {
                    kept.add(output);
                    continue;
                }
                ResourceLocation codec = output.descriptor().getCodecId();
                // Room for the output's descriptor minus the codec-wide total, floored at zero.
                // For example, room 64 with 60 already used leaves 4, so a chance output of 10 is
                // kept as 4 and a following one is dropped.
                long room = Math.max(0L, context.room(output.descriptor()) - used.getOrDefault(codec, 0L));
                if (room <= 0L) {
                    continue;
                }
                long amount = Math.min(output.amount(), room);
                kept.add(output.amount(amount));
                used.merge(codec, amount, Math::addExact);
            }
            return kept;
        }
    }

    static final class ModeModule implements ICustomMachineModule<ModeModule> {
        private final Function<RecipeFreezeContext, RecipeContribution> recipes;

        ModeModule(Function<RecipeFreezeContext, RecipeContribution> recipes) {
            this.recipes = recipes;
        }

        @Override
        public RecipeContribution onRecipes(IMachineModule<ModeModule> module, RecipeFreezeContext context) {
            // Ignores the module argument, so mode recipes never depend on the installed count.
            return recipes.apply(context);
        }
    }

    /**
     * Overrides nothing, so each hook keeps the interface's default behaviour.
     */
    static final class NoopModule implements ICustomMachineModule<NoopModule> {
    }

    /// Speed coil: speed 1 + count, energy per tick scaled by (1 + penalty * count) / (1 + count).
    static final class SpeedCoil implements ICustomMachineModule<SpeedCoil> {
        /**
         * Per-piece energy factor, taken from coilEnergyPerAugment in register.
         */
        private final double energyPenalty;

        SpeedCoil(double energyPenalty) {
            this.energyPenalty = energyPenalty;
        }

        @Override
        public AxisContribution onUpgradeAxis(IMachineModule<SpeedCoil> module, UpgradeAxis axis) {
            // Worked example: a penalty of 1.5 with three coils gives an energy factor of (1 +
            // 4.5) / 4 = 1.375 and a speed of 4. Every axis other than SPEED gets null.
            int count = module.getEffectiveInstalledCount();
            return axis == UpgradeAxis.SPEED
                    ? AxisContribution.of((1.0 + energyPenalty * count) / (1.0 + count), 1.0 + count, 1.0) : null;
        }
    }

    /// Secondary augment: raises secondary chances and energy use by 10% per piece.
    static final class SecondarySieve implements ICustomMachineModule<SecondarySieve> {
        @Override
        public WorkContribution onPreWork(IMachineModule<SecondarySieve> module, PreWorkContext context) {
            int count = module.getEffectiveInstalledCount();
            // The chance multiplier is 100 divided by (100 minus 15 per piece), with that divisor
            // floored at 5. One piece gives about 1.18, two about 1.43, six give 10, and seven or
            // more give 20. Energy per tick rises by 0.1 per piece, so three pieces give 1.3.
            return WorkContribution.builder().secondaryChanceMultiplier(100.0 / Math.max(5.0, 100.0 - 15.0 * count))
                    .energyPerTickMultiplier(1.0 + 0.1 * count).build();
        }
    }

    /// Dynamo efficiency: +15% energy per operation per piece.
    static final class DynamoEfficiency implements ICustomMachineModule<DynamoEfficiency> {
        @Override
        public RecipeContribution onRecipes(IMachineModule<DynamoEfficiency> module, RecipeFreezeContext context) {
            int count = module.getEffectiveInstalledCount();
            // Two pieces multiply each base recipe's energy per operation by 1.3. Ids gain a
            // suffix such as _eff2, so different counts never share ids, and the result is a
            // perMachine contribution rather than perNode.
            double factor = 1.0 + 0.15 * count;
            List<CloudworksRecipeSpec> scaled = new ArrayList<>();
            for (CloudworksRecipeSpec spec : context.baseRecipes()) {
                scaled.add(spec.toBuilder(spec.id() + "_eff" + count)
                        .energyPerOperation(spec.energyPerOperation() * factor).build());
            }
            return RecipeContribution.perMachine(1, RecipeContribution.RecipeMode.REPLACE, scaled,
                    new MachineSlotLayout());
        }
    }

    private static CloudworksRecipeBatch describePyrolysis(FurnaceManager.FurnaceRecipe recipe,
                                                           Supplier<Fluid> creosote) {
        // Starts from the plain item row. Creosote is added only for a positive amount and a
        // registered fluid, on the fluid_output port that fluidOutputPort declares.
        CloudworksRecipeBatch batch = itemToItem(recipe.getInput(), recipe.getOutput());
        int creosoteAmount = recipe.getCreosote();
        if (creosoteAmount > 0) {
            Fluid fluid = creosote.get();
            if (fluid != null) {
                batch.output(new FluidStack(fluid, creosoteAmount), "fluid_output");
            }
        }
        return batch;
    }

    static CloudworksRecipeBatch itemToItem(ItemStack input, ItemStack output) {
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
        // Returns the batch with nothing added when func_190926_b holds for either stack; the
        // specification call that follows decides whether such a row survives.
        if (input.func_190926_b() || output.func_190926_b()) {
            return batch;
        }
        batch.item(input);
        batch.output(output);
        return batch;
    }
}
