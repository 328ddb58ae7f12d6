// Stand-in for LWJGL 2's org.lwjgl.opengl.GL11 (native OpenGL binding, unusable here): drawing calls do nothing.
// Only a little state is kept so code that saves and restores GL state reads back what it set: enabled
// capabilities, the scissor box, the blend factors and the attribute stack.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * All tracked state is static and synchronized, so every thread shares one set rather than a
 * per-context state, and queries answer only from it, giving 0 or false for anything not tracked.
 */
public final class GL11 {

    public static final int GL_FALSE = 0;
    public static final int GL_TRUE = 1;
    public static final int GL_ZERO = 0;
    public static final int GL_ONE = 1;
    public static final int GL_NONE = 0;

    public static final int GL_POINTS = 0;
    public static final int GL_LINES = 1;
    public static final int GL_LINE_LOOP = 2;
    public static final int GL_LINE_STRIP = 3;
    public static final int GL_TRIANGLES = 4;
    public static final int GL_TRIANGLE_STRIP = 5;
    public static final int GL_TRIANGLE_FAN = 6;
    public static final int GL_QUADS = 7;
    public static final int GL_QUAD_STRIP = 8;
    public static final int GL_POLYGON = 9;

    public static final int GL_CURRENT_BIT = 0x1;
    public static final int GL_POINT_BIT = 0x2;
    public static final int GL_LINE_BIT = 0x4;
    public static final int GL_POLYGON_BIT = 0x8;
    public static final int GL_LIGHTING_BIT = 0x40;
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
    public static final int GL_STENCIL_BUFFER_BIT = 0x400;
    public static final int GL_VIEWPORT_BIT = 0x800;
    public static final int GL_TRANSFORM_BIT = 0x1000;
    public static final int GL_ENABLE_BIT = 0x2000;
    public static final int GL_COLOR_BUFFER_BIT = 0x4000;
    public static final int GL_SCISSOR_BIT = 0x80000;
    public static final int GL_TEXTURE_BIT = 0x40000;
    public static final int GL_ALL_ATTRIB_BITS = 0xFFFFF;

    public static final int GL_SRC_COLOR = 0x300;
    public static final int GL_ONE_MINUS_SRC_COLOR = 0x301;
    public static final int GL_SRC_ALPHA = 0x302;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 0x303;
    public static final int GL_DST_ALPHA = 0x304;
    public static final int GL_ONE_MINUS_DST_ALPHA = 0x305;
    public static final int GL_DST_COLOR = 0x306;
    public static final int GL_ONE_MINUS_DST_COLOR = 0x307;

    public static final int GL_NEVER = 0x200;
    public static final int GL_LESS = 0x201;
    public static final int GL_EQUAL = 0x202;
    public static final int GL_LEQUAL = 0x203;
    public static final int GL_GREATER = 0x204;
    public static final int GL_NOTEQUAL = 0x205;
    public static final int GL_GEQUAL = 0x206;
    public static final int GL_ALWAYS = 0x207;

    public static final int GL_LINE_SMOOTH = 0xB20;
    public static final int GL_CULL_FACE = 0xB44;
    public static final int GL_LIGHTING = 0xB50;
    public static final int GL_COLOR_MATERIAL = 0xB57;
    public static final int GL_DEPTH_TEST = 0xB71;
    public static final int GL_STENCIL_TEST = 0xB90;
    public static final int GL_NORMALIZE = 0xBA1;
    public static final int GL_VIEWPORT = 0xBA2;
    public static final int GL_ALPHA_TEST = 0xBC0;
    public static final int GL_BLEND = 0xBE2;
    public static final int GL_SCISSOR_BOX = 0xC10;
    public static final int GL_SCISSOR_TEST = 0xC11;
    public static final int GL_TEXTURE_2D = 0xDE1;
    public static final int GL_POLYGON_OFFSET_FILL = 0x8037;
    public static final int GL_BLEND_DST = 0xBE0;
    public static final int GL_BLEND_SRC = 0xBE1;

