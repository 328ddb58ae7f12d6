// Stand-in for IndustrialCraft 2's ic2.core.recipe.CannerBottleRecipeManager (outside code, served by no registry): a plain recipe table.
package ic2.core.recipe;

import net.minecraft.item.ItemStack;

import ic2.api.recipe.ICannerBottleRecipeManager;

public class CannerBottleRecipeManager
      extends MachineRecipeManager<ICannerBottleRecipeManager.Input, ItemStack, ICannerBottleRecipeManager.RawInput>
      implements ICannerBottleRecipeManager {
}
