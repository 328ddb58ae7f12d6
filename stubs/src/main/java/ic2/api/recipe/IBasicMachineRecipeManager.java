// Stand-in for IndustrialCraft 2's ic2.api.recipe.IBasicMachineRecipeManager (outside code, served by no registry): only what the mod uses.
package ic2.api.recipe;

import java.util.Collection;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** An item-in, items-out machine (macerator, compressor, ...). */
public interface IBasicMachineRecipeManager extends IMachineRecipeManager<IRecipeInput, Collection<ItemStack>, ItemStack> {

    boolean addRecipe(IRecipeInput input, NBTTagCompound metadata, boolean replace, ItemStack... outputs);
}
