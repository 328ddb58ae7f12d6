/*
 * Registers Mekanism's machines with the Cloudworks API, so each machine item stack is mapped to
 * an execution profile, a slot layout of typed ports, recipe modes or an adapter, and an identity
 * policy. The public register() entry point builds the layouts and registers the single-block
 * machines. It delegates to helpers for item machines, the per-tier factories, the heaters, the
 * SPS multiblock and the pump. The layout helpers copy a layout into a new MachineSlotLayout with
 * changed capacities or an added port, so a layout such as itemLayout can be passed to several
 * registrations. A synchronized method and the static registered flag make repeated calls do
 * nothing once one call has completed.
 */
package mekanism.cloudworks.common.registry;

import java.util.Collections;
import java.util.Map;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.CloudworksInfuseResourceCodec;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineDefinition;
import mekanism.cloudworks.api.machine.CloudworksThermalContracts;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;
import mekanism.cloudworks.api.recipe.CloudworksRecipeMode;
import mekanism.cloudworks.common.integration.CloudworksGasUpgrade;
import mekanism.cloudworks.common.integration.CloudworksMultiblocks;
import mekanism.cloudworks.common.integration.CloudworksPumpIntegration;
import mekanism.cloudworks.common.recipe.CloudworksAdvancedGasItemRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksAmbientGasRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksBasicItemRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksChance2ItemRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksChanceItemRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksChemicalPairRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksDissolutionRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksDoubleItemRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksFarmRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksGasFluidRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksGasGasRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksGasItemRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksInfuserRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksItemGasOutputRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksNucleosynthesizerRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksNutritionalRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksOredictionificator;
import mekanism.cloudworks.common.recipe.CloudworksPressurizedRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksRotaryRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksSeparatorRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksSolarNeutronRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksThermalEvaporationRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksWasteBarrelRecipeAdapter;
import mekanism.common.Upgrade;
import mekanism.common.base.IFactory;
import mekanism.common.block.states.BlockStateBasic;
import mekanism.common.block.states.BlockStateMachine;
import mekanism.common.config.MekanismConfig;
import mekanism.common.lib.radiation.RadiationUtil;
import mekanism.common.recipe.RecipeHandler;
import mekanism.common.tier.FactoryTier;
import mekanism.common.tier.GasTankTier;
import mekanism.common.util.MekanismUtils;

import net.minecraft.item.ItemStack;

public final class CloudworksMekanismBuiltins {

    /**
     * Identity policy shared by every factory registration, built from the three recipe-type keys.
     * Every other machine in this class is registered with MachineIdentityPolicy.none(), including
     * the SPS and pump calls.
     */
    private static final MachineIdentityPolicy FACTORY_IDENTITY =
            MachineIdentityPolicy.keys("recipeTypeName", "recipeType", "recipeTypeVersion");

    /**
     * Read and written only inside the synchronized register(). It is set as the last step, so a
     * call that throws partway leaves it false, and the next call starts again from the top.
     */
    private static boolean registered;

    private CloudworksMekanismBuiltins() {
    }

