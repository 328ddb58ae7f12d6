// Stand-in for FTB Library's com.feed_the_beast.ftblib.events.team.ForgeTeamCreatedEvent (outside code, served by no registry): only what the mod uses.
package com.feed_the_beast.ftblib.events.team;

import com.feed_the_beast.ftblib.lib.data.ForgeTeam;

public class ForgeTeamCreatedEvent extends ForgeTeamEvent {

    public ForgeTeamCreatedEvent(ForgeTeam team) {
        super(team);
    }
}
