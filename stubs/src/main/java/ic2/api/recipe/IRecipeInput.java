// Stand-in for IndustrialCraft 2's ic2.api.recipe.IRecipeInput (outside code, served by no registry): only what the mod uses.
package ic2.api.recipe;

import java.util.List;

import net.minecraft.item.ItemStack;

/** A recipe input: the stacks it accepts and how many items it takes. */
public interface IRecipeInput {

    boolean matches(ItemStack subject);

    int getAmount();

    List<ItemStack> getInputs();
}
