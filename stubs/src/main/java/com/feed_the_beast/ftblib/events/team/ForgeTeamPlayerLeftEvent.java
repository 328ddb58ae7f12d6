// Stand-in for FTB Library's com.feed_the_beast.ftblib.events.team.ForgeTeamPlayerLeftEvent (outside code, served by no registry): only what the mod uses.
package com.feed_the_beast.ftblib.events.team;

import com.feed_the_beast.ftblib.lib.data.ForgePlayer;

/** Posted before the player leaves; getTeam() is the team being left. */
public class ForgeTeamPlayerLeftEvent extends ForgeTeamEvent {

    private final ForgePlayer player;

    public ForgeTeamPlayerLeftEvent(ForgePlayer player) {
        super(player.team);
        this.player = player;
    }

    public ForgePlayer getPlayer() {
        return player;
    }
}
