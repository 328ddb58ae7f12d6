// Stand-in for Minecraft 1.12.2's net.minecraft.client.renderer.texture.TextureManager (outside code, served by no
// registry): only what the mod calls. Binding a texture only remembers which one is bound.
package net.minecraft.client.renderer.texture;

import net.minecraft.util.ResourceLocation;

public class TextureManager {

    private ResourceLocation bound;

    /** bindTexture */
    public void func_110577_a(ResourceLocation resource) {
        this.bound = resource;
    }

    /** Stand-in only: the texture bound last. */
    public ResourceLocation getBoundTexture() {
        return bound;
    }
}
