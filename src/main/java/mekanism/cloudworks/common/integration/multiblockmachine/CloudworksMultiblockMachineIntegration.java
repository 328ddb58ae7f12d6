/*
 * Registers the large multiblock machines with Cloudworks, each with an execution profile, a slot
 * layout of gas and fluid ports, a recipe or generator adapter, and acceptance of the thread
 * module. Thread counts come from the multiblock config's per-machine process counts, and energy
 * capacity scales with them. Registration runs under the class lock and the registered flag, so
 * repeat calls return at once; the flag is set only after every step succeeds, so a missing config
 * throws and a later call runs everything again from the start. Generators are added only when the
 * caller reports them loaded.
 */
package mekanism.cloudworks.common.integration.multiblockmachine;

import java.util.Collections;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineDefinition;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;
import mekanism.cloudworks.common.recipe.CloudworksChemicalPairRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksGasFluidRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksGasGeneratorAdapter;
import mekanism.cloudworks.common.recipe.CloudworksSeparatorRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksSolarNeutronRecipeAdapter;
import mekanism.cloudworks.common.recipe.CloudworksWindGeneratorAdapter;
import mekanism.common.block.states.BlockStateMachine;
import mekanism.common.config.GeneratorsConfig;
import mekanism.common.config.MekanismConfig;
import mekanism.common.config.MultiblockMachineConfig;
import mekanism.common.recipe.RecipeHandler;
import mekanism.multiblockmachine.common.MultiblockMachineUpgrades;
import mekanism.multiblockmachine.common.registries.MultiblockMachineBlocks;

import net.minecraft.item.ItemStack;

public final class CloudworksMultiblockMachineIntegration {

    /**
     * Per-port capacity of every gas port here and also of the washer's fluid input; the
     * separator's fluid input uses the constant below, ten times larger.
     */
    private static final int GAS_CAPACITY = 8192000;
    private static final int SEPARATOR_FLUID_CAPACITY = 81920000;
    private static boolean registered;

    private CloudworksMultiblockMachineIntegration() {
    }

    public static synchronized void register(boolean generatorsLoaded) {
        if (registered) {
            return;
        }
        // The thread module type is registered before the config check, so it is in place even
        // when that check throws.
        CloudworksAPI.registerMachineModule(CloudworksThreadModule.type());
        MultiblockMachineConfig config = MekanismConfig.current().multiblock;
        if (config == null) {
            throw new IllegalStateException("MultiblockMachine configuration is not loaded");
        }

        // The infuser takes two gas inputs and one gas output, which the chemical pair adapter
        // matches against the infuser's recipe set.
        int infuserProcesses = config.LargeChemicalInfuserProcesses.val();
        register(
                new ItemStack(MultiblockMachineBlocks.LargeChemicalInfuser),
                processing(BlockStateMachine.MachineType.CHEMICAL_INFUSER, infuserProcesses),
                new MachineSlotLayout()
                        .add("gas_input_left", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, GAS_CAPACITY)
                        .add("gas_input_right", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, GAS_CAPACITY)
                        .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, GAS_CAPACITY),
                new CloudworksChemicalPairRecipeAdapter(RecipeHandler.Recipe.CHEMICAL_INFUSER.get())
        );

