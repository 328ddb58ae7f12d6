// Stand-in for Mekanism's mekanism.client.gui.GuiUtils (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui;

import mekanism.api.gas.GasStack;
import mekanism.common.InfuseStorage;

import net.minecraftforge.fluids.FluidStack;

/** Drawing helpers. There is no GL here, so these paint nothing. */
public final class GuiUtils {

    private GuiUtils() {
    }

    public static void fill(int left, int top, int right, int bottom, int argb) {
    }

    public static void blit(int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    public static void drawFluidBarSprite(int x, int y, int width, int height, int spriteSize, FluidStack fluid, boolean tint) {
    }

    public static void drawGasBarSprite(int x, int y, int width, int height, int spriteSize, GasStack gas, boolean tint) {
    }

    public static void drawInfuseBarSprite(int x, int y, int width, int height, int spriteSize, InfuseStorage infuse, boolean tint) {
    }
}
