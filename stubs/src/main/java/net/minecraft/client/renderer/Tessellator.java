// Stand-in for Minecraft 1.12.2's net.minecraft.client.renderer.Tessellator (outside code, served by no registry):
// only what the mod calls. draw() ends the batch and draws nothing; it appends the batch (vertex count, last colour) to
// DRAWN so the stand-in host can print it.
package net.minecraft.client.renderer;

public class Tessellator {

    private static final Tessellator INSTANCE = new Tessellator(0x200000);

    public static final java.util.List<String> DRAWN = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    private final BufferBuilder buffer;

    public Tessellator(int bufferSize) {
        this.buffer = new BufferBuilder(bufferSize);
    }

    /** getInstance */
    public static Tessellator func_178181_a() {
        return INSTANCE;
    }

    /** getBuffer */
    public BufferBuilder func_178180_c() {
        return buffer;
    }

    /** draw */
    public void func_78381_a() {
        buffer.func_178977_d();
        DRAWN.add(buffer.func_178989_h() + " vertices #" + String.format("%08X", buffer.argb));
    }
}
