// Stand-in for Minecraft 1.12.2's net.minecraft.client.renderer.RenderHelper (outside code, served by no registry):
// only what the mod calls. Lighting setup for drawing: nothing to do here.
package net.minecraft.client.renderer;

public final class RenderHelper {

    private RenderHelper() {
    }

    /** enableGUIStandardItemLighting */
    public static void func_74520_c() {
    }

    /** enableStandardItemLighting */
    public static void func_74519_b() {
    }

    /** disableStandardItemLighting */
    public static void func_74518_a() {
    }
}
