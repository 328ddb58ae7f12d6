// Stand-in for IndustrialCraft 2's ic2.api.recipe.ICannerEnrichRecipeManager (outside code, served by no registry): only what the mod uses.
package ic2.api.recipe;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/** Fluid/solid canner in enrich mode: a fluid plus an additive give another fluid. */
public interface ICannerEnrichRecipeManager extends IMachineRecipeManager<ICannerEnrichRecipeManager.Input, FluidStack, ICannerEnrichRecipeManager.RawInput> {

    final class Input {

        public final FluidStack fluid;
        public final IRecipeInput additive;

        public Input(FluidStack fluid, IRecipeInput additive) {
            this.fluid = fluid;
            this.additive = additive;
        }
    }

    final class RawInput {

        public final FluidStack fluid;
        public final ItemStack additive;

        public RawInput(FluidStack fluid, ItemStack additive) {
            this.fluid = fluid;
            this.additive = additive;
        }
    }
}
