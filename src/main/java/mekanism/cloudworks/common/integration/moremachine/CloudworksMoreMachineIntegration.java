/*
 * Registers the tiered machines and generators of the MoreMachine add-on with the Cloudworks
 * machine API. Each machine gets an execution profile (parallel processes, energy use, energy
 * storage, ticks per operation, optional upgrade policy), a slot layout of named, typed ports, and
 * either one adapter or a list of recipe modes. The guarded register() entry point first walks
 * every MachineTier, builds each tier's item stack and scales port capacities and storage by that
 * tier's process count. It then registers the per-type crystallizer, oxidizer, liquifier,
 * dissolution and farm variants, and finally three single replicators. Generator registrations run
 * only when the generators mod is loaded, and some machines also get extra upgrade or module
 * acceptance.
 */
package mekanism.cloudworks.common.integration.moremachine;

import java.util.Collections;
import java.util.List;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.CloudworksEnergyGenerator;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineDefinition;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;
import mekanism.cloudworks.api.recipe.CloudworksRecipeMode;
import mekanism.cloudworks.common.integration.CloudworksGasUpgrade;
import mekanism.cloudworks.common.integration.CloudworksPumpIntegration;
import mekanism.cloudworks.common.integration.multiblockmachine.CloudworksThreadModule;
import mekanism.cloudworks.common.recipe.CloudworksAmbientGasRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksChemicalPairRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksDissolutionRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksFarmRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksGasFluidRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksGasGasRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksGasGeneratorAdapter;
import mekanism.cloudworks.common.recipe.CloudworksGasItemRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksItemGasOutputRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksNutritionalRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksReplicatorFluidRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksReplicatorGasRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksReplicatorItemRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksRotaryRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksSeparatorRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksSolarGeneratorAdapter;
import mekanism.cloudworks.common.recipe.CloudworksSolarNeutronRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksVoidMineralRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksWasteBarrelRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksWindGeneratorAdapter;
import mekanism.common.Upgrade;
import mekanism.common.base.ITierItem;
import mekanism.common.block.states.BlockStateMachine;
import mekanism.common.config.MekanismConfig;
import mekanism.common.lib.radiation.RadiationUtil;
import mekanism.common.recipe.RecipeHandler;
import mekanism.common.tier.GasTankTier;
import mekanism.multiblockmachine.common.MultiblockMachineUpgrades;

import mekceumoremachine.common.block.states.BlockStateTierChemicalCrystallizer;
import mekceumoremachine.common.block.states.BlockStateTierChemicalDissolutionChamber;
import mekceumoremachine.common.block.states.BlockStateTierChemicalOxidizer;
import mekceumoremachine.common.block.states.BlockStateTierNutritionalLiquifier;
import mekceumoremachine.common.block.states.BlockStateTierOrganicFarm;
import mekceumoremachine.common.config.MoreMachineConfig;
import mekceumoremachine.common.registries.MEKCeuMoreMachineBlocks;
import mekceumoremachine.common.tier.MachineTier;
import mekceumoremachine.common.util.VoidMineralGeneratorUitls;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.Loader;

public final class CloudworksMoreMachineIntegration {

