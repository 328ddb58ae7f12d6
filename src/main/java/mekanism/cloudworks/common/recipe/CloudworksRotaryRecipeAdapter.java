/*
 * Adapts the native rotary recipe map into two recipe modes, fluid to gas and gas to fluid. Each
 * mode is backed by an adapter instance limited to one direction. recipeVariants splits each
 * native recipe into single-direction copies allowed by the flags. describe turns each copy into
 * an unscaled batch from whichever fluid or gas stacks it holds. The public constructor enables
 * both directions.
 */
package mekanism.cloudworks.common.recipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.recipe.CloudworksRecipeMode;
import mekanism.common.recipe.inputs.RotaryInput;
import mekanism.common.recipe.machines.RotaryRecipe;
import mekanism.common.recipe.outputs.RotaryOutput;

public final class CloudworksRotaryRecipeAdapter
        extends CloudworksNativeRecipeAdapter<RotaryRecipe> {

    public static final String FLUID_TO_GAS = "mekanism:fluid_to_gas";
    public static final String GAS_TO_FLUID = "mekanism:gas_to_fluid";
    /**
     * Direction gates read by recipeVariants; each mode built by recipeTypes sets exactly one of
     * them.
     */
    private final boolean fluidToGas;
    private final boolean gasToFluid;

    public CloudworksRotaryRecipeAdapter(Map<RotaryInput, ? extends RotaryRecipe> recipes) {
        this(recipes, true, true);
    }

    private CloudworksRotaryRecipeAdapter(Map<RotaryInput, ? extends RotaryRecipe> recipes,
            boolean fluidToGas, boolean gasToFluid) {
        super(recipes);
        this.fluidToGas = fluidToGas;
        this.gasToFluid = gasToFluid;
    }

    public static List<CloudworksRecipeMode> recipeTypes(
            Map<RotaryInput, ? extends RotaryRecipe> recipes) {
        // Gives every port a capacity of 10000.
        return recipeTypes(recipes, 10_000);
    }

    /**
     * Slot layout of the fluid-to-gas mode: a fluid input port and a gas output port.
     */
    public static MachineSlotLayout fluidToGasLayout(int capacity) {
        return new MachineSlotLayout()
                .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID,
                        MachineSlotLayout.PortRole.INPUT, capacity)
                .add("gas_output", QIOResourceCodecs.GAS_STACK_ID,
                        MachineSlotLayout.PortRole.OUTPUT, capacity);
    }

    public static List<CloudworksRecipeMode> recipeTypes(
            Map<RotaryInput, ? extends RotaryRecipe> recipes, int capacity) {
        // FLUID_TO_GAS gets index 0 with a fluid input and a gas output port. GAS_TO_FLUID gets
        // index 1 with the ports reversed. Both adapters share the same recipe map.
        return Arrays.asList(
                new CloudworksRecipeMode(FLUID_TO_GAS, 0, fluidToGasLayout(capacity),
                        new CloudworksRotaryRecipeAdapter(recipes, true, false)),
                new CloudworksRecipeMode(GAS_TO_FLUID, 1, new MachineSlotLayout()
                        .add("gas_input", QIOResourceCodecs.GAS_STACK_ID,
                                MachineSlotLayout.PortRole.INPUT, capacity)
                        .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID,
                                MachineSlotLayout.PortRole.OUTPUT, capacity),
                        new CloudworksRotaryRecipeAdapter(recipes, false, true)));
    }

    @Override
    protected List<RotaryRecipe> recipeVariants(RotaryRecipe recipe) {
        // A recipe supporting both directions yields one variant in each mode adapter. A recipe
        // whose only direction is disabled yields none.
        List<RotaryRecipe> directions = new ArrayList<>(2);
        if (fluidToGas && recipe.hasFluidToGas()) {
            // The unused side is left null, which describe relies on to add only the active input
            // and output.
            directions.add(new RotaryRecipe(recipe.getInput().fluidInput.copy(), null,
                    recipe.getOutput().gasOutput.copy(), null));
        }
        if (gasToFluid && recipe.hasGasToFluid()) {
            directions.add(new RotaryRecipe(null, recipe.getInput().gasInput.copy(), null,
                    recipe.getOutput().fluidOutput.copy()));
        }
        return directions;
    }

    @Override
    protected CloudworksRecipeBatch describe(RotaryRecipe recipe) {
        // Every rotary batch is marked unscaled before any stacks are added.
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch().unscaledOutputs();
        if (recipe.getInput().fluidInput != null) {
            batch.fluid(recipe.getInput().fluidInput);
        }
        if (recipe.getInput().gasInput != null) {
            // The gas input amount is taken from the stack itself.
            batch.gas(recipe.getInput().gasInput, recipe.getInput().gasInput.amount);
        }
        if (recipe.getOutput().fluidOutput != null) {
            batch.output(recipe.getOutput().fluidOutput);
        }
        if (recipe.getOutput().gasOutput != null) {
            batch.output(recipe.getOutput().gasOutput);
        }
        return batch;
    }
}
