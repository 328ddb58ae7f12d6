// Stand-in for Mekanism 1.12.2's mekanism.common.integration.redstoneflux.RFIntegration (outside code, served by no registry): only what the mod calls.
package mekanism.common.integration.redstoneflux;

import mekanism.common.config.MekanismConfig;

public final class RFIntegration {
    private RFIntegration() {
    }

    /** Redstone Flux to Joules. */
    public static double fromRF(int rf) {
        return rf * MekanismConfig.current().general.FROM_RF.val();
    }

    public static int toRF(double joules) {
        return (int) Math.min(Integer.MAX_VALUE, joules / MekanismConfig.current().general.FROM_RF.val());
    }
}