    /**
     * Identity policy shared by every stack built through tierStack. The per-type variants and the
     * replicators use MachineIdentityPolicy.none() instead.
     */
    static final MachineIdentityPolicy TIER = MachineIdentityPolicy.tierItem();
    /**
     * These adapters are built once, at class initialization, from the recipe lists RecipeHandler
     * returns at that moment. The same instance is reused for every tier of its machine.
     */
    private static final CloudworksMachineAdapter CHEMICAL_INFUSER_ADAPTER = new CloudworksChemicalPairRecipeAdapter(RecipeHandler.Recipe.CHEMICAL_INFUSER.get());
    private static final CloudworksMachineAdapter CHEMICAL_WASHER_ADAPTER = new CloudworksGasFluidRecipeAdapter(RecipeHandler.Recipe.CHEMICAL_WASHER.get());
    private static final CloudworksMachineAdapter ELECTROLYTIC_SEPARATOR_ADAPTER = new CloudworksSeparatorRecipeAdapter(RecipeHandler.Recipe.ELECTROLYTIC_SEPARATOR.get(), true);
    private static final CloudworksMachineAdapter ISOTOPIC_CENTRIFUGE_ADAPTER = new CloudworksGasGasRecipeAdapter(RecipeHandler.Recipe.ISOTOPIC_CENTRIFUGE.get());
    private static final CloudworksMachineAdapter AMBIENT_ACCUMULATOR_ADAPTER = new CloudworksAmbientGasRecipeAdapter(RecipeHandler.Recipe.AMBIENT_ACCUMULATOR.get());
    private static final CloudworksMachineAdapter SOLAR_NEUTRON_ACTIVATOR_ADAPTER = new CloudworksSolarNeutronRecipeAdapter(RecipeHandler.Recipe.SOLAR_NEUTRON_ACTIVATOR.get());
    private static final CloudworksMachineAdapter CHEMICAL_CRYSTALLIZER_ADAPTER = new CloudworksGasItemRecipeAdapter(RecipeHandler.Recipe.CHEMICAL_CRYSTALLIZER.get());
    private static final CloudworksMachineAdapter CHEMICAL_OXIDIZER_ADAPTER = new CloudworksItemGasOutputRecipeAdapter(RecipeHandler.Recipe.CHEMICAL_OXIDIZER.get());
    private static final CloudworksMachineAdapter NUTRITIONAL_LIQUIFIER_ADAPTER = new CloudworksNutritionalRecipeAdapter(RecipeHandler.Recipe.NUTRITIONAL_LIQUIFIER.get());
    private static final CloudworksMachineAdapter CHEMICAL_DISSOLUTION_CHAMBER_ADAPTER = new CloudworksDissolutionRecipeAdapter(RecipeHandler.Recipe.CHEMICAL_DISSOLUTION_CHAMBER.get());
    /**
     * Farm adapter built with a fixed 200, which matches the 200 ticks the farm loop passes to
     * processing.
     */
    private static final CloudworksMachineAdapter ORGANIC_FARM_ADAPTER = new CloudworksFarmRecipeAdapter(RecipeHandler.Recipe.ORGANIC_FARM.get(), 200);
    /**
     * Guarded by the synchronized register() method. It is set only after the whole sequence
     * finishes, so a call that throws partway (for example from tierStack) leaves it false, and a
     * later call runs every registration again.
     */
    private static boolean registered;

    private CloudworksMoreMachineIntegration() {
    }

