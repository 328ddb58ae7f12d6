// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.slot.gas.GasInventorySlot (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.slot.gas;

import mekanism.api.gas.GasStack;
import mekanism.api.gas.IGasHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.item.ItemStack;

public final class GasInventorySlot {
    private GasInventorySlot() {
    }

    /** Fills a gas-holding item with the gas; returns how much it took (or, not transferring, would take). */
    public static int insertGas(ItemStack stack, GasStack gas, boolean doTransfer) {
        if (stack.func_190926_b() || gas == null || gas.amount <= 0 || !stack.hasCapability(Capabilities.GAS_HANDLER_CAPABILITY, null)) {
            return 0;
        }
        IGasHandler handler = stack.getCapability(Capabilities.GAS_HANDLER_CAPABILITY, null);
        if (handler == null || !handler.canReceiveGas(null, gas.getGas())) {
            return 0;
        }
        return handler.receiveGas(null, gas, doTransfer);
    }
}
