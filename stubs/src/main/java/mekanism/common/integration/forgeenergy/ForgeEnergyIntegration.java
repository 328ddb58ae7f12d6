// Stand-in for Mekanism 1.12.2's mekanism.common.integration.forgeenergy.ForgeEnergyIntegration (outside code, served by no registry): only what the mod calls.
package mekanism.common.integration.forgeenergy;

import mekanism.common.config.MekanismConfig;

public final class ForgeEnergyIntegration {
    private ForgeEnergyIntegration() {
    }

    /** Forge Energy to Joules. */
    public static double fromForge(int forge) {
        return forge * MekanismConfig.current().general.FROM_RF.val();
    }

    public static int toForge(double joules) {
        return (int) Math.min(Integer.MAX_VALUE, joules / MekanismConfig.current().general.FROM_RF.val());
    }
}
