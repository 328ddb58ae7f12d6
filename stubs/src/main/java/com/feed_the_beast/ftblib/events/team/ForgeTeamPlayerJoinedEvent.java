// Stand-in for FTB Library's com.feed_the_beast.ftblib.events.team.ForgeTeamPlayerJoinedEvent (outside code, served by no registry): only what the mod uses.
package com.feed_the_beast.ftblib.events.team;

import com.feed_the_beast.ftblib.lib.data.ForgePlayer;

/** Posted after the player joined; getTeam() is the team joined. */
public class ForgeTeamPlayerJoinedEvent extends ForgeTeamEvent {

    private final ForgePlayer player;

    public ForgeTeamPlayerJoinedEvent(ForgePlayer player) {
        super(player.team);
        this.player = player;
    }

    public ForgePlayer getPlayer() {
        return player;
    }
}
