// Stand-in for IndustrialCraft 2's ic2.api.recipe.MachineRecipe (outside code, served by no registry): only what the mod uses.
package ic2.api.recipe;

import net.minecraft.nbt.NBTTagCompound;

/** One machine recipe: input, output and optional metadata (e.g. "amount" of fluid). */
public class MachineRecipe<I, O> {

    private final I input;
    private final O output;
    private final NBTTagCompound meta;

    public MachineRecipe(I input, O output) {
        this(input, output, null);
    }

    public MachineRecipe(I input, O output, NBTTagCompound meta) {
        this.input = input;
        this.output = output;
        this.meta = meta;
    }

    public I getInput() {
        return input;
    }

    public O getOutput() {
        return output;
    }

    public NBTTagCompound getMetaData() {
        return meta;
    }
}
