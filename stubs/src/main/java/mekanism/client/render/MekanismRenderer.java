// Stand-in for Mekanism's mekanism.client.render.MekanismRenderer (outside code, served by no registry): only what the mod calls.
package mekanism.client.render;

import net.minecraft.util.ResourceLocation;

/** Rendering helpers; there is no GL here, so they only remember the last colour and texture asked for. */
public final class MekanismRenderer {

    private static int color = 0xFFFFFFFF;
    private static ResourceLocation boundTexture;

    private MekanismRenderer() {
    }

    public static void bindTexture(ResourceLocation texture) {
        boundTexture = texture;
    }

    public static ResourceLocation boundTexture() {
        return boundTexture;
    }

    public static void color(int argb) {
        color = argb;
    }

    public static int currentColor() {
        return color;
    }

    public static void resetColor() {
        color = 0xFFFFFFFF;
    }

    public static void resetGuiRenderState() {
        resetColor();
    }
}
