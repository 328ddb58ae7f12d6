// Stand-in for FTB Library's com.feed_the_beast.ftblib.lib.data.Universe (outside code, served by no registry): only what the mod uses.
package com.feed_the_beast.ftblib.lib.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.feed_the_beast.ftblib.events.team.ForgeTeamCreatedEvent;
import com.feed_the_beast.ftblib.events.team.ForgeTeamDeletedEvent;
import com.feed_the_beast.ftblib.events.team.ForgeTeamPlayerJoinedEvent;

import net.minecraftforge.common.MinecraftForge;

/** The server's players and teams, from load() (server start) until unload() (server stop). */
public class Universe {

    private static Universe instance;

    private final Map<UUID, ForgePlayer> players = new LinkedHashMap<>();
    private final Map<String, ForgeTeam> teams = new LinkedHashMap<>();
    private short nextUid = 1;

    private Universe() {
    }

    public static boolean loaded() {
        return instance != null;
    }

    public static Universe get() {
        if (instance == null) {
            throw new IllegalStateException("Universe is not loaded");
        }
        return instance;
    }

    public static Universe load() {
        instance = new Universe();
        return instance;
    }

    public static void unload() {
        instance = null;
    }

    public ForgePlayer getPlayer(UUID id) {
        return id == null ? null : players.get(id);
    }

    public ForgePlayer getPlayer(String name) {
        for (ForgePlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The known player with this id, created (without a team) if new. */
    public ForgePlayer addPlayer(UUID id, String name) {
        return players.computeIfAbsent(id, key -> new ForgePlayer(this, key, name));
    }

    public Collection<ForgePlayer> getPlayers() {
        return Collections.unmodifiableList(new ArrayList<>(players.values()));
    }

    public ForgeTeam getTeam(String id) {
        return teams.get(id);
    }

    public Collection<ForgeTeam> getTeams() {
        return Collections.unmodifiableList(new ArrayList<>(teams.values()));
    }

    /**
     * A new player team owned by owner: posts ForgeTeamCreatedEvent, then the owner joins
     * (ForgeTeamPlayerJoinedEvent).
     */
    public ForgeTeam createTeam(String id, ForgePlayer owner) {
        return createTeam(id, owner, TeamType.PLAYER);
    }

    public ForgeTeam createTeam(String id, ForgePlayer owner, TeamType type) {
        if (id == null || id.isEmpty() || teams.containsKey(id)) {
            throw new IllegalArgumentException("Team id is empty or taken: " + id);
        }
        if (owner != null && owner.team != null && owner == owner.team.getOwner()) {
            throw new IllegalStateException(owner.getName() + " already owns team " + owner.team.getId());
        }
        ForgeTeam team = new ForgeTeam(this, nextUid++, id, type);
        teams.put(id, team);
        if (owner != null) {
            if (owner.team != null) {
                owner.team.removeMember(owner);
            }
            owner.team = team;
            team.initOwner(owner);
        }
        MinecraftForge.EVENT_BUS.post(new ForgeTeamCreatedEvent(team));
        if (owner != null) {
            MinecraftForge.EVENT_BUS.post(new ForgeTeamPlayerJoinedEvent(owner));
        }
        return team;
    }

    /** Posts ForgeTeamDeletedEvent, then every member is left without a team. */
    public void deleteTeam(ForgeTeam team) {
        if (team == null || teams.get(team.getId()) != team) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new ForgeTeamDeletedEvent(team));
        team.release();
        teams.remove(team.getId());
    }
}