    /**
     * Synchronized so two threads cannot both see registered as false and register every machine
     * twice.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        // Runs before any layout below refers to CloudworksInfuseResourceCodec.ID for its
        // infuse_input port.
        CloudworksInfuseResourceCodec.register();
        // The gas upgrade module type is registered here, before the loop at the end and
        // registerFactoryFamily tell machines to accept it.
        CloudworksAPI.registerMachineModule(CloudworksGasUpgrade.type());

        // The Oredictionificator uses the five-argument profile with zero energy values, one tick
        // and no upgrade policy. It gets a single recipe mode whose third argument is null and
        // whose adapter comes from CloudworksOredictionificator.
        CloudworksAPI.registerMachine(
                new CloudworksMachineDefinition(
                        BlockStateMachine.MachineType.OREDICTIONIFICATOR.getStack(),
                        new MachineExecutionProfile(1, 0D, 0D, 1, MachineUpgradePolicy.NONE),
                        new MachineSlotLayout()
                                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                                        64)
                                .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                                        64),
                        MachineIdentityPolicy.none(),
                        Collections.singletonList(new CloudworksRecipeMode(
                                "cloudworks:ore_conversion",
                                0,
                                null,
                                CloudworksOredictionificator.registrationAdapter()))));

        // Plain 64-in / 64-out item layout. The same instance is passed to many registrations
        // below and to the factory helpers. Those helpers build new layouts when they need
        // different ports or capacities.
        MachineSlotLayout itemLayout = new MachineSlotLayout()
                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        64)
                .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                        64);
        // The crusher, enrichment chamber and smelter go through register() (50 energy per tick,
        // basic item adapter). The combiner goes through registerDouble(), which adds an
        // extra_item_input port.
        register(BlockStateMachine.MachineType.CRUSHER.getStack(), RecipeHandler.Recipe.CRUSHER.get(), 200, itemLayout);
        register(BlockStateMachine.MachineType.ENRICHMENT_CHAMBER.getStack(), RecipeHandler.Recipe.ENRICHMENT_CHAMBER.get(), 200, itemLayout);
        registerDouble(BlockStateMachine.MachineType.COMBINER.getStack(), RecipeHandler.Recipe.COMBINER.get(), 200, itemLayout);
        register(BlockStateMachine.MachineType.ENERGIZED_SMELTER.getStack(), RecipeHandler.Recipe.ENERGIZED_SMELTER.get(), 200, itemLayout);
        // These item machines take their energy usage and storage from their own MachineType
        // rather than the fixed 50.
        registerAdditionalItemMachines(itemLayout);

        // Infuser layout with two 64-item inputs, an infuse-resource input of 1,000 and a 64-item
        // output.
        MachineSlotLayout infuserLayout = new MachineSlotLayout()
                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        64)
                .add("infuse_item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        64)
                .add("infuse_input", CloudworksInfuseResourceCodec.ID, MachineSlotLayout.PortRole.INPUT, 1_000)
                .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                        64);
        registerInfuser(BlockStateMachine.MachineType.METALLURGIC_INFUSER.getStack(),
                RecipeHandler.Recipe.METALLURGIC_INFUSER.get(), 200, infuserLayout);
        // Registers every factory tier for each recipe type. Factories use their own gas layout
        // (gas_input 10,000) rather than the 210 used by the single gas machines below.
        registerFactoryModes(itemLayout);

        // The sawmill's item_output is doubled to 128 by chanceItemLayout inside registerChance.
        registerChance(BlockStateMachine.MachineType.PRECISION_SAWMILL.getStack(), RecipeHandler.Recipe.PRECISION_SAWMILL.get(), 200, itemLayout);

        // Single-block gas-assisted item machines accept at most 210 of gas.
        MachineSlotLayout gasLayout = new MachineSlotLayout()
                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        64)
                .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 210)
                .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                        64);
        registerGas(BlockStateMachine.MachineType.PURIFICATION_CHAMBER.getStack(), RecipeHandler.Recipe.PURIFICATION_CHAMBER.get(), 200, gasLayout);
        registerGas(BlockStateMachine.MachineType.OSMIUM_COMPRESSOR.getStack(), RecipeHandler.Recipe.OSMIUM_COMPRESSOR.get(), 200, gasLayout);
        registerGas(BlockStateMachine.MachineType.CHEMICAL_INJECTION_CHAMBER.getStack(),
                RecipeHandler.Recipe.CHEMICAL_INJECTION_CHAMBER.get(), 200, gasLayout);
        // The oxidizer runs at 100 ticks and has only an item input and a 10,000 gas output.
        registerGasOutput(BlockStateMachine.MachineType.CHEMICAL_OXIDIZER.getStack(),
                RecipeHandler.Recipe.CHEMICAL_OXIDIZER.get(), 100,
                new MachineSlotLayout()
                        .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                                64)
                        .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                                10_000));

        // The ambient accumulator has no input ports; it only produces into its gas output.
        MachineSlotLayout ambientLayout = new MachineSlotLayout()
                .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                        10_000);
        // A usage of 0 gives the profile zero storage as well, because registerAmbient sets
        // storage to ten times usage. The NONE policy means this variant takes no upgrades.
        registerAmbient(BlockStateMachine.MachineType.AMBIENT_ACCUMULATOR.getStack(),
                RecipeHandler.Recipe.AMBIENT_ACCUMULATOR.get(), 0D, ambientLayout, MachineUpgradePolicy.NONE);
        // The powered variant uses its MachineType usage, so its storage is ten times that. Its
        // output capacity is the basic gas tank's base storage, and it accepts Mekanism upgrades.
        registerAmbient(BlockStateMachine.MachineType.AMBIENT_ACCUMULATOR_ENERGY.getStack(),
                RecipeHandler.Recipe.AMBIENT_ACCUMULATOR_ENERGY.get(),
                BlockStateMachine.MachineType.AMBIENT_ACCUMULATOR_ENERGY.getUsage(),
                new MachineSlotLayout()
                        .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                                GasTankTier.BASIC.getBaseStorage()),
                MachineUpgradePolicy.MEKANISM);

        // The fluid input is 72 times the configured fluid per tank, computed in long and capped
        // at Integer.MAX_VALUE, so the int cast cannot wrap. For example, a setting of 10,000
        // gives 720,000. Both config values are raised to at least 1, so a zero or negative
        // setting still yields a positive capacity.
        MachineSlotLayout fluidLayout = new MachineSlotLayout()
                .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        (int) Math.min(Integer.MAX_VALUE, 72L * Math.max(1,
                                MekanismConfig.current().general.evaporationFluidPerTank.val())))
                .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                        Math.max(1, MekanismConfig.current().general.evaporationOutputTankCapacity.val()));
        // The evaporation machine is keyed by a one-item stack of the basic-block controller, not
        // by a MachineType stack.
        ItemStack thermal = BlockStateBasic.BasicBlockType.THERMAL_EVAPORATION_CONTROLLER.getStack(1);
        // Uses the seven-argument definition: a null sixth argument and the evaporation thermal
        // plan as the seventh, with the zero-energy, 100-tick, no-upgrade profile.
        CloudworksAPI.registerMachine(
                new CloudworksMachineDefinition(thermal,
                        new MachineExecutionProfile(1, 0D, 0D, 100, MachineUpgradePolicy.NONE),
                        fluidLayout,
                        MachineIdentityPolicy.none(),
                        Collections.singletonList(new CloudworksRecipeMode(
                                "cloudworks:processing",
                                0,
                                null,
                                new CloudworksThermalEvaporationRecipeAdapter(RecipeHandler.Recipe.THERMAL_EVAPORATION_PLANT.get()))),
                        null,
                        evaporationThermalPlan()));

        // Heaters have no recipe modes; their work is described only by thermal plans.
        registerHeaters();

        // The SPS multiblock is registered through the multiblock helper with a factor of 1 and
        // the SPS type's storage.
        CloudworksMultiblocks.sps(
                BlockStateMachine.MachineType.SPS.getStack(),
                1,
                BlockStateMachine.MachineType.SPS.getStorage(),
                MachineIdentityPolicy.none());
        // The pump filter module is registered before the pump itself is registered.
        CloudworksAPI.registerMachineModule(CloudworksPumpIntegration.filter());
        CloudworksPumpIntegration.register(
                BlockStateMachine.MachineType.ELECTRIC_PUMP.getStack(),
                1,
                MachineIdentityPolicy.none());

        // Same ports and capacities as the factory prcLayout: item, fluid and gas in, item and gas
        // out, 10,000 for each fluid and gas port.
        MachineSlotLayout basePrcLayout = new MachineSlotLayout()
                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        64)
                .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, 10_000)
                .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 10_000)
                .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                        64)
                .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 10_000);
        // The pressurized chamber runs at 100 ticks and 200 energy per tick.
        registerPressurized(BlockStateMachine.MachineType.PRESSURIZED_REACTION_CHAMBER.getStack(),
                RecipeHandler.Recipe.PRESSURIZED_REACTION_CHAMBER.get(), 100, basePrcLayout);

        // Two gas inputs feed one gas output, all of 10,000.
        MachineSlotLayout gasPairLayout = new MachineSlotLayout()
                .add("gas_input_left", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 10_000)
                .add("gas_input_right", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 10_000)
                .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 10_000);
        ItemStack chemicalInfuser = BlockStateMachine.MachineType.CHEMICAL_INFUSER.getStack();
        // The five-argument registerMachine form, given one adapter instead of a list of recipe
        // modes, is used for most remaining machines.
        CloudworksAPI.registerMachine(chemicalInfuser,
                new MachineExecutionProfile(1, 200D, 1),
                gasPairLayout,
                new CloudworksChemicalPairRecipeAdapter(RecipeHandler.Recipe.CHEMICAL_INFUSER.get()),
                MachineIdentityPolicy.none());

        // The crystallizer's only input is gas, and its only output is items.
        MachineSlotLayout crystallizerLayout = new MachineSlotLayout()
                .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 10_000)
                .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                        64);
        ItemStack crystallizer = BlockStateMachine.MachineType.CHEMICAL_CRYSTALLIZER.getStack();
        // Its three-argument profile has 200 energy and 200 ticks.
        CloudworksAPI.registerMachine(crystallizer,
                new MachineExecutionProfile(1, 200D, 200),
                crystallizerLayout,
                new CloudworksGasItemRecipeAdapter(RecipeHandler.Recipe.CHEMICAL_CRYSTALLIZER.get()),
                MachineIdentityPolicy.none());

        // The separator takes 24,000 fluid and splits it into two gas outputs of 2,400 each.
        MachineSlotLayout separatorLayout = new MachineSlotLayout()
                .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, 24_000)
                .add("gas_output_left", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 2_400)
                .add("gas_output_right", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 2_400);
        ItemStack separator = BlockStateMachine.MachineType.ELECTROLYTIC_SEPARATOR.getStack();
        // Its profile has zero per-tick energy but the separator type's storage, and a one-tick
        // cycle. The adapter gets true as its second argument.
        CloudworksAPI.registerMachine(separator,
                new MachineExecutionProfile(1, 0D, BlockStateMachine.MachineType.ELECTROLYTIC_SEPARATOR.getStorage(), 1),
                separatorLayout,
                new CloudworksSeparatorRecipeAdapter(RecipeHandler.Recipe.ELECTROLYTIC_SEPARATOR.get(), true),
                MachineIdentityPolicy.none());

        // The rotary layout and its recipe modes both come from static helpers on the rotary
        // adapter, not from a layout built here.
        ItemStack rotary = BlockStateMachine.MachineType.ROTARY_CONDENSENTRATOR.getStack();
        CloudworksAPI.registerMachine(
                new CloudworksMachineDefinition(rotary,
                        new MachineExecutionProfile(1, 200D, 1),
                        CloudworksRotaryRecipeAdapter.fluidToGasLayout(10_000),
                        MachineIdentityPolicy.none(),
                        CloudworksRotaryRecipeAdapter.recipeTypes(RecipeHandler.Recipe.ROTARY_CONDENSENTRATOR.get())));

        // The dissolution chamber takes items and gas and produces gas; its profile uses 400
        // energy, twice the 200 of its neighbours.
        MachineSlotLayout dissolutionLayout = new MachineSlotLayout()
                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        64)
                .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 10_000)
                .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 10_000);
        ItemStack dissolution = BlockStateMachine.MachineType.CHEMICAL_DISSOLUTION_CHAMBER.getStack();
        CloudworksAPI.registerMachine(dissolution,
                new MachineExecutionProfile(1, 400D, 100),
                dissolutionLayout,
                new CloudworksDissolutionRecipeAdapter(RecipeHandler.Recipe.CHEMICAL_DISSOLUTION_CHAMBER.get()),
                MachineIdentityPolicy.none());

        // The washer takes gas and fluid and outputs gas, all at 10,000.
        MachineSlotLayout washerLayout = new MachineSlotLayout()
                .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 10_000)
                .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, 10_000)
                .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 10_000);
        ItemStack washer = BlockStateMachine.MachineType.CHEMICAL_WASHER.getStack();
        CloudworksAPI.registerMachine(washer,
                new MachineExecutionProfile(1, 200D, 1),
                washerLayout,
                new CloudworksGasFluidRecipeAdapter(RecipeHandler.Recipe.CHEMICAL_WASHER.get()),
                MachineIdentityPolicy.none());

        // One 10,000 gas input and one 10,000 gas output. This layout is shared by the isotopic
        // centrifuge and the solar neutron activator.
        MachineSlotLayout gasToGasLayout = new MachineSlotLayout()
                .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 10_000)
                .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 10_000);
        ItemStack isotopic = BlockStateMachine.MachineType.ISOTOPIC_CENTRIFUGE.getStack();
        CloudworksAPI.registerMachine(isotopic,
                new MachineExecutionProfile(1, 200D, 1),
                gasToGasLayout,
                new CloudworksGasGasRecipeAdapter(RecipeHandler.Recipe.ISOTOPIC_CENTRIFUGE.get()),
                MachineIdentityPolicy.none());
        // The solar activator uses no energy, so the speed-only upgrade policy is the only upgrade
        // setting in its profile.
        ItemStack solar = BlockStateMachine.MachineType.SOLAR_NEUTRON_ACTIVATOR.getStack();
        CloudworksAPI.registerMachine(solar,
                new MachineExecutionProfile(1, 0D, 0D, 1, MachineUpgradePolicy.MEKANISM_SPEED),
                gasToGasLayout,
                new CloudworksSolarNeutronRecipeAdapter(RecipeHandler.Recipe.SOLAR_NEUTRON_ACTIVATOR.get()),
                MachineIdentityPolicy.none());

        // The liquifier turns items into 10,000-capacity gas output.
        MachineSlotLayout nutritionalLayout = new MachineSlotLayout()
                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        64)
                .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 10_000);
        ItemStack nutritional = BlockStateMachine.MachineType.NUTRITIONAL_LIQUIFIER.getStack();
        CloudworksAPI.registerMachine(nutritional,
                new MachineExecutionProfile(1, 200D, 100),
                nutritionalLayout,
                new CloudworksNutritionalRecipeAdapter(RecipeHandler.Recipe.NUTRITIONAL_LIQUIFIER.get()),
                MachineIdentityPolicy.none());

        // The nucleosynthesizer takes items plus 10,000 gas and gives items, matching the factory
        // nucleosynth layout.
        MachineSlotLayout nucleosynthLayout = new MachineSlotLayout()
                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        64)
                .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 10_000)
                .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                        64);
        ItemStack nucleosynth = BlockStateMachine.MachineType.ANTIPROTONIC_NUCLEOSYNTHESIZER.getStack();
        CloudworksAPI.registerMachine(nucleosynth,
                new MachineExecutionProfile(1, 200D, 100),
                nucleosynthLayout,
                new CloudworksNucleosynthesizerRecipeAdapter(RecipeHandler.Recipe.ANTIPROTONIC_NUCLEOSYNTHESIZER.get()),
                MachineIdentityPolicy.none());

        // The farm layout and recipe modes come from the farm adapter with a count of 1; the
        // layout flag is true.
        ItemStack farm = BlockStateMachine.MachineType.ORGANIC_FARM.getStack();
        CloudworksAPI.registerMachine(
                new CloudworksMachineDefinition(farm,
                        new MachineExecutionProfile(1, 200D, 200),
                        CloudworksFarmRecipeAdapter.layout(1, true),
                        MachineIdentityPolicy.none(),
                        CloudworksFarmRecipeAdapter.recipeTypes(RecipeHandler.Recipe.ORGANIC_FARM.get(), 1)));
        // Cell extractor and cell separator go through registerChance, so their item_output is
        // doubled to 128.
        registerChance(BlockStateMachine.MachineType.CELL_EXTRACTOR.getStack(),
                RecipeHandler.Recipe.CELL_EXTRACTOR.get(), 200, itemLayout);
        registerChance(BlockStateMachine.MachineType.CELL_SEPARATOR.getStack(),
                RecipeHandler.Recipe.CELL_SEPARATOR.get(), 200, itemLayout);
        // The recycler uses the shared itemLayout unchanged, with no doubled output, together with
        // the two-chance adapter flagged true.
        ItemStack recycler = BlockStateMachine.MachineType.RECYCLER.getStack();
        CloudworksAPI.registerMachine(recycler,
                new MachineExecutionProfile(1, 50D, 200),
                itemLayout,
                new CloudworksChance2ItemRecipeAdapter(RecipeHandler.Recipe.RECYCLER.get(), true),
                MachineIdentityPolicy.none());

        // The waste barrel's cycle length comes from RadiationUtil and it uses no energy. It has
        // only a 512,000 gas input, with no output port.
        ItemStack waste = BlockStateMachine.MachineType.RADIOACTIVE_WASTE_BARREL.getStack();
        CloudworksAPI.registerMachine(waste,
                new MachineExecutionProfile(1, 0D, 0D, RadiationUtil.getWasteBarrelProcessTicks(), MachineUpgradePolicy.NONE),
                new MachineSlotLayout()
                        .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                                512_000),
                new CloudworksWasteBarrelRecipeAdapter(1),
                MachineIdentityPolicy.none());

        // Machines that consume a secondary gas accept the gas upgrade module
        for (BlockStateMachine.MachineType gasMachine : new BlockStateMachine.MachineType[]{
                BlockStateMachine.MachineType.PURIFICATION_CHAMBER,
                BlockStateMachine.MachineType.OSMIUM_COMPRESSOR,
                BlockStateMachine.MachineType.CHEMICAL_INJECTION_CHAMBER,
                BlockStateMachine.MachineType.CHEMICAL_DISSOLUTION_CHAMBER,
                BlockStateMachine.MachineType.ORGANIC_FARM}) {
            // Each listed machine accepts the gas upgrade module up to Upgrade.GAS's maximum
            // installed count.
            CloudworksAPI.acceptMachineUpgrade(gasMachine.getStack(),
                    CloudworksGasUpgrade.type(),
                    Upgrade.GAS.getMaxInstalled());
        }
        // Set last, so the early return at the top fires only after a full registration has
        // finished.
        registered = true;
    }

    /**
     * Registers two heaters whose behaviour comes from thermal plans, with no recipe modes. The
     * resistive heater has an empty layout and a profile of 100 energy with 40,000 storage. The
     * fuelwood heater uses no energy but has 64-item in and out ports.
     */
    static void registerHeaters() {
        ItemStack resistive = BlockStateMachine.MachineType.RESISTIVE_HEATER.getStack();
        CloudworksThermalPlan resistivePlan = CloudworksThermalContracts.resistive();
        CloudworksAPI.registerMachine(
                new CloudworksMachineDefinition(resistive,
                        new MachineExecutionProfile(1, 100D, 40_000D, 1, MachineUpgradePolicy.NONE),
                        new MachineSlotLayout(),
                        MachineIdentityPolicy.none(),
                        Collections.emptyList(),
                        null,
                        resistivePlan));
        ItemStack fuelwood = BlockStateMachine.MachineType.FUELWOOD_HEATER.getStack();
        CloudworksThermalPlan fuelwoodPlan = CloudworksThermalContracts.fuelwood();
        CloudworksAPI.registerMachine(
                new CloudworksMachineDefinition(fuelwood,
                        new MachineExecutionProfile(1, 0D, 0D, 1, MachineUpgradePolicy.NONE),
                        new MachineSlotLayout()
                                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                                        64)
                                .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                                        64),
                        MachineIdentityPolicy.none(),
                        Collections.emptyList(),
                        null,
                        fuelwoodPlan));
    }

    /**
     * Builds the evaporation thermal plan from the shared evaporation contract with environment
     * values 0, 0 and 4.
     */
    static CloudworksThermalPlan evaporationThermalPlan() {
        return CloudworksThermalContracts.evaporation()
                .withEnvironment(0D, 0D, 4);
    }

    /**
     * Plain item machine: 50 energy per tick, the given tick count, and the basic one-in/one-out
     * item adapter on the given layout.
     */
    private static void register(ItemStack machine, Map recipes, int ticks, MachineSlotLayout layout) {
        CloudworksAPI.registerMachine(machine,
                new MachineExecutionProfile(1, 50D, ticks),
                layout,
                new CloudworksBasicItemRecipeAdapter(recipes),
                MachineIdentityPolicy.none());
    }

    /**
     * Gas-assisted item machine: same as register() but at 200 energy per tick, with the advanced
     * gas-item adapter.
     */
    private static void registerGas(ItemStack machine, Map recipes, int ticks, MachineSlotLayout layout) {
        CloudworksAPI.registerMachine(machine,
                new MachineExecutionProfile(1, 200D, ticks),
                layout,
                new CloudworksAdvancedGasItemRecipeAdapter(recipes),
                MachineIdentityPolicy.none());
    }

    /**
     * Two-input item machine: the layout is copied with an extra_item_input port after item_input,
     * for the double-item adapter.
     */
    private static void registerDouble(ItemStack machine, Map recipes, int ticks, MachineSlotLayout layout) {
        CloudworksAPI.registerMachine(machine,
                new MachineExecutionProfile(1, 50D, ticks),
                withExtraItemInput(layout),
                new CloudworksDoubleItemRecipeAdapter(recipes),
                MachineIdentityPolicy.none());
    }

    /**
     * Item-to-gas machine at 200 energy per tick, using the given layout unchanged.
     */
    private static void registerGasOutput(ItemStack machine, Map recipes, int ticks, MachineSlotLayout layout) {
        CloudworksAPI.registerMachine(machine,
                new MachineExecutionProfile(1, 200D, ticks),
                layout,
                new CloudworksItemGasOutputRecipeAdapter(recipes),
                MachineIdentityPolicy.none());
    }

    /**
     * Chance-output item machine at 50 energy per tick; the layout's item_output is doubled before
     * registration.
     */
    private static void registerChance(ItemStack machine, Map recipes, int ticks, MachineSlotLayout layout) {
        CloudworksAPI.registerMachine(machine,
                new MachineExecutionProfile(1, 50D, ticks),
                chanceItemLayout(layout),
                new CloudworksChanceItemRecipeAdapter(recipes),
                MachineIdentityPolicy.none());
    }

    // Copies the layout with a doubled item output, leaving room for the secondary chance output
    private static MachineSlotLayout chanceItemLayout(MachineSlotLayout layout) {
        MachineSlotLayout result = new MachineSlotLayout();
        for (MachineSlotLayout.Slot slot : layout.slots()) {
            // Only the port named item_output changes; a 64 output becomes 128. multiplyExact
            // throws ArithmeticException instead of wrapping if the doubled capacity exceeds int
            // range. The flags are copied from the source slot.
            result.add(slot.id(), slot.codecId(), slot.role(),
                    slot.id().equals("item_output") ? Math.multiplyExact(slot.capacity(), 2) : slot.capacity(),
                    slot.multipleConnections(), slot.recipeFilteredInput());
        }
        return result;
    }

    /**
     * Registers five item machines by MachineType. Only ALLOY is given extraInput, so it alone
     * gets the extra input port and the double-item adapter.
     */
    static void registerAdditionalItemMachines(MachineSlotLayout layout) {
        registerNativeItemMachine(BlockStateMachine.MachineType.STAMPING,
                RecipeHandler.Recipe.STAMPING.get(), layout, false);
        registerNativeItemMachine(BlockStateMachine.MachineType.ROLLING,
                RecipeHandler.Recipe.ROLLING.get(), layout, false);
        registerNativeItemMachine(BlockStateMachine.MachineType.BRUSHED,
                RecipeHandler.Recipe.BRUSHED.get(), layout, false);
        registerNativeItemMachine(BlockStateMachine.MachineType.TURNING,
                RecipeHandler.Recipe.TURNING.get(), layout, false);
        registerNativeItemMachine(BlockStateMachine.MachineType.ALLOY,
                RecipeHandler.Recipe.ALLOY.get(), layout, true);
    }

    /**
     * Energy usage and storage come from the MachineType itself, with a fixed 200-tick cycle. The
     * extraInput flag selects both the widened layout and the adapter, so the port set and the
     * adapter always stay matched.
     */
    private static void registerNativeItemMachine(BlockStateMachine.MachineType type,
                                                  Map recipes,
                                                  MachineSlotLayout layout,
                                                  boolean extraInput) {
        ItemStack machine = type.getStack();
        CloudworksAPI.registerMachine(machine,
                new MachineExecutionProfile(
                        1,
                        type.getUsage(),
                        type.getStorage(),
                        200),
                extraInput ? withExtraItemInput(layout) : layout,
                extraInput ? new CloudworksDoubleItemRecipeAdapter(recipes)
                        : new CloudworksBasicItemRecipeAdapter(recipes),
                MachineIdentityPolicy.none());
    }

    /**
     * Registers one factory family per recipe type, each with an adapter over that type's
     * single-machine recipe map. Most families reuse the passed item layout; gas, infuse, PRC and
     * nucleosynth families get layouts built here.
     */
    static void registerFactoryModes(MachineSlotLayout layout) {
        registerFactoryFamily(IFactory.RecipeType.SMELTING, layout,
                new CloudworksBasicItemRecipeAdapter(RecipeHandler.Recipe.ENERGIZED_SMELTER.get()));
        registerFactoryFamily(IFactory.RecipeType.ENRICHING, layout,
                new CloudworksBasicItemRecipeAdapter(RecipeHandler.Recipe.ENRICHMENT_CHAMBER.get()));
        registerFactoryFamily(IFactory.RecipeType.CRUSHING, layout,
                new CloudworksBasicItemRecipeAdapter(RecipeHandler.Recipe.CRUSHER.get()));

        // Shared by the purifying, injecting and compressing families; its gas input is 10,000,
        // unlike the 210 of the single-block gasLayout.
        MachineSlotLayout factoryGasLayout = new MachineSlotLayout()
                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        64)
                .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        10_000)
                .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                        64);
        // The infuse_item_input port here keeps 64 after tier scaling, while the other ports are
        // multiplied by the tier's process count.
        MachineSlotLayout factoryInfuseLayout = new MachineSlotLayout()
                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        64)
                .add("infuse_item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        64)
                .add("infuse_input", CloudworksInfuseResourceCodec.ID, MachineSlotLayout.PortRole.INPUT, 1_000)
                .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                        64);
        registerFactoryFamily(IFactory.RecipeType.INFUSING, factoryInfuseLayout,
                new CloudworksInfuserRecipeAdapter(RecipeHandler.Recipe.METALLURGIC_INFUSER.get()));
        registerFactoryFamily(IFactory.RecipeType.PURIFYING, factoryGasLayout,
                new CloudworksAdvancedGasItemRecipeAdapter(RecipeHandler.Recipe.PURIFICATION_CHAMBER.get()));
        registerFactoryFamily(IFactory.RecipeType.INJECTING, factoryGasLayout,
                new CloudworksAdvancedGasItemRecipeAdapter(RecipeHandler.Recipe.CHEMICAL_INJECTION_CHAMBER.get()));
        // Each withExtraItemInput call builds a new layout, so the combining and alloy families do
        // not share a layout instance.
        registerFactoryFamily(IFactory.RecipeType.COMBINING, withExtraItemInput(layout),
                new CloudworksDoubleItemRecipeAdapter(RecipeHandler.Recipe.COMBINER.get()));
        registerFactoryFamily(IFactory.RecipeType.AllOY, withExtraItemInput(layout),
                new CloudworksDoubleItemRecipeAdapter(RecipeHandler.Recipe.ALLOY.get()));
        registerFactoryFamily(IFactory.RecipeType.COMPRESSING, factoryGasLayout,
                new CloudworksAdvancedGasItemRecipeAdapter(RecipeHandler.Recipe.OSMIUM_COMPRESSOR.get()));
        // The plain layout is passed for sawing, extractor and separator; registerFactoryFamily
        // doubles their item_output itself.
        registerFactoryFamily(IFactory.RecipeType.SAWING, layout,
                new CloudworksChanceItemRecipeAdapter(RecipeHandler.Recipe.PRECISION_SAWMILL.get()));
        registerFactoryFamily(IFactory.RecipeType.EXTRACTOR, layout,
                new CloudworksChanceItemRecipeAdapter(RecipeHandler.Recipe.CELL_EXTRACTOR.get()));
        registerFactoryFamily(IFactory.RecipeType.SEPARATOR, layout,
                new CloudworksChanceItemRecipeAdapter(RecipeHandler.Recipe.CELL_SEPARATOR.get()));
        // Recycler factories get the plain layout with no doubling, matching the single recycler.
        registerFactoryFamily(IFactory.RecipeType.RECYCLER, layout,
                new CloudworksChance2ItemRecipeAdapter(RecipeHandler.Recipe.RECYCLER.get(), true));
        registerFactoryFamily(IFactory.RecipeType.STAMPING, layout,
                new CloudworksBasicItemRecipeAdapter(RecipeHandler.Recipe.STAMPING.get()));
        registerFactoryFamily(IFactory.RecipeType.ROLLING, layout,
                new CloudworksBasicItemRecipeAdapter(RecipeHandler.Recipe.ROLLING.get()));
        registerFactoryFamily(IFactory.RecipeType.BRUSHED, layout,
                new CloudworksBasicItemRecipeAdapter(RecipeHandler.Recipe.BRUSHED.get()));
        registerFactoryFamily(IFactory.RecipeType.TURNING, layout,
                new CloudworksBasicItemRecipeAdapter(RecipeHandler.Recipe.TURNING.get()));
        MachineSlotLayout prcLayout = new MachineSlotLayout()
                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        64)
                .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        10_000)
                .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        10_000)
                .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                        64)
                .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                        10_000);
        // The PRC and nucleosynth families get full energy storage and 100-tick cycles in
        // factoryProfile and factoryTicks.
        registerFactoryFamily(IFactory.RecipeType.PRC, prcLayout,
                new CloudworksPressurizedRecipeAdapter(RecipeHandler.Recipe.PRESSURIZED_REACTION_CHAMBER.get()));
        MachineSlotLayout nucleosynthLayout = new MachineSlotLayout()
                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        64)
                .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT,
                        10_000)
                .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                        64);
        registerFactoryFamily(IFactory.RecipeType.NUCLEOSYNTHESIZER, nucleosynthLayout,
                new CloudworksNucleosynthesizerRecipeAdapter(RecipeHandler.Recipe.ANTIPROTONIC_NUCLEOSYNTHESIZER.get()));
    }

    /**
     * Registers the given type for each FactoryTier, with one shared adapter instance across all
     * tiers. Chance types first get their output doubled, then scaleFactoryLayout multiplies by
     * the tier's processes. For example, a tier with 3 processes gives a sawing item_output of
     * 64×2×3 = 384.
     */
    private static void registerFactoryFamily(IFactory.RecipeType type,
                                              MachineSlotLayout layout,
                                              CloudworksMachineAdapter adapter) {
        // Only these three types get the doubled output; the recycler family does not.
        if (type == IFactory.RecipeType.SAWING || type == IFactory.RecipeType.EXTRACTOR
                || type == IFactory.RecipeType.SEPARATOR) {
            layout = chanceItemLayout(layout);
        }
        for (FactoryTier tier : FactoryTier.values()) {
            // The machine stack is looked up per tier and type, so each tier is a separate
            // registration key with FACTORY_IDENTITY.
            ItemStack machine = MekanismUtils.getFactory(tier, type);
            CloudworksAPI.registerMachine(machine,
                    factoryProfile(tier, type),
                    scaleFactoryLayout(layout, tier.processes),
                    adapter,
                    FACTORY_IDENTITY);
            // Of the gas families, only purifying and injecting factories are made to accept the
            // gas upgrade module.
            if (type == IFactory.RecipeType.PURIFYING || type == IFactory.RecipeType.INJECTING) {
                CloudworksAPI.acceptMachineUpgrade(machine,
                        CloudworksGasUpgrade.type(),
                        Upgrade.GAS.getMaxInstalled());
            }
        }
    }

    // Multiplies every slot by the tier's process count; the shared infuse item slot stays unscaled
    private static MachineSlotLayout scaleFactoryLayout(MachineSlotLayout layout, int processes) {
        MachineSlotLayout scaled = new MachineSlotLayout();
        for (MachineSlotLayout.Slot slot : layout.slots()) {
            // For example, with 3 processes item_input goes from 64 to 192 and infuse_input from
            // 1,000 to 3,000, while infuse_item_input stays 64. multiplyExact throws on int
            // overflow.
            scaled.add(slot.id(), slot.codecId(), slot.role(),
                    slot.id().equals("infuse_item_input")
                            ? slot.capacity()
                            : Math.multiplyExact(slot.capacity(), processes),
                    slot.multipleConnections(), slot.recipeFilteredInput());
        }
        return scaled;
    }

    /**
     * Copies every slot in order and places extra_item_input (64 items) directly after item_input.
     * The new port is added with the four-argument add, without the connection and filter flags
     * copied for other slots. A layout with no item_input gets no extra port.
     */
    private static MachineSlotLayout withExtraItemInput(MachineSlotLayout layout) {
        MachineSlotLayout result = new MachineSlotLayout();
        for (MachineSlotLayout.Slot slot : layout.slots()) {
            result.add(slot.id(), slot.codecId(), slot.role(), slot.capacity(),
                    slot.multipleConnections(), slot.recipeFilteredInput());
            if (slot.id().equals("item_input")) {
                result.add("extra_item_input", QIOResourceCodecs.ITEM_STACK_ID,
                        MachineSlotLayout.PortRole.INPUT, 64);
            }
        }
        return result;
    }

    /**
     * Pressurized machine at 200 energy per tick, using the given five-port layout unchanged.
     */
    private static void registerPressurized(ItemStack machine, Map recipes, int ticks, MachineSlotLayout layout) {
        CloudworksAPI.registerMachine(machine,
                new MachineExecutionProfile(1, 200D, ticks),
                layout,
                new CloudworksPressurizedRecipeAdapter(recipes),
                MachineIdentityPolicy.none());
    }

    /**
     * Infuser at 50 energy per tick with the infuser adapter over the given four-port layout.
     */
    private static void registerInfuser(ItemStack machine, Map recipes, int ticks, MachineSlotLayout layout) {
        CloudworksAPI.registerMachine(machine,
                new MachineExecutionProfile(1, 50D, ticks),
                layout,
                new CloudworksInfuserRecipeAdapter(recipes),
                MachineIdentityPolicy.none());
    }

    /**
     * The profile's storage is always ten times energyPerTick, with a one-tick cycle and the given
     * upgrade policy applied afterwards. For example, a usage of 0 yields 0 storage.
     */
    private static void registerAmbient(ItemStack machine,
                                        Map recipes,
                                        double energyPerTick,
                                        MachineSlotLayout layout,
                                        MachineUpgradePolicy policy) {
        CloudworksAPI.registerMachine(machine,
                new MachineExecutionProfile(1, energyPerTick, energyPerTick * 10D, 1)
                        .withUpgradePolicy(policy),
                layout,
                new CloudworksAmbientGasRecipeAdapter(recipes),
                MachineIdentityPolicy.none());
    }

    private static MachineExecutionProfile factoryProfile(FactoryTier tier, IFactory.RecipeType type) {
        // PRC and nucleosynth keep the full type storage; every other type keeps half.
        double storageFactor = type == IFactory.RecipeType.PRC
                || type == IFactory.RecipeType.NUCLEOSYNTHESIZER ? 1D : .5D;
        // Storage is processes × max(factor × typeStorage, usage), so each process holds at least
        // one tick's usage. For example, storage 20,000, usage 50 and 5 processes give 5 ×
        // max(10,000, 50) = 50,000.
        return new MachineExecutionProfile(
                tier.processes,
                type.getEnergyUsage(),
                tier.processes * Math.max(storageFactor * type.getEnergyStorage(), type.getEnergyUsage()),
                factoryTicks(type));
    }

    /**
     * 100 ticks for PRC and nucleosynth, 200 for every other factory type.
     */
    private static int factoryTicks(IFactory.RecipeType type) {
        return type == IFactory.RecipeType.PRC || type == IFactory.RecipeType.NUCLEOSYNTHESIZER ? 100 : 200;
    }
}
