// Stand-in for Minecraft 1.12.2's net.minecraft.client.renderer.vertex.VertexFormat (outside code, served by no
// registry): a named vertex layout, used only as a tag by the stand-in BufferBuilder.
package net.minecraft.client.renderer.vertex;

public class VertexFormat {

    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }
}
