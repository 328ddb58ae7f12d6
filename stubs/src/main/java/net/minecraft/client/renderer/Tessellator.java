// Stand-in for Minecraft 1.12.2's net.minecraft.client.renderer.Tessellator (outside code, served by no registry):
// only what the mod calls. draw() ends the batch and draws nothing.
package net.minecraft.client.renderer;

public class Tessellator {

    private static final Tessellator INSTANCE = new Tessellator(0x200000);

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
    }
}
