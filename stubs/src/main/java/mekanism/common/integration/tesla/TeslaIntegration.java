// Stand-in for Mekanism 1.12.2's mekanism.common.integration.tesla.TeslaIntegration (outside code, served by no registry): only what the mod calls.
package mekanism.common.integration.tesla;

import mekanism.common.config.MekanismConfig;

public final class TeslaIntegration {
    private TeslaIntegration() {
    }

    /** Tesla power to Joules. */
    public static double fromTesla(long tesla) {
        return tesla * MekanismConfig.current().general.FROM_RF.val();
    }

    public static long toTesla(double joules) {
        return (long) (joules / MekanismConfig.current().general.FROM_RF.val());
    }
}
