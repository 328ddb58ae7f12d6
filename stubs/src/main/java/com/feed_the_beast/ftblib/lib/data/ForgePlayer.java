// Stand-in for FTB Library's com.feed_the_beast.ftblib.lib.data.ForgePlayer (outside code, served by no registry): only what the mod uses.
package com.feed_the_beast.ftblib.lib.data;

import java.util.Objects;
import java.util.UUID;

/** A known player; team is the team the player is in, or null. */
public class ForgePlayer {

    public final Universe universe;
    public ForgeTeam team;
    private final UUID id;
    private final String name;
    private boolean online;

    ForgePlayer(Universe universe, UUID id, String name) {
        this.universe = universe;
        this.id = Objects.requireNonNull(id, "id");
        this.name = Objects.requireNonNull(name, "name");
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean hasTeam() {
        return team != null;
    }

    @Override
    public String toString() {
        return name;
    }
}
