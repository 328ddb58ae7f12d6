/*
 * Registers the Mekanism Generators machines with Cloudworks: the gas generator, the wind and
 * solar generators, the heat generator, the fusion controller and the bio generator. Most entries
 * use a profile with parallelism 1, a duration of 1 tick and no upgrade policy, and no identity
 * policy. Energy storage and rates are read from the generators config when register() runs, so
 * config changes after that point are not picked up. fusionPlan is also used by the scripted
 * fusion multiblock, so both share one thermal model.
 */
package mekanism.cloudworks.common.integration;

import java.util.Arrays;
import java.util.Collections;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.CloudworksEnergyGenerator;
import mekanism.cloudworks.api.machine.CloudworksMachineDefinition;
import mekanism.cloudworks.api.machine.CloudworksThermalContracts;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;
import mekanism.cloudworks.api.recipe.CloudworksRecipeMode;
import mekanism.cloudworks.common.recipe.CloudworksBioGeneratorAdapter;
import mekanism.cloudworks.common.recipe.CloudworksFusionControllerAdapter;
import mekanism.cloudworks.common.recipe.CloudworksFusionNodeContracts;
import mekanism.cloudworks.common.recipe.CloudworksGasGeneratorAdapter;
import mekanism.cloudworks.common.recipe.CloudworksHeatGeneratorAdapter;
import mekanism.cloudworks.common.recipe.CloudworksSolarGeneratorAdapter;
import mekanism.cloudworks.common.recipe.CloudworksWindGeneratorAdapter;
import mekanism.common.config.MekanismConfig;
import mekanism.common.content.boiler.SynchronizedBoilerData;
import mekanism.common.recipe.RecipeHandler;
import mekanism.generators.common.FusionReactor;
import mekanism.generators.common.block.states.BlockStateGenerator;
import mekanism.generators.common.block.states.BlockStateReactor;

import net.minecraft.item.ItemStack;

/** 注册 Mekanism Generators 的发电机与聚变控制器适配器。 */
public final class CloudworksGeneratorsIntegration {
    private CloudworksGeneratorsIntegration() {
    }

