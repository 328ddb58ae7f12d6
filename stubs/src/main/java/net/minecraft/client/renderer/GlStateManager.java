// Stand-in for Minecraft 1.12.2's net.minecraft.client.renderer.GlStateManager (outside code, served by no registry):
// only what the mod calls. Rendering state only: every call forwards to the stand-in GL11, which draws nothing.
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * Forwards every call straight to GL11 or GL14, with no cached state, unlike Minecraft's
 * GlStateManager, which tracks state such as blending, depth and the bound texture, and skips GL
 * calls that would change nothing. The two enums only carry GL blend factor values for the
 * enum-taking blend calls.
 */
public final class GlStateManager {

    private GlStateManager() {
    }

    public enum SourceFactor {
        CONSTANT_ALPHA(0x8003),
        CONSTANT_COLOR(0x8001),
        DST_ALPHA(GL11.GL_DST_ALPHA),
        DST_COLOR(GL11.GL_DST_COLOR),
        ONE(GL11.GL_ONE),
        ONE_MINUS_CONSTANT_ALPHA(0x8004),
        ONE_MINUS_CONSTANT_COLOR(0x8002),
        ONE_MINUS_DST_ALPHA(GL11.GL_ONE_MINUS_DST_ALPHA),
        ONE_MINUS_DST_COLOR(GL11.GL_ONE_MINUS_DST_COLOR),
        ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA),
        ONE_MINUS_SRC_COLOR(GL11.GL_ONE_MINUS_SRC_COLOR),
        SRC_ALPHA(GL11.GL_SRC_ALPHA),
        SRC_ALPHA_SATURATE(0x308),
        SRC_COLOR(GL11.GL_SRC_COLOR),
        ZERO(GL11.GL_ZERO);

        public final int field_187395_p;

