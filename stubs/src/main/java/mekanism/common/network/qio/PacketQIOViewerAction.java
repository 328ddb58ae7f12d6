// Stand-in for Mekanism 1.12.2's mekanism.common.network.qio.PacketQIOViewerAction (outside code, served by no registry): only what the mod calls.
package mekanism.common.network.qio;

import mekanism.api.gas.GasStack;
import mekanism.common.capabilities.Capabilities;
import mekanism.common.content.qio.QIOResourceEntry;
import mekanism.common.content.qio.QIOResourceKind;
import mekanism.common.util.FluidContainerUtils;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

/** Rules for taking a QIO resource onto the held stack. */
public final class PacketQIOViewerAction {
    private PacketQIOViewerAction() {
    }

    /** An item can go onto the held stack when it is the same item and the stack has room. */
    public static boolean canTakeIntoHeldStack(QIOResourceEntry resource, ItemStack held) {
        if (resource == null || resource.getKind() != QIOResourceKind.ITEM) {
            return false;
        }
        ItemStack item = resource.getItem();
        return held.func_190926_b() || ItemStack.func_179545_c(held, item) && ItemStack.func_77970_a(held, item) && held.func_190916_E() < held.func_77976_d();
    }

    /** A fluid can go into the held stack when it is a fluid container that accepts some of it. */
    public static boolean canTakeFluidIntoHeldStack(QIOResourceEntry resource, ItemStack held) {
        if (resource == null || resource.getKind() != QIOResourceKind.FLUID || held.func_190926_b()) {
            return false;
        }
        FluidStack fluid = resource.getFluid();
        IFluidHandlerItem handler = FluidContainerUtils.getUnstackedFluidHandlerCapability(held);
        if (fluid == null || handler == null) {
            return false;
        }
        FluidStack offer = fluid.copy();
        offer.amount = Integer.MAX_VALUE;
        return handler.fill(offer, false) > 0;
    }

    /** A gas can go into the held stack when it holds gas and accepts that one. */
    public static boolean canTakeGasIntoHeldStack(QIOResourceEntry resource, ItemStack held) {
        if (resource == null || resource.getKind() != QIOResourceKind.GAS || held.func_190926_b()) {
            return false;
        }
        GasStack gas = resource.getGas();
        return gas != null && held.hasCapability(Capabilities.GAS_HANDLER_CAPABILITY, null)
              && held.getCapability(Capabilities.GAS_HANDLER_CAPABILITY, null).canReceiveGas(null, gas.getGas());
    }
}
