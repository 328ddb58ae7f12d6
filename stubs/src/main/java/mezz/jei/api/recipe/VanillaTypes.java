// Stand-in for JEI's mezz.jei.api.recipe.VanillaTypes (outside code, served by no registry): the item and fluid
// ingredient types.
package mezz.jei.api.recipe;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public final class VanillaTypes {

    public static final IIngredientType<ItemStack> ITEM = () -> ItemStack.class;
    public static final IIngredientType<FluidStack> FLUID = () -> FluidStack.class;

    private VanillaTypes() {
    }
}