    public static void register() {
        registerGasGenerator();
        registerAmbientGenerators();
        registerHeatGenerator();
        registerFusionController();
        // The bio generator uses the overload that takes the adapter directly. It has an item
        // input of 64 and a fluid input of 24,000, and its generation rate comes from the config.
        CloudworksAPI.registerMachine(BlockStateGenerator.GeneratorType.BIO_GENERATOR.getStack(),
                new MachineExecutionProfile(1, 0, MekanismConfig.current().generators.bioGeneratorStorage.val(), 1,
                        MachineUpgradePolicy.NONE),
                new MachineSlotLayout()
                        .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT, 64)
                        .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, 24_000),
                new CloudworksBioGeneratorAdapter(MekanismConfig.current().generators.bioGeneration.val()),
                MachineIdentityPolicy.none());
    }

    private static void registerGasGenerator() {
        ItemStack machine = BlockStateGenerator.GeneratorType.GAS_GENERATOR.getStack();
        MachineSlotLayout layout = new MachineSlotLayout()
                .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 18_000);
        CloudworksGasGeneratorAdapter adapter = new CloudworksGasGeneratorAdapter(
                RecipeHandler.Recipe.GAS_FUEL_TO_ENERGY_RECIPE.get());
        CloudworksAPI.registerMachine(machine,
                new MachineExecutionProfile(1, 0, 100_000, 1, MachineUpgradePolicy.NONE), layout, adapter,
                MachineIdentityPolicy.none());
    }

    private static void registerFusionController() {
        // The two adapters differ only in the water-cooled flag. Each one backs its own recipe
        // mode.
        CloudworksFusionControllerAdapter dry = new CloudworksFusionControllerAdapter(false);
        CloudworksFusionControllerAdapter water = new CloudworksFusionControllerAdapter(true);
        // Both modes share this single layout instance.
        MachineSlotLayout layout = CloudworksFusionNodeContracts.slots(2);
        // The dry mode has index 0 and the water mode index 1. There is no energy generator, and
        // the default thermal plan comes from the dry adapter.
        CloudworksAPI.registerMachine(new CloudworksMachineDefinition(
                BlockStateReactor.ReactorBlockType.REACTOR_CONTROLLER.getStack(1),
                new MachineExecutionProfile(1, 0,
                        MekanismConfig.current().generators.reactorGeneratorStorage.val(), 1, MachineUpgradePolicy.NONE),
                layout, MachineIdentityPolicy.none(), Arrays.asList(
                new CloudworksRecipeMode("cloudworks:fusion_dry", 0, layout, dry),
                new CloudworksRecipeMode("cloudworks:fusion_water", 1, layout, water)), null,
                dry.thermalPlan()));
    }

    /**
     * The ambient generators take no slots or recipes. They produce energy through their generator
     * adapter alone.
     */
    private static void registerAmbientGenerators() {
        // The wind adapter gets the config minimum and maximum generation and the minimum and
        // maximum height, plus a trailing 0.
        registerAmbient(BlockStateGenerator.GeneratorType.WIND_GENERATOR.getStack(),
                MekanismConfig.current().generators.windGeneratorStorage.val(),
                new CloudworksWindGeneratorAdapter(MekanismConfig.current().generators.windGenerationMin.val(),
                        MekanismConfig.current().generators.windGenerationMax.val(),
                        MekanismConfig.current().generators.windGenerationMinY.val(),
                        MekanismConfig.current().generators.windGenerationMaxY.val(), 0));
        registerAmbient(BlockStateGenerator.GeneratorType.SOLAR_GENERATOR.getStack(),
                MekanismConfig.current().generators.solarGeneratorStorage.val(),
                new CloudworksSolarGeneratorAdapter(false));
        registerAmbient(BlockStateGenerator.GeneratorType.ADVANCED_SOLAR_GENERATOR.getStack(),
                MekanismConfig.current().generators.advancedSolarGeneratorStorage.val(),
                new CloudworksSolarGeneratorAdapter(true));
    }

    private static void registerHeatGenerator() {
        ItemStack machine = BlockStateGenerator.GeneratorType.HEAT_GENERATOR.getStack();
        new CloudworksHeatGeneratorAdapter();
        // The fluid tank size is clamped to at least 1, so a config value of 0 or a negative one
        // still yields a port of size 1.
        MachineSlotLayout layout = new MachineSlotLayout()
                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT, 64)
                .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        Math.max(1, MekanismConfig.current().generators.heatTankCapacity.val()))
                .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 64);
        // The heat generator has no recipe modes and no energy generator. Its behaviour comes from
        // the heat generator thermal contract.
        CloudworksAPI.registerMachine(new CloudworksMachineDefinition(machine,
                new MachineExecutionProfile(1, 0, MekanismConfig.current().generators.heatGeneratorStorage.val(),
                        1, MachineUpgradePolicy.NONE), layout, MachineIdentityPolicy.none(),
                Collections.emptyList(), null, CloudworksThermalContracts.heatGenerator()));
        // The heat generator also accepts the lava heat module, with 7 as the value passed to
        // acceptMachineUpgrade.
        CloudworksAPI.acceptMachineUpgrade(machine, MachineModuleType.lavaHeat(), 7);
    }

    /**
     * Registers a generator-only definition with the given energy capacity and no thermal plan.
     */
    private static void registerAmbient(ItemStack machine, double capacity, CloudworksEnergyGenerator generator) {
        CloudworksAPI.registerMachine(new CloudworksMachineDefinition(machine,
                new MachineExecutionProfile(1, 0, capacity, 1, MachineUpgradePolicy.NONE), new MachineSlotLayout(),
                MachineIdentityPolicy.none(), Collections.emptyList(), generator, null));
        // Only the wind adapter opts into the height module. It uses the adapter's own height
        // limit as the value passed to acceptMachineUpgrade.
        if (generator instanceof CloudworksWindGeneratorAdapter) {
            CloudworksAPI.acceptMachineUpgrade(machine, MachineModuleType.height(),
                    ((CloudworksWindGeneratorAdapter) generator).heightLimit());
        }
    }

    /** 根据注入率与是否水冷构建聚变热计划。 */
    public static CloudworksThermalPlan fusionPlan(int injection, boolean cooled) {
        // Heat capacities are floored at 1. The casing term is the inverse of conductivity, with
        // conductivity floored at 0.001 and the result floored at 1: a conductivity of 0.5 gives
        // 2.0, 2 gives 0.5 and is raised to 1, and 0 gives 1000. The steam term is boiler enthalpy
        // divided by steam energy efficiency. injection and cooled are passed through unchanged.
        return new CloudworksThermalPlan(CloudworksThermalPlan.Kind.FUSION,
                Math.max(1.0, FusionReactor.caseHeatCapacity),
                Math.max(1.0, 1.0 / Math.max(0.001, MekanismConfig.current().generators.fusionCasingThermalConductivity.val())),
                100_000, MekanismConfig.current().generators.energyPerFusionFuel.val(),
                MekanismConfig.current().generators.fusionThermocoupleEfficiency.val(), FusionReactor.burnTemperature,
                FusionReactor.plasmaCaseConductivity,
                SynchronizedBoilerData.getHeatEnthalpy() / SynchronizedBoilerData.getSteamEnergyEfficiency(), 0, 0,
                MekanismConfig.current().generators.fusionWaterHeatingRatio.val(), 0, 1e12,
                Math.max(1.0, FusionReactor.plasmaHeatCapacity), injection, cooled);
    }
}
