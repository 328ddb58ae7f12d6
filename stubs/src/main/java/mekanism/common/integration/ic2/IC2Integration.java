// Stand-in for Mekanism 1.12.2's mekanism.common.integration.ic2.IC2Integration (outside code, served by no registry): only what the mod calls.
package mekanism.common.integration.ic2;

import mekanism.common.config.MekanismConfig;

import net.minecraft.item.ItemStack;

public final class IC2Integration {
    /** Charges and discharges IC2 electric items; IC2 puts its own in when it is present. */
    public interface ElectricItemManager {
        double charge(ItemStack stack, double amount, boolean ignoreTransferLimit, boolean simulate);

        double discharge(ItemStack stack, double amount, boolean ignoreTransferLimit, boolean simulate);
    }

    /** Without IC2 no item holds EU, so nothing charges or discharges. */
    private static ElectricItemManager manager = new ElectricItemManager() {
        @Override
        public double charge(ItemStack stack, double amount, boolean ignoreTransferLimit, boolean simulate) {
            return 0;
        }

        @Override
        public double discharge(ItemStack stack, double amount, boolean ignoreTransferLimit, boolean simulate) {
            return 0;
        }
    };

    private IC2Integration() {
    }

    public static void setElectricItemManager(ElectricItemManager electricItemManager) {
        manager = electricItemManager;
    }

    /** EU to Joules. */
    public static double fromEU(double eu) {
        return eu * MekanismConfig.current().general.FROM_IC2.val();
    }

    public static double toEU(double joules) {
        return joules / MekanismConfig.current().general.FROM_IC2.val();
    }

    /** Charges an IC2 electric item; returns the EU it took (or would take). */
    public static double chargeItem(ItemStack stack, double euAmount, boolean ignoreTransferLimit, boolean simulate) {
        return manager.charge(stack, euAmount, ignoreTransferLimit, simulate);
    }

    /** Discharges an IC2 electric item; returns the EU it gave (or would give). */
    public static double dischargeItemToMekanism(ItemStack stack, double euAmount, boolean ignoreTransferLimit, boolean simulate) {
        return manager.discharge(stack, euAmount, ignoreTransferLimit, simulate);
    }
}
