/*
 * Converts a clip rectangle in GUI coordinates into framebuffer pixels and narrows it to any
 * scissor box already active. It then runs the draw with the scissor test enabled. Scissor state
 * is pushed before the draw and popped afterwards, so the outer clip comes back even if the draw
 * throws.
 */
package mekanism.cloudworks.client.gui.element;

import java.nio.IntBuffer;

import mekanism.client.gui.IGuiWrapper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Client scissor nesting shared by Cloudworks GUI elements. A nested clip is intersected with the active scissor box
 * so inner content cannot draw outside its enclosing clip.
 */
final class CloudworksGuiScissor {

    /**
     * One buffer per thread, reused on every call. It holds 16 ints, though the scissor box query
     * only fills the first four.
     */
    private static final ThreadLocal<IntBuffer> QUERY = ThreadLocal.withInitial(CloudworksGuiScissor::queryBuffer);

    private CloudworksGuiScissor() {
    }

    static IntBuffer queryBuffer() {
        return BufferUtils.createIntBuffer(16);
    }

    static void clipped(IGuiWrapper gui, float minX, float minY, float maxX, float maxY, Runnable draw) {
        Minecraft minecraft = Minecraft.func_71410_x();
        ScaledResolution resolution = new ScaledResolution(minecraft);
        // Framebuffer pixels per scaled GUI unit. For example, a 1920-wide window with a scaled
        // width of 640 gives 3.
        double scaleX = minecraft.field_71443_c / (double) resolution.func_78326_a();
        double scaleY = minecraft.field_71440_d / (double) resolution.func_78328_b();
        int left = (int) Math.floor((gui.getLeft() + minX) * scaleX);
        int right = (int) Math.ceil((gui.getLeft() + maxX) * scaleX);
        // GL scissor coordinates start at the bottom-left, so Y is flipped: maxY gives the bottom
        // and minY the top. floor and ceil round outward so that partly covered pixels stay inside
        // the clip.
        int bottom = (int) Math.floor(minecraft.field_71440_d - (gui.getTop() + maxY) * scaleY);
        int top = (int) Math.ceil(minecraft.field_71440_d - (gui.getTop() + minY) * scaleY);
        clipped(left, bottom, right - left, top - bottom, draw);
    }

    static void clipped(int x, int y, int width, int height, Runnable draw) {
        if (GL11.glIsEnabled(GL11.GL_SCISSOR_TEST)) {
            IntBuffer previous = QUERY.get();
            previous.clear();
            GL11.glGetInteger(GL11.GL_SCISSOR_BOX, previous);
            // Intersection example: a new box x=10 w=100 inside a previous box x=50 w=30 gives
            // right = min(110, 80) = 80 and x = 50, so width is 30. Boxes that do not overlap end
            // with width or height 0, and nothing is drawn.
            int right = Math.min(x + width, previous.get(0) + previous.get(2));
            int top = Math.min(y + height, previous.get(1) + previous.get(3));
            x = Math.max(x, previous.get(0));
            y = Math.max(y, previous.get(1));
            width = Math.max(0, right - x);
            height = Math.max(0, top - y);
        }
        // Saves the scissor enable flag and box so that `glPopAttrib` puts back the outer clip.
        GL11.glPushAttrib(GL11.GL_SCISSOR_BIT);
        try {
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glScissor(x, y, Math.max(0, width), Math.max(0, height));
            draw.run();
        } finally {
            GL11.glPopAttrib();
        }
    }
}
