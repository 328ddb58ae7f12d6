// Stand-in for Minecraft 1.12.2's net.minecraft.client.network.NetworkPlayerInfo (outside code, served by no
// registry): only what the mod calls. One player-list entry: id, name and skin (the default skin unless set).
package net.minecraft.client.network;

import java.util.UUID;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.ResourceLocation;

public class NetworkPlayerInfo {

    private final UUID id;
    private final String name;
    private ResourceLocation skin;

    public NetworkPlayerInfo(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setSkin(ResourceLocation skin) {
        this.skin = skin;
    }

    /** getLocationSkin */
    public ResourceLocation func_178837_g() {
        return skin != null ? skin : DefaultPlayerSkin.func_177334_a(id);
    }
}
