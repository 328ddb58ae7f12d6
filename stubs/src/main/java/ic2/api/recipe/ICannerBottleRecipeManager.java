// Stand-in for IndustrialCraft 2's ic2.api.recipe.ICannerBottleRecipeManager (outside code, served by no registry): only what the mod uses.
package ic2.api.recipe;

import net.minecraft.item.ItemStack;

/** Solid canner: a container plus a filling give one item. */
public interface ICannerBottleRecipeManager extends IMachineRecipeManager<ICannerBottleRecipeManager.Input, ItemStack, ICannerBottleRecipeManager.RawInput> {

    final class Input {

        public final IRecipeInput container;
        public final IRecipeInput fill;

        public Input(IRecipeInput container, IRecipeInput fill) {
            this.container = container;
            this.fill = fill;
        }
    }

    final class RawInput {

        public final ItemStack container;
        public final ItemStack fill;

        public RawInput(ItemStack container, ItemStack fill) {
            this.container = container;
            this.fill = fill;
        }
    }
}
