// Stand-in for Mekanism 1.12.2's mekanism.common.util.FluidContainerUtils (outside code, served by no registry): only what the mod calls.
package mekanism.common.util;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

public final class FluidContainerUtils {
    private FluidContainerUtils() {
    }

    /** The fluid handler of the stack itself, or null when it is no fluid container. */
    public static IFluidHandlerItem getFluidHandlerCapability(ItemStack stack) {
        if (stack == null || stack.func_190926_b() || !stack.hasCapability(CapabilityFluidHandler.FLUID_HANDLER_ITEM_CAPABILITY, null)) {
            return null;
        }
        return stack.getCapability(CapabilityFluidHandler.FLUID_HANDLER_ITEM_CAPABILITY, null);
    }

    /** The fluid handler of a one-item copy of the stack, so the original is never changed. */
    public static IFluidHandlerItem getUnstackedFluidHandlerCapability(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) {
            return null;
        }
        return getFluidHandlerCapability(StackUtils.size(stack, 1));
    }
}
