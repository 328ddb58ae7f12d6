// Stand-in for Mekanism 1.12.2's mekanism.common.content.boiler.SynchronizedBoilerData (outside code, served by no registry): only what the mod calls.
package mekanism.common.content.boiler;

import mekanism.common.config.MekanismConfig;

/** Thermoelectric boiler constants. */
public final class SynchronizedBoilerData {
    public static final double BASE_BOIL_TEMP = 373.15 - 300;

    private SynchronizedBoilerData() {
    }

    /** Energy needed to boil one mB of water. */
    public static double getHeatEnthalpy() {
        return MekanismConfig.current().general.maxEnergyPerSteam.val() / getSteamEnergyEfficiency();
    }

    public static double getSteamEnergyEfficiency() {
        return 0.2D;
    }

    public static double getSuperheatingTransfer() {
        return 16000000D;
    }
}
