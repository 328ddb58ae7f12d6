// Stand-in for FTB Library's com.feed_the_beast.ftblib.events.team.ForgeTeamOwnerChangedEvent (outside code, served by no registry): only what the mod uses.
package com.feed_the_beast.ftblib.events.team;

import com.feed_the_beast.ftblib.lib.data.ForgePlayer;
import com.feed_the_beast.ftblib.lib.data.ForgeTeam;

/** Posted after the owner changed; getTeam().getOwner() is the new owner. */
public class ForgeTeamOwnerChangedEvent extends ForgeTeamEvent {

    private final ForgePlayer oldOwner;

    public ForgeTeamOwnerChangedEvent(ForgeTeam team, ForgePlayer oldOwner) {
        super(team);
        this.oldOwner = oldOwner;
    }

    public ForgePlayer getOldOwner() {
        return oldOwner;
    }
}
