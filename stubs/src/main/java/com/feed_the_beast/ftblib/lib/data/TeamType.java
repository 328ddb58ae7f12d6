// Stand-in for FTB Library's com.feed_the_beast.ftblib.lib.data.TeamType (outside code, served by no registry): only what the mod uses.
package com.feed_the_beast.ftblib.lib.data;

/** What kind of team: only PLAYER teams belong to players. */
public enum TeamType {
    PLAYER(true),
    SERVER(false);

    public final boolean isPlayer;

    TeamType(boolean isPlayer) {
        this.isPlayer = isPlayer;
    }
}
