/*
 * Runs the team-join screen for a player holding the TeamTerminal item. On one end, requestList,
 * join and create go through send, which tags each Request packet with the window id, a session
 * token and a rising sequence number. On the other end, accepts screens each incoming request by
 * player, open container, window, sequence and session before the caller acts on it.
 * acceptsListRefresh limits list reloads by tick. apply takes State replies, keeping the latest
 * team list and status and rejecting stale or foreign ones.
 */
package mekanism.cloudworks.common.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.PacketCloudTeamJoin;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.cloudworks.common.team.CloudworksTeamContext;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;

public final class ContainerCloudTeamJoin extends Container {

    private final EntityPlayer player;
    /**
     * Starts as a random token; accepts replaces it with the first token it admits, and apply
     * replaces it with the session carried by the first State it takes.
     */
    private UUID session = UUID.randomUUID();
    private boolean sessionEstablished;
    /**
     * Pre-incremented in send, so the first request carries 1. receivedSequence starts at 0, so 1
     * is the lowest sequence accepts will admit.
     */
    private long sequence;
    private long receivedSequence;
    /**
     * Long.MIN_VALUE marks that no list refresh has been allowed yet.
     */
    private long lastListTick = Long.MIN_VALUE;
    /**
     * Holds the sequence of the last State applied; it stays 0 until one arrives, and apply skips
     * the session check while it is 0.
     */
    private long viewVersion;
    private String status = "";
    private List<PacketCloudTeamJoin.TeamEntry> teams = Collections.emptyList();

    public ContainerCloudTeamJoin(InventoryPlayer inventory) {
        player = inventory.field_70458_d;
    }

    @Override
    public boolean func_75145_c(EntityPlayer candidate) {
        // Only the exact player who opened the container passes, and only while alive and holding
        // TeamTerminal in the main hand.
        return candidate == player && !candidate.field_70128_L &&
                candidate.func_184614_ca().func_77973_b() == CloudworksItems.TeamTerminal;
    }

    public EntityPlayer player() {
        return player;
    }

    public long viewVersion() {
        return viewVersion;
    }

    public String status() {
        return status;
    }

    public List<PacketCloudTeamJoin.TeamEntry> teams() {
        return teams;
    }

    public void requestList() {
        send(PacketCloudTeamJoin.LIST, null, "",
                -11567105, "APPROVAL");
    }

    public void join(UUID team, boolean request) {
        // Both actions send only the team id, with an empty name, color 0 and an empty mode.
        send(request ? PacketCloudTeamJoin.REQUEST_JOIN : PacketCloudTeamJoin.JOIN,
                team, "", 0, "");
    }

    public void create(String name, int color, String mode) {
        send(PacketCloudTeamJoin.CREATE, null, name, color, mode);
    }

    /**
     * Every call bumps sequence before sending. Two quick calls after sequence 4 go out as 5 and
     * 6, which lets accepts drop replays and out-of-order copies.
     */
    private void send(int action, UUID team, String name, int color, String mode) {
        CloudworksNetwork.CHANNEL.sendToServer(
                new PacketCloudTeamJoin.Request(
                        field_75152_c, session, ++sequence, action, team,
                        name, color, mode));
    }

    /**
     * The sequence must be strictly greater than the last one admitted: after 6, a second 6 or a
     * late 5 returns false. Once the token checks pass, receivedSequence moves forward even if the
     * final interaction or owner check fails, so that number cannot be reused.
     */
    public boolean accepts(EntityPlayer candidate, int window, UUID token, long requestSequence) {
        if (candidate != player || candidate.field_71070_bA != this || field_75152_c != window ||
                token == null || requestSequence <= receivedSequence) {
            return false;
        }
        // The first accepted request binds the session token
        if (!sessionEstablished) {
            session = token;
            sessionEstablished = true;
        } else if (!session.equals(token)) {
            return false;
        }
        receivedSequence = requestSequence;
        return func_75145_c(candidate) && CloudworksTeamContext.owner(candidate) == null;
    }

    public UUID session() {
        return session;
    }

    // Allows at most one list refresh every 10 ticks
    public boolean acceptsListRefresh(long tick) {
        // Example: last allowed at tick 100; tick 105 is refused, tick 110 is allowed. A tick
        // below 100, as when the clock restarts, is also allowed and becomes the new mark.
        if (lastListTick == Long.MIN_VALUE || tick < lastListTick || tick - lastListTick >= 10) {
            lastListTick = tick;
            return true;
        }
        return false;
    }

    public void apply(PacketCloudTeamJoin.State state) {
        // States with an equal sequence still pass, so a repeated reply is applied again. The
        // session must match only after a first State has set viewVersion above 0.
        if (state.window != field_75152_c || state.session == null || state.sequence < viewVersion ||
                viewVersion > 0 && !session.equals(state.session)) {
            return;
        }
        session = state.session;
        sessionEstablished = true;
        // An unchanged State keeps the old list. Otherwise the list is copied and wrapped
        // read-only, so callers of teams() cannot change what the screen shows.
        if (!state.unchanged) {
            teams = Collections.unmodifiableList(new ArrayList<>(state.teams));
        }
        status = state.status;
        viewVersion = state.sequence;
    }

    @Override
    public void func_75142_b() {
        // Checked on every change pass: the screen closes as soon as the player dies or the
        // terminal leaves the main hand.
        if (player.field_70128_L || player.func_184614_ca().func_77973_b() != CloudworksItems.TeamTerminal) {
            player.func_71053_j();
        } else {
            super.func_75142_b();
        }
    }
}
