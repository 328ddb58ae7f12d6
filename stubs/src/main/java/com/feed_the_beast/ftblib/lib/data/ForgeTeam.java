// Stand-in for FTB Library's com.feed_the_beast.ftblib.lib.data.ForgeTeam (outside code, served by no registry): only what the mod uses.
package com.feed_the_beast.ftblib.lib.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.feed_the_beast.ftblib.events.team.ForgeTeamOwnerChangedEvent;
import com.feed_the_beast.ftblib.events.team.ForgeTeamPlayerJoinedEvent;
import com.feed_the_beast.ftblib.events.team.ForgeTeamPlayerLeftEvent;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.common.MinecraftForge;

/** A team: string id, short unique id, owner and members; membership changes post the team events. */
public class ForgeTeam {

    public final Universe universe;
    public final TeamType type;
    private final String id;
    private final short uid;
    private ForgePlayer owner;
    private String title = "";

    ForgeTeam(Universe universe, short uid, String id, TeamType type) {
        this.universe = universe;
        this.uid = uid;
        this.id = Objects.requireNonNull(id, "id");
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public short getUID() {
        return uid;
    }

    public ForgePlayer getOwner() {
        return owner;
    }

    /** The players whose team is this one, in the universe's player order. */
    public List<ForgePlayer> getMembers() {
        List<ForgePlayer> members = new ArrayList<>();
        for (ForgePlayer player : universe.getPlayers()) {
            if (player.team == this) {
                members.add(player);
            }
        }
        return members;
    }

    public boolean isMember(ForgePlayer player) {
        return player != null && player.team == this;
    }

    public ITextComponent getTitle() {
        return new TextComponentString(title);
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    /** The player leaves any other team first, then joins this one (ForgeTeamPlayerJoinedEvent). */
    public boolean addMember(ForgePlayer player) {
        if (player == null || player.team == this) {
            return false;
        }
        if (player.team != null) {
            player.team.removeMember(player);
        }
        player.team = this;
        if (owner == null) {
            owner = player;
        }
        MinecraftForge.EVENT_BUS.post(new ForgeTeamPlayerJoinedEvent(player));
        return true;
    }

    /** ForgeTeamPlayerLeftEvent, then the player has no team. The owner cannot leave (change owner or delete the team). */
    public boolean removeMember(ForgePlayer player) {
        if (player == null || player.team != this) {
            return false;
        }
        if (player == owner) {
            throw new IllegalStateException("The owner cannot leave team " + id);
        }
        MinecraftForge.EVENT_BUS.post(new ForgeTeamPlayerLeftEvent(player));
        player.team = null;
        return true;
    }

    /** The new owner must be a member; posts ForgeTeamOwnerChangedEvent with the old owner. */
    public void setOwner(ForgePlayer newOwner) {
        if (newOwner == null || newOwner.team != this) {
            throw new IllegalArgumentException("The new owner must be a member of team " + id);
        }
        if (newOwner == owner) {
            return;
        }
        ForgePlayer oldOwner = owner;
        owner = newOwner;
        MinecraftForge.EVENT_BUS.post(new ForgeTeamOwnerChangedEvent(this, oldOwner));
    }

    void initOwner(ForgePlayer owner) {
        this.owner = owner;
    }

    void release() {
        for (ForgePlayer member : getMembers()) {
            member.team = null;
        }
        owner = null;
    }

    @Override
    public String toString() {
        return id;
    }
}
