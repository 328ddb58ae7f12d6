// Stand-in for Minecraft 1.12.2's net.minecraft.client.renderer.BufferBuilder (outside code, served by no registry):
// only what the mod calls. Nothing is drawn; it only counts the vertices of the batch being built and keeps its last
// vertex colour.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.vertex.VertexFormat;

public class BufferBuilder {

    private boolean drawing;
    private int mode;
    private VertexFormat format;
    private int vertexCount;
    int argb;

    public BufferBuilder(int bufferSize) {
    }

    /** begin */
    public void func_181668_a(int glMode, VertexFormat vertexFormat) {
        if (drawing) {
            throw new IllegalStateException("Already building!");
        }
        drawing = true;
        mode = glMode;
        format = vertexFormat;
        vertexCount = 0;
    }

    /** finishDrawing */
    public void func_178977_d() {
        if (!drawing) {
            throw new IllegalStateException("Not building!");
        }
        drawing = false;
    }

    /** pos */
    public BufferBuilder func_181662_b(double x, double y, double z) {
        return this;
    }

    /** tex */
    public BufferBuilder func_187315_a(double u, double v) {
        return this;
    }

    /** lightmap */
    public BufferBuilder func_187314_a(int sky, int block) {
        return this;
    }

    /** color */
    public BufferBuilder func_181669_b(int red, int green, int blue, int alpha) {
        argb = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        return this;
    }

    /** color */
    public BufferBuilder func_181666_a(float red, float green, float blue, float alpha) {
        return this;
    }

    /** normal */
    public BufferBuilder func_181663_c(float x, float y, float z) {
        return this;
    }

    /** endVertex */
    public void func_181675_d() {
        vertexCount++;
    }

    /** getVertexCount */
    public int func_178989_h() {
        return vertexCount;
    }

    /** getDrawMode */
    public int func_178979_i() {
        return mode;
    }

    /** getVertexFormat */
    public VertexFormat func_178973_g() {
        return format;
    }

    public boolean isDrawing() {
        return drawing;
    }
}