    /**
     * Synchronized together with the flag so that concurrent or repeated calls register each
     * machine once. Any later call returns immediately.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        // The generator adapters are built once, before the loop, and shared by all tiers. The
        // value is null when the generators mod is absent.
        TierGeneratorAdapters generators = tierGeneratorAdapters();
        for (MachineTier tier : MachineTier.values()) {
            // Every capacity and storage figure in this iteration scales linearly with the tier's
            // process count.
            int processes = tier.processes;
            CloudworksPumpIntegration.register(tierStack(MEKCeuMoreMachineBlocks.TierElectricPump, tier), processes, TIER);
            // Gas tank size per port. For example, a tier with 4 processes gets 40,000 on each gas
            // and fluid port below.
            int gas = 10_000 * processes;
            processing(tierStack(MEKCeuMoreMachineBlocks.TierChemicalInfuser, tier), BlockStateMachine.MachineType.CHEMICAL_INFUSER, processes, 1, gases(gas, true), CHEMICAL_INFUSER_ADAPTER, TIER);
            processing(tierStack(MEKCeuMoreMachineBlocks.TierChemicalWasher, tier), BlockStateMachine.MachineType.CHEMICAL_WASHER, processes, 1, new MachineSlotLayout()
                  .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, gas)
                  .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, gas)
                  .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, gas), CHEMICAL_WASHER_ADAPTER,
                  TIER);
            // Registered directly rather than through processing, so energy use per operation is 0
            // and only storage scales with processes. With 2 processes the fluid input holds
            // 48,000 and each gas output holds 4,800.
            register(tierStack(MEKCeuMoreMachineBlocks.TierElectrolyticSeparator, tier), new MachineExecutionProfile(processes, 0, BlockStateMachine.MachineType.ELECTROLYTIC_SEPARATOR.getStorage() * processes, 1), new MachineSlotLayout()
                  .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, 24_000 * processes)
                  .add("gas_output_left", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 2_400 * processes)
                  .add("gas_output_right", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 2_400 * processes), ELECTROLYTIC_SEPARATOR_ADAPTER, TIER);
            processing(tierStack(MEKCeuMoreMachineBlocks.TierIsotopicCentrifuge, tier), BlockStateMachine.MachineType.ISOTOPIC_CENTRIFUGE, processes, 1, gases(gas, false), ISOTOPIC_CENTRIFUGE_ADAPTER, TIER);
            processing(tierStack(MEKCeuMoreMachineBlocks.TierAmbientAccumulator, tier), BlockStateMachine.MachineType.AMBIENT_ACCUMULATOR_ENERGY, processes, 1, new MachineSlotLayout()
                  .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, GasTankTier.BASIC.getBaseStorage() * processes), AMBIENT_ACCUMULATOR_ADAPTER, TIER);
            ItemStack solar = tierStack(MEKCeuMoreMachineBlocks.TierSolarNeutronActivator, tier);
            // The profile has zero energy use, zero storage and 1 tick, but uses the
            // MEKANISM_SPEED upgrade policy. The layout is one gas input plus one gas output, each
            // sized 10,000 × processes.
            register(solar, new MachineExecutionProfile(processes, 0, 0, 1, MachineUpgradePolicy.MEKANISM_SPEED), gases(gas, false), SOLAR_NEUTRON_ACTIVATOR_ADAPTER, TIER);
            processing(tierStack(MEKCeuMoreMachineBlocks.TierRotaryCondensentrator, tier), BlockStateMachine.MachineType.ROTARY_CONDENSENTRATOR, processes, 1, CloudworksRotaryRecipeAdapter.fluidToGasLayout(gas), CloudworksRotaryRecipeAdapter.recipeTypes(RecipeHandler.Recipe.ROTARY_CONDENSENTRATOR.get(), gas),
                  TIER);
            ItemStack mineral = tierStack(MEKCeuMoreMachineBlocks.VoidMineralGenerator, tier);
            // The profile is fixed at 1 parallel process, with usage and ticks taken from config
            // and only storage scaled by processes. The tier's processes go to the adapter
            // instead, together with the ore list. The item output holds a flat 5,184 whatever the
            // tier.
            register(mineral, new MachineExecutionProfile(1, MoreMachineConfig.current().config.VoidMineralGeneratorEnergyUsage.val(), MoreMachineConfig.current().config.VoidMineralGeneratorEnergyStorge.val() * processes, MoreMachineConfig.current().config.VoidMineralGeneratorTick.val()), new MachineSlotLayout()
                  .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 5_184), new CloudworksVoidMineralRecipeAdapter(VoidMineralGeneratorUitls.getCanOre(), processes), TIER);
            // The thread module is accepted on top, up to the maximum THREAD installs defined by
            // the multiblock machine upgrades.
            CloudworksAPI.acceptMachineUpgrade(mineral, CloudworksThreadModule.type(), MultiblockMachineUpgrades.THREAD.getMaxInstalled());
            // A single process per tick cycle, with the cycle length taken from RadiationUtil and
            // no upgrades allowed. Throughput scales through the adapter argument instead. For 2
            // processes, the input tank holds 1,024,000 and the adapter receives 20.
            register(tierStack(MEKCeuMoreMachineBlocks.TierRadioactiveWasteBarrel, tier), new MachineExecutionProfile(1, 0, 0, RadiationUtil.getWasteBarrelProcessTicks(), MachineUpgradePolicy.NONE), new MachineSlotLayout()
                  .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 512_000 * processes), new CloudworksWasteBarrelRecipeAdapter(processes * 10), TIER);
            // Skipped entirely when tierGeneratorAdapters returned null, so no tiered generator is
            // registered without the generators mod.
            if (generators != null) {
                registerTierGenerators(tier, generators);
            }
        }
        // These variants come from each block-state enum's valid machine list, not from the
        // MachineTier loop. Each variant's own tier supplies the process count, and its stack
        // comes from type.getStack().
        for (BlockStateTierChemicalCrystallizer.MachineType type : BlockStateTierChemicalCrystallizer.MachineType.getValidMachines()) {
            processing(type.getStack(), BlockStateMachine.MachineType.CHEMICAL_CRYSTALLIZER, type.tier.processes, 200, new MachineSlotLayout()
                  .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 10_000 * type.tier.processes)
                  .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 64 * type.tier.processes), CHEMICAL_CRYSTALLIZER_ADAPTER, MachineIdentityPolicy.none());
        }
        // Oxidizer and liquifier use a 100-tick cycle and an item-to-gas layout without a gas
        // input port. The dissolution chamber below adds that port.
        for (BlockStateTierChemicalOxidizer.MachineType type : BlockStateTierChemicalOxidizer.MachineType.getValidMachines()) {
            processing(type.getStack(), BlockStateMachine.MachineType.CHEMICAL_OXIDIZER, type.tier.processes, 100, itemToGas(type.tier.processes, false), CHEMICAL_OXIDIZER_ADAPTER, MachineIdentityPolicy.none());
        }
        for (BlockStateTierNutritionalLiquifier.MachineType type : BlockStateTierNutritionalLiquifier.MachineType.getValidMachines()) {
            processing(type.getStack(), BlockStateMachine.MachineType.NUTRITIONAL_LIQUIFIER, type.tier.processes, 100, itemToGas(type.tier.processes, false), NUTRITIONAL_LIQUIFIER_ADAPTER, MachineIdentityPolicy.none());
        }
        for (BlockStateTierChemicalDissolutionChamber.MachineType type : BlockStateTierChemicalDissolutionChamber.MachineType.getValidMachines()) {
            processing(type.getStack(), BlockStateMachine.MachineType.CHEMICAL_DISSOLUTION_CHAMBER, type.tier.processes, 100, itemToGas(type.tier.processes, true), CHEMICAL_DISSOLUTION_CHAMBER_ADAPTER,
                  MachineIdentityPolicy.none());
        }
        // The farms also need the gas upgrade. Their recipe-mode registration path does not add
        // it, so registerOrganicFarms does so itself.
        registerOrganicFarms();
        // The three replicators are single machines with no tier. Each has 1 process,
        // config-driven usage and storage, and a 200-tick cycle. The template port uses the
        // CONFIGURATION role and passes false as an extra argument to add. The input and output
        // ports are fixed sizes.
        register(new ItemStack(MEKCeuMoreMachineBlocks.ReplicatorItemStack), new MachineExecutionProfile(1, MoreMachineConfig.current().config.ReplicatorItemStackEnergyUsage.val(), MoreMachineConfig.current().config.ReplicatorItemStackEnergyStorge.val(), 200), new MachineSlotLayout()
              .add("item_template", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.CONFIGURATION, 64, false)
              .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 10_000)
              .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 64), new CloudworksReplicatorItemRecipeAdapter(RecipeHandler.Recipe.REPLICATOR_ITEMSTACK_RECIPE.get()),
              MachineIdentityPolicy.none());
        register(new ItemStack(MEKCeuMoreMachineBlocks.ReplicatorGases), new MachineExecutionProfile(1, MoreMachineConfig.current().config.ReplicatorGasesEnergyUsage.val(), MoreMachineConfig.current().config.ReplicatorGasesEnergyStorge.val(), 200), new MachineSlotLayout()
              .add("gas_template", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.CONFIGURATION, 10_000, false)
              .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 10_000)
              .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 10_000), new CloudworksReplicatorGasRecipeAdapter(RecipeHandler.Recipe.REPLICATOR_GASES_RECIPE.get()),
              MachineIdentityPolicy.none());
        register(new ItemStack(MEKCeuMoreMachineBlocks.ReplicatorFluidStack), new MachineExecutionProfile(1, MoreMachineConfig.current().config.ReplicatorFluidStackEnergyUsage.val(), MoreMachineConfig.current().config.ReplicatorFluidStackEnergyStorge.val(), 200), new MachineSlotLayout()
              .add("fluid_template", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.CONFIGURATION, 10_000, false)
              .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 10_000)
              .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 10_000), new CloudworksReplicatorFluidRecipeAdapter(RecipeHandler.Recipe.REPLICATOR_FLUIDSTACK_RECIPE.get()),
              MachineIdentityPolicy.none());
        // Reached only if every registration above returned normally.
        registered = true;
    }

    /**
     * Returns null rather than an empty holder when the generators mod is not loaded. The caller
     * checks for null before using the result.
     */
    private static TierGeneratorAdapters tierGeneratorAdapters() {
        if (!Loader.isModLoaded("mekanismgenerators")) {
            return null;
        }
        // The wind adapter reads its generation range and Y range from the generators config when
        // this runs. The two solar adapters differ only by their boolean, and the true one is
        // stored as advancedSolar.
        return new TierGeneratorAdapters(new CloudworksGasGeneratorAdapter(RecipeHandler.Recipe.GAS_FUEL_TO_ENERGY_RECIPE.get()), new CloudworksWindGeneratorAdapter(
              MekanismConfig.current().generators.windGenerationMin.val(),
              MekanismConfig.current().generators.windGenerationMax.val(),
              MekanismConfig.current().generators.windGenerationMinY.val(),
              MekanismConfig.current().generators.windGenerationMaxY.val(),
              0
        ), new CloudworksSolarGeneratorAdapter(false), new CloudworksSolarGeneratorAdapter(true));
    }