    public static final int GL_UNSIGNED_BYTE = 0x1401;
    public static final int GL_INT = 0x1404;
    public static final int GL_FLOAT = 0x1406;
    public static final int GL_MODELVIEW = 0x1700;
    public static final int GL_PROJECTION = 0x1701;
    public static final int GL_RGB = 0x1907;
    public static final int GL_RGBA = 0x1908;
    public static final int GL_FLAT = 0x1D00;
    public static final int GL_SMOOTH = 0x1D01;
    public static final int GL_NEAREST = 0x2600;
    public static final int GL_LINEAR = 0x2601;
    public static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    public static final int GL_TEXTURE_MIN_FILTER = 0x2801;
    public static final int GL_TEXTURE_WRAP_S = 0x2802;
    public static final int GL_TEXTURE_WRAP_T = 0x2803;
    public static final int GL_CLAMP = 0x2900;
    public static final int GL_REPEAT = 0x2901;
    public static final int GL_KEEP = 0x1E00;
    public static final int GL_REPLACE = 0x1E01;
    public static final int GL_PERSPECTIVE_CORRECTION_HINT = 0xC50;
    public static final int GL_NICEST = 0x1102;
    public static final int GL_FRONT_AND_BACK = 0x408;
    public static final int GL_LINE = 0x1B01;
    public static final int GL_FILL = 0x1B02;

    private static final Set<Integer> ENABLED = new HashSet<>();
    private static final Map<Integer, Integer> INTEGERS = new HashMap<>();
    private static final int[] SCISSOR = new int[4];
    private static final Deque<Snapshot> ATTRIBUTES = new ArrayDeque<>();

    static {
        ENABLED.add(GL_TEXTURE_2D);
        ENABLED.add(GL_DEPTH_TEST);
        INTEGERS.put(GL14.GL_BLEND_SRC_RGB, GL_ONE);
        INTEGERS.put(GL14.GL_BLEND_DST_RGB, GL_ZERO);
        INTEGERS.put(GL14.GL_BLEND_SRC_ALPHA, GL_ONE);
        INTEGERS.put(GL14.GL_BLEND_DST_ALPHA, GL_ZERO);
    }

    private GL11() {
    }

    private static final class Snapshot {
        final Set<Integer> enabled;
        final Map<Integer, Integer> integers;
        final int[] scissor;

        Snapshot() {
            enabled = new HashSet<>(ENABLED);
            integers = new HashMap<>(INTEGERS);
            scissor = SCISSOR.clone();
        }
    }

    public static synchronized void glEnable(int cap) {
        ENABLED.add(cap);
    }

    public static synchronized void glDisable(int cap) {
        ENABLED.remove(cap);
    }

    public static synchronized boolean glIsEnabled(int cap) {
        return ENABLED.contains(cap);
    }

    /**
     * The mask is ignored: the snapshot holds capabilities, blend factors and scissor box
     * together, so a pop restores all of them, where OpenGL restores only the groups named in the
     * mask.
     */
    public static synchronized void glPushAttrib(int mask) {
        ATTRIBUTES.push(new Snapshot());
    }

    /**
     * Popping an empty stack is silently ignored and glGetError still gives 0; OpenGL records a
     * stack underflow.
     */
    public static synchronized void glPopAttrib() {
        Snapshot snapshot = ATTRIBUTES.poll();
        if (snapshot != null) {
            ENABLED.clear();
            ENABLED.addAll(snapshot.enabled);
            INTEGERS.clear();
            INTEGERS.putAll(snapshot.integers);
            System.arraycopy(snapshot.scissor, 0, SCISSOR, 0, 4);
        }
    }

    public static synchronized void glScissor(int x, int y, int width, int height) {
        SCISSOR[0] = x;
        SCISSOR[1] = y;
        SCISSOR[2] = width;
        SCISSOR[3] = height;
    }

    /**
     * Parameters that are not tracked give 0; GL_VIEWPORT, for example, reads 0 because glViewport
     * stores nothing.
     */
    public static synchronized int glGetInteger(int pname) {
        if (pname == GL_SCISSOR_BOX) {
            return SCISSOR[0];
        }
        Integer value = INTEGERS.get(pname);
        return value == null ? 0 : value;
    }

    public static synchronized void glGetInteger(int pname, IntBuffer params) {
        int at = params.position();
        if (pname == GL_SCISSOR_BOX) {
            for (int i = 0; i < 4 && at + i < params.limit(); i++) {
                params.put(at + i, SCISSOR[i]);
            }
        } else if (at < params.limit()) {
            params.put(at, glGetInteger(pname));
        }
    }

