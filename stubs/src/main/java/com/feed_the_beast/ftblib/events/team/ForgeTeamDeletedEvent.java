// Stand-in for FTB Library's com.feed_the_beast.ftblib.events.team.ForgeTeamDeletedEvent (outside code, served by no registry): only what the mod uses.
package com.feed_the_beast.ftblib.events.team;

import com.feed_the_beast.ftblib.lib.data.ForgeTeam;

/** Posted before the team's members are released. */
public class ForgeTeamDeletedEvent extends ForgeTeamEvent {

    public ForgeTeamDeletedEvent(ForgeTeam team) {
        super(team);
    }
}