        register(
                new ItemStack(MultiblockMachineBlocks.LargeChemicalWasher),
                processing(BlockStateMachine.MachineType.CHEMICAL_WASHER, config.LargeChemicalWasherProcesses.val()),
                new MachineSlotLayout()
                        .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, GAS_CAPACITY)
                        .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, GAS_CAPACITY)
                        .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, GAS_CAPACITY),
                new CloudworksGasFluidRecipeAdapter(RecipeHandler.Recipe.CHEMICAL_WASHER.get())
        );

        int separatorProcesses = config.LargeElectrolyticSeparatorProcesses.val();
        // Unlike processing, the separator profile passes zero for energy per tick while still
        // scaling capacity by the process count, and its adapter gets an extra true flag.
        register(
                new ItemStack(MultiblockMachineBlocks.LargeElectrolyticSeparator),
                new MachineExecutionProfile(
                        separatorProcesses,
                        0,
                        BlockStateMachine.MachineType.ELECTROLYTIC_SEPARATOR.getStorage() * separatorProcesses,
                        1
                ),
                new MachineSlotLayout()
                        .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, SEPARATOR_FLUID_CAPACITY)
                        .add("gas_output_left", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, GAS_CAPACITY)
                        .add("gas_output_right", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, GAS_CAPACITY),
                new CloudworksSeparatorRecipeAdapter(RecipeHandler.Recipe.ELECTROLYTIC_SEPARATOR.get(), true)
        );

        // The solar neutron activator gets zero energy use and zero capacity, and is the one
        // machine here given the Mekanism speed upgrade policy explicitly.
        register(
                new ItemStack(MultiblockMachineBlocks.LargeSolarNeutronActivator),
                new MachineExecutionProfile(
                        config.LargeSolarNeutronProcesses.val(),
                        0,
                        0,
                        1,
                        MachineUpgradePolicy.MEKANISM_SPEED
                ),
                new MachineSlotLayout()
                        .add("gas_input", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.INPUT, GAS_CAPACITY)
                        .add("gas_output", QIOResourceCodecs.GAS_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, GAS_CAPACITY),
                new CloudworksSolarNeutronRecipeAdapter(RecipeHandler.Recipe.SOLAR_NEUTRON_ACTIVATOR.get())
        );

        if (generatorsLoaded) {
            registerGenerators(config);
        }
        registered = true;
    }

    /**
     * Threads equal the process count, the second argument is the machine type's usage, and
     * capacity is its storage times processes; e.g. 4 processes on a type with storage 20000 give
     * 80000.
     */
    private static MachineExecutionProfile processing(BlockStateMachine.MachineType type, int processes) {
        return new MachineExecutionProfile(processes, type.getUsage(), type.getStorage() * processes, 1);
    }

    /**
     * Every machine registered through this helper gets no identity policy and accepts the thread
     * module up to the thread upgrade's maximum installed count.
     */
    private static void register(
            ItemStack machine,
            MachineExecutionProfile profile,
            MachineSlotLayout layout,
            CloudworksMachineAdapter adapter
    ) {
        CloudworksAPI.registerMachine(machine, profile, layout, adapter, MachineIdentityPolicy.none());
        CloudworksAPI.acceptMachineUpgrade(machine, CloudworksThreadModule.type(), MultiblockMachineUpgrades.THREAD.getMaxInstalled());
    }

    /**
     * It neither checks nor sets the registered flag, so each call registers both generators
     * again, and it throws when the generators config is absent.
     */
    static void registerGenerators(MultiblockMachineConfig config) {
        GeneratorsConfig generators = MekanismConfig.current().generators;
        if (generators == null) {
            throw new IllegalStateException("Generators configuration is not loaded");
        }
        ItemStack wind = new ItemStack(MultiblockMachineBlocks.LargeWindGenerator);
        int windProcesses = config.LargeWindGeneratorProcesses.val();
        // The wind generator uses the full definition form, with an empty slot layout, an empty
        // list, an adapter given the configured generation range, its Y range and 46, and null as
        // the last argument.
        CloudworksAPI.registerMachine(new CloudworksMachineDefinition(
                wind,
                new MachineExecutionProfile(
                        windProcesses,
                        0,
                        generators.windGeneratorStorage.val() * windProcesses,
                        1,
                        MachineUpgradePolicy.NONE
                ),
                new MachineSlotLayout(),
                MachineIdentityPolicy.none(),
                Collections.emptyList(),
                new CloudworksWindGeneratorAdapter(
                        config.LargeWindGenerationMin.val(),
                        config.LargeWindGenerationMax.val(),
                        config.LargeWindGenerationMinY.val(),
                        config.LargeWindGenerationMaxY.val(),
                        46
                ),
                null
        ));
        // The height module is capped at the configured max Y minus 46, clamped to 0..256; e.g. a
        // max Y of 255 allows 209, while a max Y of 30 gives minus 16 and so 0.
        CloudworksAPI.acceptMachineUpgrade(
                wind,
                MachineModuleType.height(),
                (int) Math.max(0, Math.min(256, config.LargeWindGenerationMaxY.val() - 46))
        );
        CloudworksAPI.acceptMachineUpgrade(wind, CloudworksThreadModule.type(),
                MultiblockMachineUpgrades.THREAD.getMaxInstalled());

        ItemStack gas = new ItemStack(MultiblockMachineBlocks.LargeGasGenerator);
        int gasProcesses = config.LargeGasGeneratorProcesses.val();
        // Capacity is the config's FROM_H2 value times 1000 per process; e.g. a value of 200 with
        // 2 processes gives 400000, and the generator takes a single gas input port.
        CloudworksAPI.registerMachine(
                gas,
                new MachineExecutionProfile(
                        gasProcesses,
                        0,
                        MekanismConfig.current().general.FROM_H2.val() * 1000.0 * gasProcesses,
                        1,
                        MachineUpgradePolicy.NONE
                ),
                new MachineSlotLayout().add("gas_input", QIOResourceCodecs.GAS_STACK_ID,
                        MachineSlotLayout.PortRole.INPUT, GAS_CAPACITY),
                new CloudworksGasGeneratorAdapter(RecipeHandler.Recipe.GAS_FUEL_TO_ENERGY_RECIPE.get()),
                MachineIdentityPolicy.none()
        );
        CloudworksAPI.acceptMachineUpgrade(gas, CloudworksThreadModule.type(),
                MultiblockMachineUpgrades.THREAD.getMaxInstalled());
    }
}