    /**
     * True only for capabilities in the enabled set; any other parameter reads false whatever its
     * setter was given, since calls such as glDepthMask keep nothing.
     */
    public static synchronized boolean glGetBoolean(int pname) {
        return ENABLED.contains(pname);
    }

    public static float glGetFloat(int pname) {
        return 0F;
    }

    public static void glGetFloat(int pname, FloatBuffer params) {
    }

    /** Used by GL14 and GlStateManager to keep the blend factors readable. */
    static synchronized void setBlend(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        INTEGERS.put(GL14.GL_BLEND_SRC_RGB, srcRgb);
        INTEGERS.put(GL14.GL_BLEND_DST_RGB, dstRgb);
        INTEGERS.put(GL14.GL_BLEND_SRC_ALPHA, srcAlpha);
        INTEGERS.put(GL14.GL_BLEND_DST_ALPHA, dstAlpha);
        INTEGERS.put(GL_BLEND_SRC, srcRgb);
        INTEGERS.put(GL_BLEND_DST, dstRgb);
    }

    public static void glBlendFunc(int sfactor, int dfactor) {
        setBlend(sfactor, dfactor, sfactor, dfactor);
    }

    public static void glDepthMask(boolean flag) {
    }

    public static void glDepthFunc(int func) {
    }

    public static void glAlphaFunc(int func, float ref) {
    }

    public static void glShadeModel(int mode) {
    }

    public static void glClear(int mask) {
    }

    public static void glClearColor(float red, float green, float blue, float alpha) {
    }

    public static void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void glLineWidth(float width) {
    }

    public static void glPointSize(float size) {
    }

    public static void glPolygonOffset(float factor, float units) {
    }

    public static void glPolygonMode(int face, int mode) {
    }

    public static void glHint(int target, int mode) {
    }

    public static void glBegin(int mode) {
    }

    public static void glEnd() {
    }

    public static void glVertex2d(double x, double y) {
    }

    public static void glVertex2f(float x, float y) {
    }

    public static void glVertex2i(int x, int y) {
    }

    public static void glVertex3d(double x, double y, double z) {
    }

    public static void glVertex3f(float x, float y, float z) {
    }

    public static void glTexCoord2f(float s, float t) {
    }

    public static void glTexCoord2d(double s, double t) {
    }

    public static void glNormal3f(float x, float y, float z) {
    }

    public static void glColor3f(float red, float green, float blue) {
    }

    public static void glColor4f(float red, float green, float blue, float alpha) {
    }

    public static void glColor3ub(byte red, byte green, byte blue) {
    }

    public static void glColor4ub(byte red, byte green, byte blue, byte alpha) {
    }

    public static void glPushMatrix() {
    }

    public static void glPopMatrix() {
    }

    public static void glLoadIdentity() {
    }

    public static void glMatrixMode(int mode) {
    }

    public static void glOrtho(double left, double right, double bottom, double top, double zNear, double zFar) {
    }

    public static void glTranslatef(float x, float y, float z) {
    }

    public static void glTranslated(double x, double y, double z) {
    }

    public static void glScalef(float x, float y, float z) {
    }

    public static void glScaled(double x, double y, double z) {
    }

    public static void glRotatef(float angle, float x, float y, float z) {
    }

    public static void glRotated(double angle, double x, double y, double z) {
    }

    public static void glViewport(int x, int y, int width, int height) {
    }

    public static void glBindTexture(int target, int texture) {
    }

    /**
     * Always returns 0, a name OpenGL never generates for a texture, so every caller gets the same
     * name.
     */
    public static int glGenTextures() {
        return 0;
    }

    public static void glDeleteTextures(int texture) {
    }

    public static void glTexParameteri(int target, int pname, int param) {
    }

    public static void glTexParameterf(int target, int pname, float param) {
    }

    public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format,
          int type, ByteBuffer pixels) {
    }

    public static void glStencilFunc(int func, int ref, int mask) {
    }

    public static void glStencilOp(int fail, int zfail, int zpass) {
    }

    public static void glStencilMask(int mask) {
    }

    public static void glClearStencil(int s) {
    }

    public static void glFlush() {
    }

    public static void glFinish() {
    }

    /**
     * Always 0, even after calls that OpenGL would reject.
     */
    public static int glGetError() {
        return 0;
    }
}