        SourceFactor(int factor) {
            this.field_187395_p = factor;
        }
    }

    public enum DestFactor {
        CONSTANT_ALPHA(0x8003),
        CONSTANT_COLOR(0x8001),
        DST_ALPHA(GL11.GL_DST_ALPHA),
        DST_COLOR(GL11.GL_DST_COLOR),
        ONE(GL11.GL_ONE),
        ONE_MINUS_CONSTANT_ALPHA(0x8004),
        ONE_MINUS_CONSTANT_COLOR(0x8002),
        ONE_MINUS_DST_ALPHA(GL11.GL_ONE_MINUS_DST_ALPHA),
        ONE_MINUS_DST_COLOR(GL11.GL_ONE_MINUS_DST_COLOR),
        ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA),
        ONE_MINUS_SRC_COLOR(GL11.GL_ONE_MINUS_SRC_COLOR),
        SRC_ALPHA(GL11.GL_SRC_ALPHA),
        SRC_COLOR(GL11.GL_SRC_COLOR),
        ZERO(GL11.GL_ZERO);

        public final int field_187345_o;

        DestFactor(int factor) {
            this.field_187345_o = factor;
        }
    }

    /** pushMatrix */
    public static void func_179094_E() {
        GL11.glPushMatrix();
    }

    /** popMatrix */
    public static void func_179121_F() {
        GL11.glPopMatrix();
    }

    /** translate */
    public static void func_179109_b(float x, float y, float z) {
        GL11.glTranslatef(x, y, z);
    }

    /** translate */
    public static void func_179137_b(double x, double y, double z) {
        GL11.glTranslated(x, y, z);
    }

    /** scale */
    public static void func_179152_a(float x, float y, float z) {
        GL11.glScalef(x, y, z);
    }

    /** scale */
    public static void func_179139_a(double x, double y, double z) {
        GL11.glScaled(x, y, z);
    }

    /** rotate */
    public static void func_179114_b(float angle, float x, float y, float z) {
        GL11.glRotatef(angle, x, y, z);
    }

    /** disableDepth */
    public static void func_179097_i() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    /** enableDepth */
    public static void func_179126_j() {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    /** depthMask */
    public static void func_179132_a(boolean flag) {
        GL11.glDepthMask(flag);
    }

    /** depthFunc */
    public static void func_179143_c(int func) {
        GL11.glDepthFunc(func);
    }

    /** disableTexture2D */
    public static void func_179090_x() {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
    }

    /** enableTexture2D */
    public static void func_179098_w() {
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    /** disableLighting */
    public static void func_179140_f() {
        GL11.glDisable(GL11.GL_LIGHTING);
    }

    /** enableLighting */
    public static void func_179145_e() {
        GL11.glEnable(GL11.GL_LIGHTING);
    }

    /** enableBlend */
    public static void func_179147_l() {
        GL11.glEnable(GL11.GL_BLEND);
    }

    /** disableBlend */
    public static void func_179084_k() {
        GL11.glDisable(GL11.GL_BLEND);
    }

    /** blendFunc */
    public static void func_179112_b(int src, int dst) {
        GL11.glBlendFunc(src, dst);
    }

    /** blendFunc */
    public static void func_187401_a(SourceFactor src, DestFactor dst) {
        GL11.glBlendFunc(src.field_187395_p, dst.field_187345_o);
    }

    /** tryBlendFuncSeparate */
    public static void func_179120_a(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        // Always calls GL14 directly, unlike Minecraft, which routes this through OpenGlHelper and
        // falls back when separate blend functions are not supported.
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    /** tryBlendFuncSeparate */
    public static void func_187428_a(SourceFactor srcRgb, DestFactor dstRgb, SourceFactor srcAlpha, DestFactor dstAlpha) {
        GL14.glBlendFuncSeparate(srcRgb.field_187395_p, dstRgb.field_187345_o, srcAlpha.field_187395_p, dstAlpha.field_187345_o);
    }

    /** enableAlpha */
    public static void func_179141_d() {
        GL11.glEnable(GL11.GL_ALPHA_TEST);
    }

    /** disableAlpha */
    public static void func_179118_c() {
        GL11.glDisable(GL11.GL_ALPHA_TEST);
    }

    /** alphaFunc */
    public static void func_179092_a(int func, float ref) {
        GL11.glAlphaFunc(func, ref);
    }

    /** enableCull */
    public static void func_179089_o() {
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    /** disableCull */
    public static void func_179129_p() {
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    /** enableRescaleNormal */
    public static void func_179091_B() {
        GL11.glEnable(0x803A);
    }

    /** disableRescaleNormal */
    public static void func_179101_C() {
        GL11.glDisable(0x803A);
    }

    /** enableColorMaterial */
    public static void func_179142_g() {
        GL11.glEnable(GL11.GL_COLOR_MATERIAL);
    }

    /** disableColorMaterial */
    public static void func_179119_h() {
        GL11.glDisable(GL11.GL_COLOR_MATERIAL);
    }

    /** shadeModel */
    public static void func_179103_j(int mode) {
        GL11.glShadeModel(mode);
    }

    /** color */
    public static void func_179131_c(float red, float green, float blue, float alpha) {
        GL11.glColor4f(red, green, blue, alpha);
    }

    /** color */
    public static void func_179124_c(float red, float green, float blue) {
        GL11.glColor4f(red, green, blue, 1F);
    }

    /** resetColor */
    public static void func_179117_G() {
        // Sets the colour to opaque white, unlike Minecraft, where resetColor only clears the
        // cached colour so that the next color call reaches GL.
        GL11.glColor4f(1F, 1F, 1F, 1F);
    }

    /** clear */
    public static void func_179086_m(int mask) {
        GL11.glClear(mask);
    }

    /** bindTexture */
    public static void func_179144_i(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    /** colorMask */
    public static void func_179135_a(boolean red, boolean green, boolean blue, boolean alpha) {
        GL11.glColorMask(red, green, blue, alpha);
    }

    /** enablePolygonOffset */
    public static void func_179088_q() {
        GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
    }

    /** disablePolygonOffset */
    public static void func_179113_r() {
        GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
    }

    /** doPolygonOffset */
    public static void func_179136_a(float factor, float units) {
        GL11.glPolygonOffset(factor, units);
    }

    /** glLineWidth */
    public static void func_187441_d(float width) {
        GL11.glLineWidth(width);
    }
}
