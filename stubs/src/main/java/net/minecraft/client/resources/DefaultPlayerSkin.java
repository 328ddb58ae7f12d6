// Stand-in for Minecraft 1.12.2's net.minecraft.client.resources.DefaultPlayerSkin (outside code, served by no
// registry): only what the mod calls. Picks one of the two default skins from the player id.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.util.ResourceLocation;

public class DefaultPlayerSkin {

    private static final ResourceLocation STEVE = new ResourceLocation("textures/entity/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("textures/entity/alex.png");

    private static boolean slim(UUID id) {
        return (id.hashCode() & 1) == 1;
    }

    /** getDefaultSkinLegacy */
    public static ResourceLocation func_177335_a() {
        return STEVE;
    }

    /** getDefaultSkin */
    public static ResourceLocation func_177334_a(UUID id) {
        return slim(id) ? ALEX : STEVE;
    }

    /** getSkinType */
    public static String func_177332_b(UUID id) {
        return slim(id) ? "slim" : "default";
    }
}
