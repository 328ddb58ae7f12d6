// Stand-in for Mekanism 1.12.2's mekanism.common.item.ItemEnergized (outside code, served by no registry): an item
// that stores energy, as Mekanism's energy tablet does.
package mekanism.common.item;

import java.util.function.DoubleSupplier;

import javax.annotation.Nullable;

import mekanism.api.Action;
import mekanism.api.energy.IStrictEnergyHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.NonNullList;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

/** Holds up to maxEnergy joules in the stack's tag ("energyStored"), offered through the strict energy capability. */
public class ItemEnergized extends ItemMekanism {

    public final double maxEnergy;

    public ItemEnergized(double maxEnergy) {
        this.maxEnergy = maxEnergy;
        func_77625_d(1);
    }

    /**
     * This stub offers only Mekanism's strict energy capability. Mekanism 1.12.2's energized items
     * also expose their charge as Forge Energy.
     */
    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable NBTTagCompound nbt) {
        return energy(stack, () -> maxEnergy);
    }

    /** getSubItems: an empty stack and one charged to its maximum. */
    @Override
    public void func_150895_a(CreativeTabs tab, NonNullList<ItemStack> items) {
        if (func_194125_a(tab)) {
            items.add(new ItemStack(this));
            items.add(charged(new ItemStack(this), maxEnergy));
        }
    }

    /** The stack holding the given energy. */
    static ItemStack charged(ItemStack stack, double energy) {
        NBTTagCompound tag = stack.func_77942_o() ? stack.func_77978_p() : new NBTTagCompound();
        tag.func_74780_a("energyStored", energy);
        stack.func_77982_d(tag);
        return stack;
    }

    /** The strict energy capability of a stack holding up to maxEnergy joules in its tag (Mekanism's energy items). */
    public static ICapabilityProvider energy(ItemStack stack, DoubleSupplier maxEnergy) {
        IStrictEnergyHandler handler = new IStrictEnergyHandler() {
            public int getEnergyContainerCount() {
                return 1;
            }

            public double getEnergy(int container) {
                // Here the charge sits in the stack's root tag. Mekanism 1.12.2 keeps energyStored
                // inside its own data compound through ItemDataUtils.
                return stack.func_77942_o() ? stack.func_77978_p().func_74769_h("energyStored") : 0;
            }

            // Stores the value as given, without clamping. Mekanism's ItemEnergized.setEnergy
            // clamps the amount between zero and the item's maximum.
            public void setEnergy(int container, double energy) {
                if (!stack.func_77942_o()) {
                    stack.func_77982_d(new NBTTagCompound());
                }
                stack.func_77978_p().func_74780_a("energyStored", energy);
            }

            public double getMaxEnergy(int container) {
                return maxEnergy.getAsDouble();
            }

            public double getNeededEnergy(int container) {
                return getMaxEnergy(container) - getEnergy(container);
            }

            public double insertEnergy(int container, double amount, Action action) {
                double taken = Math.min(amount, getNeededEnergy(container));
                if (action.execute()) {
                    setEnergy(container, getEnergy(container) + taken);
                }
                return amount - taken;
            }

            public double extractEnergy(int container, double amount, Action action) {
                double taken = Math.min(amount, getEnergy(container));
                if (action.execute()) {
                    setEnergy(container, getEnergy(container) - taken);
                }
                return taken;
            }
        };
        return new ICapabilityProvider() {
            public boolean hasCapability(Capability<?> capability, @Nullable EnumFacing facing) {
                return capability == Capabilities.STRICT_ENERGY_CAPABILITY;
            }

            @SuppressWarnings("unchecked")
            public <T> T getCapability(Capability<T> capability, @Nullable EnumFacing facing) {
                return capability == Capabilities.STRICT_ENERGY_CAPABILITY ? (T) handler : null;
            }
        };
    }
}
