// Stand-in for Mekanism 1.12.2's mekanism.common.lib.radiation.RadiationUtil (outside code, served by no registry): only what the mod calls.
package mekanism.common.lib.radiation;

import mekanism.api.gas.GasStack;

/** Waste barrel decay: radioactive gases decay by a fixed amount every fixed number of ticks. */
public final class RadiationUtil {
    private static final int WASTE_BARREL_DECAY_AMOUNT = 1;
    private static final int WASTE_BARREL_PROCESS_TICKS = 20;

    private RadiationUtil() {
    }

    public static boolean canDecayInWasteBarrel(GasStack stack) {
        return stack != null && stack.getGas() != null && stack.getGas().isRadiation();
    }

    public static int getWasteBarrelDecayAmount() {
        return WASTE_BARREL_DECAY_AMOUNT;
    }

    public static int getWasteBarrelProcessTicks() {
        return WASTE_BARREL_PROCESS_TICKS;
    }
}
