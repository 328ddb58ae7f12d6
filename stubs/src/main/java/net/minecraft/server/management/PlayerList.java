// Stand-in for Minecraft 1.12.2's net.minecraft.server.management.PlayerList (outside code, served by no registry): only what the mod calls.
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players online. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<EntityPlayerMP> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Adds a player (login): into the list and into its world. */
    public void addPlayer(EntityPlayerMP player) {
        if (!players.contains(player)) {
            players.add(player);
        }
        player.field_70170_p.func_72838_d(player);
    }

    /** playerLoggedOut: out of the list and its world. */
    public void func_72367_e(EntityPlayerMP player) {
        players.remove(player);
        player.field_70170_p.func_72900_e(player);
    }

    /**
     * recreatePlayerEntity (respawn): a new player object takes the old one's place in the list and the world; Forge's
     * Clone event lets mods carry their data over.
     */
    public EntityPlayerMP func_72368_a(EntityPlayerMP old, int dimension, boolean conqueredEnd) {
        EntityPlayerMP player = new EntityPlayerMP(server, server.func_71218_a(dimension), old.func_70005_c_(), old.func_110124_au());
        player.capabilities = ForgeEventFactory.gatherCapabilities(Entity.class, player, null);
        player.permissionLevel = old.permissionLevel;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, !conqueredEnd));
        old.field_70170_p.func_72900_e(old);
        players.set(players.indexOf(old), player);
        player.field_70170_p.func_72838_d(player);
        return player;
    }

    /** getPlayers */
    public List<EntityPlayerMP> func_181057_v() {
        return players;
    }

    /** getPlayerByUUID */
    @Nullable
    public EntityPlayerMP func_177451_a(UUID id) {
        for (EntityPlayerMP player : players) {
            if (player.func_110124_au().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** getPlayerByUsername (any case) */
    @Nullable
    public EntityPlayerMP func_152612_a(String name) {
        for (EntityPlayerMP player : players) {
            if (player.func_70005_c_().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** getOnlinePlayerNames */
    public String[] func_72369_d() {
        String[] names = new String[players.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = players.get(i).func_70005_c_();
        }
        return names;
    }

    /** getCurrentPlayerCount */
    public int func_72394_k() {
        return players.size();
    }

    /** sendMessage to everyone */
    public void func_148539_a(ITextComponent message) {
        server.func_145747_a(message);
        for (EntityPlayerMP player : players) {
            player.func_145747_a(message);
        }
    }

    /** getServerInstance */
    public MinecraftServer func_72365_p() {
        return server;
    }
}
