// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.MachineRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.MachineInput;
import mekanism.common.recipe.outputs.MachineOutput;

/** One recipe: an input and the output it gives. */
public abstract class MachineRecipe<INPUT extends MachineInput<INPUT>, OUTPUT extends MachineOutput<OUTPUT>, RECIPE extends MachineRecipe<INPUT, OUTPUT, RECIPE>> {
    public INPUT recipeInput;
    public OUTPUT recipeOutput;

    protected MachineRecipe(INPUT input, OUTPUT output) {
        this.recipeInput = input;
        this.recipeOutput = output;
    }

    public INPUT getInput() {
        return recipeInput;
    }

    public OUTPUT getOutput() {
        return recipeOutput;
    }

    /** Whether the stocked input holds enough for one run of this recipe. */
    public boolean inputMatches(INPUT available) {
        return available != null && available.contains(recipeInput);
    }

    public abstract RECIPE copy();
}
