// Stand-in for Minecraft 1.12.2's net.minecraft.client.renderer.vertex.DefaultVertexFormats (outside code, served by
// no registry): only what the mod calls.
package net.minecraft.client.renderer.vertex;

public class DefaultVertexFormats {

    /** BLOCK */
    public static final VertexFormat field_176600_a = new VertexFormat("BLOCK");
    /** ITEM */
    public static final VertexFormat field_176599_b = new VertexFormat("ITEM");
    /** POSITION */
    public static final VertexFormat field_181705_e = new VertexFormat("POSITION");
    /** POSITION_COLOR */
    public static final VertexFormat field_181706_f = new VertexFormat("POSITION_COLOR");
    /** POSITION_TEX */
    public static final VertexFormat field_181707_g = new VertexFormat("POSITION_TEX");
    /** POSITION_TEX_COLOR */
    public static final VertexFormat field_181709_i = new VertexFormat("POSITION_TEX_COLOR");
}
