// Stand-in for LWJGL 2's org.lwjgl.opengl.GL14 (native OpenGL binding, unusable here): calls do nothing except
// keeping the blend factors readable through GL11.glGetInteger.
package org.lwjgl.opengl;

/**
 * glBlendFuncSeparate also sets the legacy GL_BLEND_SRC and GL_BLEND_DST to its RGB pair through
 * GL11.setBlend.
 */
public final class GL14 {

    public static final int GL_BLEND_DST_RGB = 0x80C8;
    public static final int GL_BLEND_SRC_RGB = 0x80C9;
    public static final int GL_BLEND_DST_ALPHA = 0x80CA;
    public static final int GL_BLEND_SRC_ALPHA = 0x80CB;
    public static final int GL_CONSTANT_COLOR = 0x8001;
    public static final int GL_ONE_MINUS_CONSTANT_COLOR = 0x8002;
    public static final int GL_CONSTANT_ALPHA = 0x8003;
    public static final int GL_ONE_MINUS_CONSTANT_ALPHA = 0x8004;
    public static final int GL_FUNC_ADD = 0x8006;
    public static final int GL_FUNC_SUBTRACT = 0x800A;
    public static final int GL_FUNC_REVERSE_SUBTRACT = 0x800B;

    private GL14() {
    }

    public static void glBlendFuncSeparate(int sfactorRGB, int dfactorRGB, int sfactorAlpha, int dfactorAlpha) {
        GL11.setBlend(sfactorRGB, dfactorRGB, sfactorAlpha, dfactorAlpha);
    }

    public static void glBlendColor(float red, float green, float blue, float alpha) {
    }

    public static void glBlendEquation(int mode) {
    }
}
