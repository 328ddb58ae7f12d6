/*
 * Turns native farm recipes, keyed by their FarmInput, into Cloudworks recipe batches. Each batch
 * holds one item input, one gas or fluid secondary input scaled by a per-adapter usage factor, a
 * guaranteed output and any chance outputs. recipeTypes registers the same recipe map twice, as a
 * gas mode and a fluid mode. Each mode pairs its own slot layout with an adapter that admits only
 * rows of its secondary kind and uses a factor of 200. The public constructors build unfiltered
 * adapters.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.recipes.FarmChanceOutput;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.recipe.CloudworksRecipeMode;
import mekanism.common.recipe.inputs.FarmInput;
import mekanism.common.recipe.machines.FarmRecipe;
import mekanism.common.recipe.outputs.FarmOutput;

import net.minecraftforge.fluids.FluidStack;

public final class CloudworksFarmRecipeAdapter
      extends CloudworksNativeRecipeAdapter<FarmRecipe> {

    /**
     * Factor applied to each recipe's secondary gas or fluid amount; the constructor keeps it at
     * one or more.
     */
    private final int secondaryUsage;
    // null: admit every native row. Otherwise only rows whose secondary input kind
    // (gas or fluid) matches this mode are admitted.
    private final Boolean gasMode;

    /**
     * Unfiltered adapter whose secondary amounts are the native ones, unscaled.
     */
    public CloudworksFarmRecipeAdapter(Map<FarmInput, ? extends FarmRecipe> recipes) {
        this(recipes, 1);
    }

    public CloudworksFarmRecipeAdapter(Map<FarmInput, ? extends FarmRecipe> recipes,
          int secondaryUsage) {
        this(recipes, secondaryUsage, null);
    }

    private CloudworksFarmRecipeAdapter(Map<FarmInput, ? extends FarmRecipe> recipes,
          int secondaryUsage, Boolean gasMode) {
        super(recipes);
        // A zero or negative factor would describe zero or negative secondary amounts, so it is
        // refused here, before describe can ever use it.
        if (secondaryUsage <= 0) {
            throw new IllegalArgumentException("Invalid farm secondary usage");
        }
        this.secondaryUsage = secondaryUsage;
        this.gasMode = gasMode;
    }

    /**
     * For example, processes = 4 gives 256 item input, 4000 secondary input and the fixed 4096
     * item output; an overflowing product throws ArithmeticException instead of wrapping.
     */
    public static MachineSlotLayout layout(int processes, boolean gas) {
        // Input capacities scale with the number of processes; the output buffer is fixed.
        return new MachineSlotLayout()
              .add("item_input", QIOResourceCodecs.ITEM_STACK_ID,
                    MachineSlotLayout.PortRole.INPUT, Math.multiplyExact(64, processes))
              .add(gas ? "gas_input" : "fluid_input",
                    gas ? QIOResourceCodecs.GAS_STACK_ID : QIOResourceCodecs.FLUID_STACK_ID,
                    MachineSlotLayout.PortRole.INPUT, Math.multiplyExact(1_000, processes))
              .add("item_output", QIOResourceCodecs.ITEM_STACK_ID,
                    MachineSlotLayout.PortRole.OUTPUT, 64 * 64);
    }

    /**
     * Both modes share one recipe map and differ only in id, index, port kind and which secondary
     * kind their adapter admits.
     */
    public static List<CloudworksRecipeMode> recipeTypes(
          Map<FarmInput, ? extends FarmRecipe> recipes, int processes) {
        return Arrays.asList(
              new CloudworksRecipeMode("mekanism:farm_gas", 0, layout(processes, true),
                    new CloudworksFarmRecipeAdapter(recipes, 200, true)),
              new CloudworksRecipeMode("mekanism:farm_fluid", 1, layout(processes, false),
                    new CloudworksFarmRecipeAdapter(recipes, 200, false))
        );
    }

    @Override
    protected List<FarmRecipe> recipeVariants(FarmRecipe recipe) {
        // Short-circuiting matters here: gasMode is unboxed for the comparison only when it is
        // non-null.
        return gasMode == null || recipe.getInput().isGasInput() == gasMode
              ? Collections.singletonList(recipe)
              : Collections.emptyList();
    }

    @Override
    protected CloudworksRecipeBatch describe(FarmRecipe recipe) {
        CloudworksRecipeBatch batch = new CloudworksRecipeBatch()
              .item(recipe.getInput().itemStack);
        if (recipe.getInput().isGasInput()) {
            // The gas amount is multiplied in long arithmetic, for example 5 × 200 = 1000, and
            // multiplyExact still throws if even that overflows.
            batch.secondaryGasInputs().gas(recipe.getInput().gasInput,
                  Math.multiplyExact((long) recipe.getInput().gasInput.amount, (long) secondaryUsage));
        } else {
            // The native fluid stack is copied before its amount changes, so the recipe's own
            // stack stays untouched; the int product, for example 1000 × 200 = 200000, throws on
            // overflow.
            FluidStack fluid = recipe.getInput().fluidInput.copy();
            fluid.amount = Math.multiplyExact(fluid.amount, secondaryUsage);
            batch.secondaryFluidInputs().fluid(fluid);
        }
        batch.output(recipe.getOutput().getGuaranteedOutput());
        // Each chance output keeps its native probability and is not scaled by the usage factor.
        for (FarmChanceOutput chance : recipe.getOutput().getChanceOutputs()) {
            batch.chanceOutput(chance.getOutput(), chance.getChance());
        }
        return batch;
    }
}
