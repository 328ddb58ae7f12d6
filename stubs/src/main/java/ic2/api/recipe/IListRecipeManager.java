// Stand-in for IndustrialCraft 2's ic2.api.recipe.IListRecipeManager (outside code, served by no registry): only what the mod uses.
package ic2.api.recipe;

import java.util.List;

import net.minecraft.item.ItemStack;

/** A list of recipe inputs (the recycler's black- and whitelist). */
public interface IListRecipeManager extends Iterable<IRecipeInput> {

    void add(IRecipeInput input);

    boolean contains(ItemStack stack);

    boolean isEmpty();

    List<IRecipeInput> getInputs();
}
