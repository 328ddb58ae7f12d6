// Stand-in for FTB Library's com.feed_the_beast.ftblib.events.team.ForgeTeamEvent (outside code, served by no registry): only what the mod uses.
package com.feed_the_beast.ftblib.events.team;

import com.feed_the_beast.ftblib.lib.data.ForgeTeam;

import net.minecraftforge.fml.common.eventhandler.Event;

/** Base of the team events, posted on MinecraftForge.EVENT_BUS. */
public class ForgeTeamEvent extends Event {

    private final ForgeTeam team;

    public ForgeTeamEvent(ForgeTeam team) {
        this.team = team;
    }

    public ForgeTeam getTeam() {
        return team;
    }
}
