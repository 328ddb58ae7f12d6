// Stand-in for IndustrialCraft 2's ic2.api.recipe.IMachineRecipeManager (outside code, served by no registry): only what the mod uses.
package ic2.api.recipe;

import net.minecraft.nbt.NBTTagCompound;

/**
 * A machine's recipe table. RI is the recipe input, RO the recipe output, I what is put into the
 * machine.
 */
public interface IMachineRecipeManager<RI, RO, I> {

    /** Adds a recipe; with replace false, an input already present is refused. */
    boolean addRecipe(RI input, RO output, NBTTagCompound metadata, boolean replace);

    Iterable<MachineRecipe<RI, RO>> getRecipes();

    boolean isIterable();
}
