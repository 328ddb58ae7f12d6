/*
 * Draws overlays on an 18-pixel slot: a white tint for hover, a dark tint for disabled, and a
 * rainbow border that cycles over time for selected. All quads go into one untextured, unlit,
 * depth-off, alpha-blended batch. The GL texture, lighting, depth and blend flags and the four
 * blend factors are captured first and restored afterwards, even if drawing throws.
 */
package mekanism.cloudworks.client.gui.element;

import java.awt.Color;

import mekanism.client.gui.element.GuiElement;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

final class CloudworksSlotRenderer {

    private static final int SLOT_SIZE = 18;
    /**
     * The border hues move one full turn around the perimeter every 2.4 seconds.
     */
    private static final long CYCLE_MILLIS = 2400L;
    /**
     * Alpha byte of every border pixel, out of 255.
     */
    private static final int BORDER_ALPHA = 220;
    /**
     * ARGB color, with alpha byte 0xcc over a dark grey.
     */
    private static final int DISABLED_COLOR = 0xcc333333;

    private CloudworksSlotRenderer() {
    }

    static void draw(int x, int y, boolean selected, boolean enabled, boolean hovered) {
        // A plain slot (enabled, not hovered, not selected) returns before any GL state is
        // touched.
        if (!selected && enabled && !hovered) {
            return;
        }
        RenderState previous = RenderState.capture();
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179090_x();
            GlStateManager.func_179140_f();
            GlStateManager.func_179097_i();
            GlStateManager.func_179147_l();
            // RGB blends by source alpha. The alpha factors ONE/ZERO write the source alpha
            // unchanged.
            GlStateManager.func_179120_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
            Tessellator tessellator = Tessellator.func_178181_a();
            BufferBuilder buffer = tessellator.func_178180_c();
            // A single batch for all quads. Its vertex format must hold position and color,
            // matching what `quad` emits for each vertex.
            buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            if (hovered) {
                // Tints only the 16 by 16 inside of the slot, leaving its one-pixel edge. Later
                // quads draw over earlier ones, so the disabled tint lies over the hover tint.
                quad(buffer, x + 1, y + 1, 16, 16, 0x80ffffff);
            }
            if (!enabled) {
                quad(buffer, x + 1, y + 1, 16, 16, DISABLED_COLOR);
            }
            if (selected) {
                drawSelectionFrame(buffer, x, y);
            }
            tessellator.func_78381_a();
        } finally {
            GlStateManager.func_179121_F();
            // Restored after the matrix pop, in `finally`, so a failed draw still leaves the GL
            // flags as they were.
            previous.restore();
        }
    }

    private static void drawSelectionFrame(BufferBuilder buffer, int x, int y) {
        // The perimeter of an 18 by 18 square in one-pixel steps: 36 + 32 = 68, which is 4 edges
        // of 17 pixels each.
        int pixels = 2 * SLOT_SIZE + 2 * (SLOT_SIZE - 2);
        // Progress through the cycle, from 0 up to but not including 1. For example, 3600 ms gives
        // 1200 / 2400 = 0.5.
        float phase = Math.floorMod(GuiElement.getMillis(), CYCLE_MILLIS) / (float) CYCLE_MILLIS;
        for (int index = 0; index < pixels; index++) {
            float hue = index / (float) pixels + phase;
            // Wraps the hue back into [0, 1). For example, index 34 at phase 0.5 gives 0.5 + 0.5 =
            // 1.0, which becomes 0.0.
            hue -= (float) Math.floor(hue);
            int color = (BORDER_ALPHA << 24) | (Color.HSBtoRGB(hue, 0.95F, 1.0F) & 0x00ffffff);
            // Each edge takes 17 consecutive indices, going clockwise from the top-left corner:
            // top edge rightward, right edge downward, bottom edge leftward, left edge upward.
            int edge = index / (SLOT_SIZE - 1);
            // Trace: index 20 gives edge 1 and offset 3, so pixel (17, 3). Index 67 gives edge 3
            // and offset 16, so pixel (0, 1). The edge is never above 3, because 67 / 17 = 3.
            int offset = index % (SLOT_SIZE - 1);
            int pixelX = edge == 0 ? offset : edge == 1 ? SLOT_SIZE - 1 : edge == 2 ? SLOT_SIZE - 1 - offset : 0;
            int pixelY = edge == 0 ? 0 : edge == 1 ? offset : edge == 2 ? SLOT_SIZE - 1 : SLOT_SIZE - 1 - offset;
            quad(buffer, x + pixelX, y + pixelY, 1, 1, color);
        }
    }

    /**
     * Splits ARGB into its parts. `>>>` keeps an alpha of 0x80 or more from going negative. The
     * vertices run from the bottom-left through the bottom-right and top-right to the top-left, in
     * GUI coordinates where y grows downward.
     */
    private static void quad(BufferBuilder buffer, int x, int y, int width, int height, int color) {
        int red = (color >> 16) & 0xff;
        int green = (color >> 8) & 0xff;
        int blue = color & 0xff;
        int alpha = color >>> 24;
        buffer.func_181662_b(x, y + height, 0).func_181669_b(red, green, blue, alpha).func_181675_d();
        buffer.func_181662_b(x + width, y + height, 0).func_181669_b(red, green, blue, alpha).func_181675_d();
        buffer.func_181662_b(x + width, y, 0).func_181669_b(red, green, blue, alpha).func_181675_d();
        buffer.func_181662_b(x, y, 0).func_181669_b(red, green, blue, alpha).func_181675_d();
    }

    /**
     * Snapshot of the four GL flags and the separate RGB/alpha blend factors, read straight from
     * GL at capture time.
     */
    private static final class RenderState {

        private final boolean texture;
        private final boolean lighting;
        private final boolean depth;
        private final boolean blend;
        private final int blendSourceRgb;
        private final int blendDestinationRgb;
        private final int blendSourceAlpha;
        private final int blendDestinationAlpha;

        private RenderState(boolean texture, boolean lighting, boolean depth, boolean blend, int blendSourceRgb,
                            int blendDestinationRgb, int blendSourceAlpha, int blendDestinationAlpha) {
            this.texture = texture;
            this.lighting = lighting;
            this.depth = depth;
            this.blend = blend;
            this.blendSourceRgb = blendSourceRgb;
            this.blendDestinationRgb = blendDestinationRgb;
            this.blendSourceAlpha = blendSourceAlpha;
            this.blendDestinationAlpha = blendDestinationAlpha;
        }

        private static RenderState capture() {
            return new RenderState(GL11.glIsEnabled(GL11.GL_TEXTURE_2D), GL11.glIsEnabled(GL11.GL_LIGHTING),
                  GL11.glIsEnabled(GL11.GL_DEPTH_TEST), GL11.glIsEnabled(GL11.GL_BLEND),
                  GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                  GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA));
        }

        private void restore() {
            // Blend factors are put back first, then each flag, through GlStateManager calls that
            // enable or disable as captured.
            GlStateManager.func_179120_a(blendSourceRgb, blendDestinationRgb, blendSourceAlpha, blendDestinationAlpha);
            setTexture(texture);
            setLighting(lighting);
            setDepth(depth);
            setBlend(blend);
        }

        private static void setTexture(boolean enabled) {
            if (enabled) {
                GlStateManager.func_179098_w();
            } else {
                GlStateManager.func_179090_x();
            }
        }

        private static void setLighting(boolean enabled) {
            if (enabled) {
                GlStateManager.func_179145_e();
            } else {
                GlStateManager.func_179140_f();
            }
        }

        private static void setDepth(boolean enabled) {
            if (enabled) {
                GlStateManager.func_179126_j();
            } else {
                GlStateManager.func_179097_i();
            }
        }

        private static void setBlend(boolean enabled) {
            if (enabled) {
                GlStateManager.func_179147_l();
            } else {
                GlStateManager.func_179084_k();
            }
        }
    }
}
