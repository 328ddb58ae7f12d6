// Stand-in for Minecraft 1.12.2's net.minecraft.client.gui.Gui (outside code, served by no registry): only what the
// mod calls. Rectangle and texture drawing do nothing; string drawing goes through the FontRenderer (recorded).
package net.minecraft.client.gui;

import net.minecraft.util.ResourceLocation;

public class Gui {

    /** OPTIONS_BACKGROUND */
    public static final ResourceLocation field_110325_k = new ResourceLocation("textures/gui/options_background.png");
    /** STAT_ICONS */
    public static final ResourceLocation field_110323_l = new ResourceLocation("textures/gui/container/stats_icons.png");
    /** ICONS */
    public static final ResourceLocation field_110324_m = new ResourceLocation("textures/gui/icons.png");

    /** zLevel */
    protected float field_73735_i;

    /** drawHorizontalLine */
    protected void func_73730_a(int startX, int endX, int y, int color) {
    }

    /** drawVerticalLine */
    protected void func_73728_b(int x, int startY, int endY, int color) {
    }

    /** drawRect */
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {
    }

    /** drawGradientRect */
    protected void func_73733_a(int left, int top, int right, int bottom, int startColor, int endColor) {
    }

    /** drawCenteredString */
    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) {
        font.func_175063_a(text, x - font.func_78256_a(text) / 2F, y, color);
    }

    /** drawString */
    public void func_73731_b(FontRenderer font, String text, int x, int y, int color) {
        font.func_175063_a(text, x, y, color);
    }

    /** drawTexturedModalRect */
    public void func_73729_b(int x, int y, int textureX, int textureY, int width, int height) {
    }

    /** drawTexturedModalRect */
    public void func_175174_a(float x, float y, int minU, int minV, int maxU, int maxV) {
    }

    /** drawModalRectWithCustomSizedTexture */
    public static void func_146110_a(int x, int y, float u, float v, int width, int height, float textureWidth, float textureHeight) {
    }

    /** drawScaledCustomSizeModalRect */
    public static void func_152125_a(int x, int y, float u, float v, int uWidth, int vHeight, int width, int height, float tileWidth,
          float tileHeight) {
    }
}
