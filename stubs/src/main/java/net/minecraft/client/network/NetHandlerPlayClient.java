// Stand-in for Minecraft 1.12.2's net.minecraft.client.network.NetHandlerPlayClient (outside code, served by no
// registry): only what the mod calls. Holds the player list the stand-in host fills.
package net.minecraft.client.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class NetHandlerPlayClient {

    private final Map<UUID, NetworkPlayerInfo> players = new LinkedHashMap<>();

    /** Stand-in only: adds or replaces a player-list entry. */
    public synchronized void addPlayerInfo(NetworkPlayerInfo info) {
        players.put(info.getId(), info);
    }

    /** Stand-in only: removes a player-list entry. */
    public synchronized void removePlayerInfo(UUID id) {
        players.remove(id);
    }

    /** getPlayerInfoMap */
    public synchronized Collection<NetworkPlayerInfo> func_175106_d() {
        return new ArrayList<>(players.values());
    }

    /** getPlayerInfo */
    public synchronized NetworkPlayerInfo func_175102_a(UUID id) {
        return players.get(id);
    }

    /** getPlayerInfo by name */
    public synchronized NetworkPlayerInfo func_175104_a(String name) {
        for (NetworkPlayerInfo info : players.values()) {
            if (info.getName().equals(name)) {
                return info;
            }
        }
        return null;
    }
}
