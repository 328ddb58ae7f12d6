// Stand-in for IndustrialCraft 2's ic2.core.recipe.CannerEnrichRecipeManager (outside code, served by no registry): a plain recipe table.
package ic2.core.recipe;

import net.minecraftforge.fluids.FluidStack;

import ic2.api.recipe.ICannerEnrichRecipeManager;

public class CannerEnrichRecipeManager
      extends MachineRecipeManager<ICannerEnrichRecipeManager.Input, FluidStack, ICannerEnrichRecipeManager.RawInput>
      implements ICannerEnrichRecipeManager {
}
