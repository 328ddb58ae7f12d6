// Stand-in for Minecraft 1.12.2's net.minecraft.client.renderer.texture.TextureMap (outside code, served by no
// registry): holds the sprites registered into it by name; unknown names get the missing sprite.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

public class TextureMap {

    /** LOCATION_BLOCKS_TEXTURE */
    public static final ResourceLocation field_110575_b = new ResourceLocation("textures/atlas/blocks.png");

    private final Map<String, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private final TextureAtlasSprite missing = new TextureAtlasSprite("missingno");

    /** registerSprite */
    public synchronized TextureAtlasSprite func_174942_a(ResourceLocation location) {
        return sprites.computeIfAbsent(location.toString(), TextureAtlasSprite::new);
    }

    /** getAtlasSprite */
    public synchronized TextureAtlasSprite func_110572_b(String name) {
        TextureAtlasSprite sprite = sprites.get(name);
        if (sprite == null && !name.contains(":")) {
            sprite = sprites.get("minecraft:" + name);
        }
        return sprite != null ? sprite : missing;
    }

    /** getMissingSprite */
    public TextureAtlasSprite func_174944_f() {
        return missing;
    }
}