    /**
     * Registers the four generator kinds for one tier. Every one of them uses the TIER identity
     * and has no upgrades allowed.
     */
    private static void registerTierGenerators(MachineTier tier, TierGeneratorAdapters adapters) {
        int processes = tier.processes;
        ItemStack gasGenerator = tierStack(MEKCeuMoreMachineBlocks.TierGasGenerator, tier);
        // Storage is the config's hydrogen energy value × 1000 × processes, and the gas input
        // holds 18,000 × processes. With 2 processes that is 36,000 of gas.
        CloudworksAPI.registerMachine(gasGenerator,
              new MachineExecutionProfile(processes, 0, MekanismConfig.current().general.FROM_H2.val() * 1000.0 * processes, 1, MachineUpgradePolicy.NONE),
              new MachineSlotLayout().add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 18_000 * processes),
              adapters.gasFuel, TIER);
        // The ambient generators scale their config storage by processes and have no ports, only
        // the shared generator adapter.
        ambientGenerator(tierStack(MEKCeuMoreMachineBlocks.TierWindGenerator, tier), processes,
              MekanismConfig.current().generators.windGeneratorStorage.val() * processes, adapters.wind);
        ambientGenerator(tierStack(MEKCeuMoreMachineBlocks.TierSolarGenerator, tier), processes,
              MekanismConfig.current().generators.solarGeneratorStorage.val() * processes, adapters.solar);
        ambientGenerator(tierStack(MEKCeuMoreMachineBlocks.TierAdvancedSolarGenerator, tier), processes,
              MekanismConfig.current().generators.advancedSolarGeneratorStorage.val() * processes, adapters.advancedSolar);
    }

    /**
     * Immutable holder, so the four generator adapters can be built once and passed to each tier's
     * registration.
     */
    private static final class TierGeneratorAdapters {

        private final CloudworksGasGeneratorAdapter gasFuel;
        private final CloudworksWindGeneratorAdapter wind;
        private final CloudworksSolarGeneratorAdapter solar;
        private final CloudworksSolarGeneratorAdapter advancedSolar;

        private TierGeneratorAdapters(CloudworksGasGeneratorAdapter gasFuel,
              CloudworksWindGeneratorAdapter wind,
              CloudworksSolarGeneratorAdapter solar,
              CloudworksSolarGeneratorAdapter advancedSolar) {
            this.gasFuel = gasFuel;
            this.wind = wind;
            this.solar = solar;
            this.advancedSolar = advancedSolar;
        }
    }

    /**
     * Registers each valid farm variant through the recipe-mode overload. That overload has no
     * upgrade handling, so the gas upgrade is accepted explicitly right after.
     */
    static void registerOrganicFarms() {
        for (BlockStateTierOrganicFarm.MachineType type : BlockStateTierOrganicFarm.MachineType.getValidMachines()) {
            processing(type.getStack(), BlockStateMachine.MachineType.ORGANIC_FARM, type.tier.processes, 200, CloudworksFarmRecipeAdapter.layout(type.tier.processes, true), CloudworksFarmRecipeAdapter
                  .recipeTypes(RecipeHandler.Recipe.ORGANIC_FARM.get(), type.tier.processes), MachineIdentityPolicy.none());
            // Repeated per variant, because acceptance is registered against each variant's own
            // stack.
            CloudworksAPI.acceptMachineUpgrade(type.getStack(), CloudworksGasUpgrade.type(), Upgrade.GAS.getMaxInstalled());
        }
    }

    /**
     * Builds a stack of the block's item and stamps the tier onto it. Callers must pass a block
     * whose item implements ITierItem, otherwise this throws IllegalStateException and aborts the
     * caller's registration loop.
     */
    static ItemStack tierStack(Block block, MachineTier tier) {
        ItemStack stack = new ItemStack(block);
        // The check comes before the cast so a wrong block fails with a message naming it, instead
        // of a ClassCastException.
        if (!(stack.func_77973_b() instanceof ITierItem)) {
            throw new IllegalStateException("MoreMachine tier block does not expose Mekanism's tier item API: " + block);
        }
        ((ITierItem) stack.func_77973_b()).setBaseTier(stack, tier.getBaseTier());
        return stack;
    }

    /**
     * Builds a gas-only layout in which every port has the same capacity. A pair input yields
     * gas_input_left and gas_input_right, otherwise there is a single gas_input. A gas_output is
     * always added last.
     */
    private static MachineSlotLayout gases(int capacity, boolean pairInput) {
        MachineSlotLayout layout = new MachineSlotLayout();
        layout.add(pairInput ? "gas_input_left" : "gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, capacity);
        if (pairInput) {
            layout.add("gas_input_right", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, capacity);
        }
        layout.add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, capacity);
        return layout;
    }

    /**
     * Item input is sized at 64 × processes, and the gas ports at 10,000 × processes each. For 3
     * processes that means 192 items and 30,000 gas.
     */
    private static MachineSlotLayout itemToGas(int processes, boolean fuelInput) {
        MachineSlotLayout layout = new MachineSlotLayout()
              .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT, 64 * processes);
        // Only the dissolution chamber passes true, which adds a gas input port between the item
        // input and the gas output.
        if (fuelInput) {
            layout.add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, 10_000 * processes);
        }
        return layout.add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 10_000 * processes);
    }

    /**
     * Adapter-based registration. Energy use per operation comes from the Mekanism machine type,
     * and storage is that type's base storage × processes. For example, a base storage of 20,000
     * with 4 processes gives 80,000.
     */
    private static void processing(ItemStack stack, BlockStateMachine.MachineType type, int processes, int ticks, MachineSlotLayout layout, CloudworksMachineAdapter adapter, MachineIdentityPolicy identity) {
        register(stack, new MachineExecutionProfile(processes, type.getUsage(), type.getStorage() * processes, ticks), layout, adapter, identity);
        // Gas-upgrade acceptance is tied to the machine type here. Farms go through the
        // recipe-mode overload, so in practice only dissolution chambers reach this branch with a
        // match.
        if (type == BlockStateMachine.MachineType.CHEMICAL_DISSOLUTION_CHAMBER || type == BlockStateMachine.MachineType.ORGANIC_FARM) {
            CloudworksAPI.acceptMachineUpgrade(stack, CloudworksGasUpgrade.type(), Upgrade.GAS.getMaxInstalled());
        }
    }

    /**
     * Recipe-mode registration builds the definition directly from a list of modes instead of one
     * adapter. The profile math matches the adapter overload, but no upgrade is added here.
     */
    private static void processing(ItemStack stack, BlockStateMachine.MachineType type, int processes, int ticks, MachineSlotLayout layout, List<CloudworksRecipeMode> recipes, MachineIdentityPolicy identity) {
        CloudworksAPI.registerMachine(new CloudworksMachineDefinition(stack, new MachineExecutionProfile(processes, type.getUsage(), type.getStorage() * processes, ticks), layout, identity, recipes));
    }

    /**
     * Single point through which every adapter-based registration in this class is forwarded to
     * CloudworksAPI.
     */
    static void register(ItemStack stack, MachineExecutionProfile profile, MachineSlotLayout layout, CloudworksMachineAdapter adapter, MachineIdentityPolicy identity) {
        CloudworksAPI.registerMachine(stack, profile, layout, adapter, identity);
    }

    /**
     * Generator-only registration with an empty layout, no recipe modes and no upgrades. The
     * generator is passed to the definition in place of recipes.
     */
    private static void ambientGenerator(ItemStack stack, int processes, double storage, CloudworksEnergyGenerator generator) {
        CloudworksAPI.registerMachine(new CloudworksMachineDefinition(stack, new MachineExecutionProfile(processes, 0, storage, 1, MachineUpgradePolicy.NONE), new MachineSlotLayout(), TIER,
              Collections.emptyList(), generator, null));
        // Only wind generators also accept the height module, capped at the adapter's own height
        // limit.
        if (generator instanceof CloudworksWindGeneratorAdapter) {
            CloudworksAPI.acceptMachineUpgrade(stack, MachineModuleType.height(), ((CloudworksWindGeneratorAdapter) generator).heightLimit());
        }
    }
}
