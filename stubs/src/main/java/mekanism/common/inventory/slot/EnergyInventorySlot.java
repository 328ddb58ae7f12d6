// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.slot.EnergyInventorySlot (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.slot;

import mekanism.common.capabilities.Capabilities;

import net.minecraft.item.ItemStack;
import net.minecraftforge.energy.CapabilityEnergy;

public final class EnergyInventorySlot {
    private EnergyInventorySlot() {
    }

    /** True for items that hold energy (Mekanism's strict energy or Forge energy). */
    public static boolean isEnergyContainerItem(ItemStack stack) {
        return !stack.func_190926_b() && (stack.hasCapability(Capabilities.STRICT_ENERGY_CAPABILITY, null)
              || stack.hasCapability(CapabilityEnergy.ENERGY, null));
    }
}
