/*
 * Holds the server's teams, their members, join requests, external bindings and pending
 * dissolution notices, and saves them to one compressed NBT file under the root passed to load.
 * Readers use a volatile, immutable State snapshot without locking; State also builds the
 * player-to-team and binding-to-team indexes. Every change goes through mutate: under a lock it
 * copies the teams, applies the operation, builds and checks a new State, writes the file only
 * when the serialized form changed, and then publishes the new State. load must succeed before any
 * change is accepted; close empties everything and bumps the epoch. Online presence is kept in
 * memory only and feeds snapshots and anyMemberOnline.
 */
package mekanism.cloudworks.common.team;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public final class CloudworksTeamRegistry
{
    /**
     * One message telling a player that a team they belonged to was dissolved; queued per player
     * until takeNotices hands it out, and saved in the file's notices list so it survives
     * restarts.
     */
    public static final class TeamDissolutionNotice
    {
        public final UUID player;
        public final UUID leader;
        public final String leaderName;
        public final String teamName;

        TeamDissolutionNotice(UUID player, UUID leader, String leaderName, String teamName)
        {
            this.player = player;
            this.leader = leader;
            this.leaderName = leaderName;
            this.teamName = teamName;
        }
    }

    /**
     * Lock object held by every method that replaces state, file, notices or epoch, so only one
     * writer runs at a time.
     */
    private final Object writes = new Object();
    /**
     * Concurrent set because presence updates arrive without the lock; never saved, and cleared on
     * load and close.
     */
    private final Set<UUID> online = ConcurrentHashMap.newKeySet();
    /**
     * Working notice map: during mutate it is a fresh copy that queueDissolutionNotices appends
     * to, and it is restored if the mutation fails. It is only touched while holding writes, so it
     * needs no volatile.
     */
    private Map<UUID, List<TeamDissolutionNotice>> notices = new LinkedHashMap<>();
    /**
     * Published immutable snapshot; volatile so lock-free readers see a fully built State, though
     * two reads of this field in one call may see different snapshots.
     */
    private volatile State state = new State(Collections.emptyMap());
    /**
     * Non-null only after a successful load; mutate and takeNotices refuse to work while it is
     * null.
     */
    private volatile Path file;
    /**
     * Incremented by each load and close so callers can tell that the registry was reset since
     * they last looked.
     */
    private volatile long epoch;

    /**
     * Resets first, so if reading fails the registry stays unloaded with empty state and every
     * later mutation throws. A missing file gives an empty registry that still counts as loaded;
     * the file is created on the first save.
     */
    public void load(Path root)
    {
        synchronized (writes) {
            epoch++;
            file = null;
            state = new State(Collections.emptyMap());
            notices = new LinkedHashMap<>();
            online.clear();
            Path next = Objects.requireNonNull(root).resolve("teams.dat");
            Map<UUID, CloudworksTeam> teams = new LinkedHashMap<>();
            Map<UUID, List<TeamDissolutionNotice>> loadedNotices = new LinkedHashMap<>();
            if (Files.exists(next)) {
                try {
                    NBTTagCompound tag = CompressedStreamTools.func_74797_a(next.toFile());
                    // Only schema 1 is accepted, and "teams" must be stored as a list.
                    if (tag == null || tag.func_74762_e("schema") < 1 || tag.func_74762_e("schema") > 1 || !tag.func_150297_b("teams", 9)) {
                        throw new IOException("Invalid Cloudworks teams index");
                    }
                    NBTTagList stored = (NBTTagList) tag.func_74781_a("teams");
                    // An empty list carries no element type, so the element check applies only to
                    // non-empty lists; a list of non-compound entries is rejected here instead of
                    // reaching the typed read below.
                    if (!stored.func_82582_d() && stored.func_150303_d() != 10) {
                        throw new IOException("Invalid Cloudworks team entries");
                    }
                    NBTTagList entries = tag.func_150295_c("teams", 10);
                    for (int i = 0; i < entries.func_74745_c(); i++) {
                        CloudworksTeam team = CloudworksTeam.read(entries.func_150305_b(i));
                        // Two entries with the same team id make the whole file invalid rather
                        // than one silently replacing the other.
                        if (teams.put(team.id(), team) != null) {
                            throw new IOException("Duplicate team identity");
                        }
                    }
                    // Notices are optional, so a file without them loads with none. Entries are
                    // regrouped by player in file order, and a malformed UUID throws a
                    // RuntimeException that is wrapped below.
                    if (tag.func_150297_b("notices", 9)) {
                        NBTTagList storedNotices = tag.func_150295_c("notices", 10);
                        for (int i = 0; i < storedNotices.func_74745_c(); i++) {
                            NBTTagCompound notice = storedNotices.func_150305_b(i);
                            UUID player = UUID.fromString(notice.func_74779_i("player"));
                            TeamDissolutionNotice value = new TeamDissolutionNotice(player, UUID.fromString(notice.func_74779_i("leader")), notice.func_74779_i("leaderName"), notice.func_74779_i("teamName"));
                            loadedNotices.computeIfAbsent(player, ignored -> new ArrayList<>()).add(value);
                        }
                    }
                } catch (IOException | RuntimeException failure) {
                    throw new IllegalStateException("Could not load Cloudworks teams", failure);
                }
            }
            notices = loadedNotices;
            // The State constructor throws IllegalArgumentException when a player is in two active
            // teams or a binding repeats. This is outside the try, so it propagates unwrapped and
            // the registry stays unloaded.
            state = new State(teams, notices);
            // Set last so loaded() turns true only once a valid state is published.
            file = next;
        }
    }

    /**
     * Same reset as the start of load, without reading anything; later mutations throw until load
     * runs again.
     */
    public void close()
    {
        synchronized (writes) {
            epoch++;
            file = null;
            state = new State(Collections.emptyMap());
            notices = new LinkedHashMap<>();
            online.clear();
        }
    }

    public long epoch()
    {
        return epoch;
    }

    public boolean loaded()
    {
        return file != null;
    }

    public boolean hasTeam(UUID teamId)
    {
        return teamId != null && state.teams.containsKey(teamId);
    }

    /**
     * Returns the id of the active team the player belongs to, not that team's owner; dissolving
     * teams are not in the index, so their former members get null.
     */
    public UUID owner(UUID player)
    {
        return player == null ? null : state.players.get(player);
    }

    public boolean isActive(UUID teamId)
    {
        return state.active(teamId) != null;
    }

    public boolean isOwner(UUID player, UUID teamId)
    {
        CloudworksTeam team = state.active(teamId);
        return team != null && team.owner().equals(player);
    }

    /**
     * Access is decided by the team's allowed check, and is always false when the team is missing
     * or dissolving.
     */
    public boolean canAccess(UUID player, UUID teamId)
    {
        CloudworksTeam team = state.active(teamId);
        return team != null && team.allowed(player);
    }

    /**
     * excluding may be null; equals(null) is false, so every online member then counts.
     */
    public boolean anyMemberOnline(UUID teamId, UUID excluding)
    {
        CloudworksTeam team = state.active(teamId);
        if (team == null) {
            return false;
        }
        for (UUID member : team.memberIds()) {
            if (!member.equals(excluding) && online.contains(member)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name is ignored; presence only changes the in-memory set, never the file.
     */
    public void setOnline(UUID player, boolean present, String ignoredName)
    {
        if (present) {
            online.add(player);
        } else {
            online.remove(player);
        }
    }

    /**
     * Re-adds the player to their own team under the new name; does nothing for players in no
     * active team, and writes to disk only if the saved form actually changed.
     */
    public void updateMemberName(UUID player, String name)
    {
        mutate(teams -> {
            CloudworksTeam team = memberTeam(teams, player);
            if (team != null) {
                team.addMember(player, name, false);
            }
            return null;
        });
    }

    /**
     * Errors are thrown as IllegalArgumentException, which aborts mutate without saving; the
     * creator becomes owner of a team with a random id.
     */
    public UUID create(UUID player, String name, int color, CloudworksTeam.JoinMode mode)
    {
        return mutate(teams -> {
            if (memberTeam(teams, player) != null) {
                throw error("already_member");
            }
            CloudworksTeam team = new CloudworksTeam(UUID.randomUUID(), name, player);
            team.color(color);
            team.joinMode(mode);
            teams.put(team.id(), team);
            return team.id();
        });
    }

    /**
     * Checks run in a fixed order, which decides the error key: a player already in team X who
     * tries to join APPROVAL team Y gets join_approval, not already_member.
     */
    public boolean join(UUID player, String name, UUID teamId)
    {
        return mutate(teams -> {
            CloudworksTeam team = active(teams, teamId);
            if (team.joinMode() == CloudworksTeam.JoinMode.DISABLED) {
                throw error("join_disabled");
            }
            if (team.joinMode() != CloudworksTeam.JoinMode.AUTO_JOIN) {
                throw error("join_approval");
            }
            if (memberTeam(teams, player) != null) {
                throw error("already_member");
            }
            team.addMember(player, name, false);
            return true;
        });
    }

    /**
     * Membership is checked before join mode here. AUTO_JOIN teams add the player at once;
     * otherwise a second request from the same player fails with already_requested.
     */
    public boolean requestJoin(UUID player, String name, UUID teamId)
    {
        return mutate(teams -> {
            CloudworksTeam team = active(teams, teamId);
            if (memberTeam(teams, player) != null) {
                throw error("already_member");
            }
            if (team.joinMode() == CloudworksTeam.JoinMode.DISABLED) {
                throw error("join_disabled");
            }
            if (team.joinMode() == CloudworksTeam.JoinMode.AUTO_JOIN) {
                team.addMember(player, name, false);
                return true;
            }
            if (!team.request(player, name)) {
                throw error("already_requested");
            }
            return true;
        });
    }

    /**
     * The actor must own the active team with id teamId. A player already in this same team passes
     * the membership check and is left to team.approve.
     */
    public boolean approveJoin(UUID actor, UUID teamId, UUID player)
    {
        return mutate(teams -> {
            CloudworksTeam team = owned(teams, actor);
            if (!team.id().equals(teamId)) {
                throw error("owner_required");
            }
            if (team.joinMode() != CloudworksTeam.JoinMode.APPROVAL) {
                throw error("request_missing");
            }
            CloudworksTeam other = memberTeam(teams, player);
            if (other != null && !other.id().equals(teamId)) {
                throw error("already_member");
            }
            if (!team.approve(player)) {
                throw error("request_missing");
            }
            return true;
        });
    }

    /**
     * Unlike approveJoin there is no join mode check, so requests left over after a mode change
     * can still be denied.
     */
    public boolean denyJoin(UUID actor, UUID teamId, UUID player)
    {
        return mutate(teams -> {
            CloudworksTeam team = owned(teams, actor);
            if (!team.id().equals(teamId)) {
                throw error("owner_required");
            }
            if (!team.denyRequest(player)) {
                throw error("request_missing");
            }
            return true;
        });
    }

    /**
     * owned finds the actor's own team; the id comparison stops an owner of one team from changing
     * another.
     */
    public void setJoinMode(UUID actor, UUID teamId, CloudworksTeam.JoinMode mode)
    {
        mutate(teams -> {
            CloudworksTeam team = owned(teams, actor);
            if (!team.id().equals(teamId)) {
                throw error("owner_required");
            }
            team.joinMode(mode);
            return null;
        });
    }

    public void setColor(UUID actor, UUID teamId, int color)
    {
        mutate(teams -> {
            CloudworksTeam team = owned(teams, actor);
            if (!team.id().equals(teamId)) {
                throw error("owner_required");
            }
            team.color(color);
            return null;
        });
    }

    /**
     * Reads published state without locking. It returns an empty list for players already in a
     * team, and both AUTO_JOIN and APPROVAL teams are listed.
     */
    public List<CloudworksTeamSnapshot> joinableTeams(UUID player)
    {
        if (memberTeam(state.teams, player) != null) {
            return Collections.emptyList();
        }
        List<CloudworksTeamSnapshot> result = new ArrayList<>();
        for (CloudworksTeam team : state.teams.values()) {
            if (!team.dissolving() && team.joinMode() != CloudworksTeam.JoinMode.DISABLED && !team.contains(player)) {
                result.add(snapshot(team));
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns whether the target was a member before removal; the owner can never remove
     * themselves this way.
     */
    public boolean removeMember(UUID actor, UUID teamId, UUID target)
    {
        return mutate(teams -> {
            CloudworksTeam team = active(teams, teamId);
            if (!team.owner().equals(actor)) {
                throw error("owner_required");
            }
            if (target.equals(team.owner())) {
                throw error("cannot_leave");
            }
            boolean contained = team.contains(target);
            team.removeMember(target);
            return contained;
        });
    }

    /**
     * Returns false for a player in no active team; the owner must transfer ownership or dissolve
     * instead of leaving.
     */
    public boolean leave(UUID player)
    {
        return mutate(teams -> {
            CloudworksTeam team = memberTeam(teams, player);
            if (team == null) {
                return false;
            }
            if (team.owner().equals(player)) {
                throw error("cannot_leave");
            }
            team.removeMember(player);
            return true;
        });
    }

    /**
     * Notices are queued before dissolve so the member list is still intact. The team stays in the
     * map flagged as dissolving until finishRecovery removes it, but it drops out of the indexes
     * at once, which frees its members.
     */
    public UUID dissolve(UUID actor)
    {
        return mutate(teams -> {
            CloudworksTeam team = owned(teams, actor);
            queueDissolutionNotices(team);
            team.dissolve();
            return team.id();
        });
    }

    /**
     * Dissolves every active team carrying this binding; a null binding throws inside mutate, so
     * nothing is saved.
     */
    public void dissolveBinding(String binding)
    {
        mutate(teams -> {
            for (CloudworksTeam team : teams.values()) {
                if (!team.dissolving() && binding.equals(team.ftbBinding())) {
                    queueDissolutionNotices(team);
                    team.dissolve();
                }
            }
            return null;
        });
    }

    /**
     * Removes only teams already flagged as dissolving; for an unknown or active id the saved form
     * is unchanged, so no write happens.
     */
    public void finishRecovery(UUID id)
    {
        mutate(teams -> {
            CloudworksTeam team = teams.get(id);
            if (team != null && team.dissolving()) {
                teams.remove(id);
            }
            return null;
        });
    }

    public boolean setAllowed(UUID actor, UUID teamId, UUID target, boolean allowed)
    {
        return mutate(teams -> {
            CloudworksTeam team = active(teams, teamId);
            if (!team.owner().equals(actor)) {
                throw error("owner_required");
            }
            return team.setAllowed(target, allowed);
        });
    }

    public boolean rename(UUID actor, UUID teamId, String name)
    {
        return mutate(teams -> {
            CloudworksTeam team = active(teams, teamId);
            if (!team.owner().equals(actor)) {
                throw error("owner_required");
            }
            team.rename(name);
            return true;
        });
    }

    /**
     * The target must already be a member of the actor's team.
     */
    public void transferOwner(UUID actor, UUID target)
    {
        mutate(teams -> {
            CloudworksTeam team = owned(teams, actor);
            if (!team.contains(target)) {
                throw error("member_required");
            }
            team.owner(target);
            return null;
        });
    }

    /**
     * Clearing the binding to "" takes the team out of the bindings index, because State skips
     * empty bindings; a null binding matches nothing.
     */
    public void unbindBinding(String binding)
    {
        mutate(teams -> {
            for (CloudworksTeam team : teams.values()) {
                if (!team.dissolving() && binding != null && binding.equals(team.ftbBinding())) {
                    team.ftbBinding("");
                }
            }
            return null;
        });
    }

    /**
     * Members already in any active team are skipped, including those already in the actor's own
     * team.
     */
    public void importMembers(UUID actor, CloudworksExternalTeam external)
    {
        mutate(teams -> {
            CloudworksTeam team = owned(teams, actor);
            for (CloudworksTeamMember member : external.members) {
                if (memberTeam(teams, member.id()) == null) {
                    team.addMember(member.id(), member.name(), false);
                }
            }
            return null;
        });
    }

    /**
     * Idempotent per binding: an already bound binding returns the existing team id, and null
     * means the external owner is already in another team. Other members who belong elsewhere are
     * skipped instead of failing the whole import.
     */
    public UUID createFromExternal(CloudworksExternalTeam external)
    {
        return mutate(teams -> {
            // Reading published state is consistent here because this runs under the lock and
            // teams was copied from that same state.
            UUID existingId = state.bindings.get(external.binding);
            if (existingId != null) {
                return existingId;
            }
            CloudworksTeam memberTeam = memberTeam(teams, external.owner);
            if (memberTeam != null) {
                return null;
            }
            CloudworksTeam team = new CloudworksTeam(UUID.randomUUID(), external.name, external.owner);
            team.ftbBinding(external.binding);
            for (CloudworksTeamMember member : external.members) {
                if (!member.id().equals(external.owner) && memberTeam(teams, member.id()) == null) {
                    team.addMember(member.id(), member.name(), false);
                }
            }
            teams.put(team.id(), team);
            return team.id();
        });
    }

    public UUID findByFtbBinding(String binding)
    {
        return state.bindings.get(binding);
    }

    /**
     * Returns the first active team in insertion order whose owner is leader, or null.
     */
    public UUID findByLeader(UUID leader)
    {
        for (CloudworksTeam team : state.teams.values()) {
            if (!team.dissolving() && team.owner().equals(leader)) {
                return team.id();
            }
        }
        return null;
    }

    /**
     * The loop has no break, so the last active team led by leader is the one used. A missing team
     * or an existing membership returns false instead of throwing.
     */
    public boolean ftbJoin(UUID leader, UUID player, String name)
    {
        return mutate(teams -> {
            CloudworksTeam team = null;
            for (CloudworksTeam candidate : teams.values()) {
                if (!candidate.dissolving() && candidate.owner().equals(leader)) {
                    team = candidate;
                }
            }
            if (team != null && memberTeam(teams, player) == null) {
                team.addMember(player, name, false);
                return true;
            }
            return false;
        });
    }

    /**
     * Removes the player only from the team led by leader; the owner is never removed.
     */
    public boolean ftbLeave(UUID leader, UUID player)
    {
        return mutate(teams -> {
            CloudworksTeam team = null;
            for (CloudworksTeam candidate : teams.values()) {
                if (!candidate.dissolving() && candidate.owner().equals(leader)) {
                    team = candidate;
                }
            }
            if (team != null && team.contains(player) && !team.owner().equals(player)) {
                team.removeMember(player);
                return true;
            }
            return false;
        });
    }

    public boolean ftbOwnerChanged(UUID oldLeader, UUID newLeader)
    {
        return ftbOwnerChanged(null, oldLeader, newLeader);
    }

    /**
     * The binding lookup comes first, with the old leader as fallback; ownership moves only if the
     * new leader is already a member, and false is returned otherwise.
     */
    public boolean ftbOwnerChanged(String binding, UUID oldLeader, UUID newLeader)
    {
        return mutate(teams -> {
            CloudworksTeam team = null;
            if (binding != null && !binding.isEmpty()) {
                for (CloudworksTeam candidate : teams.values()) {
                    if (!candidate.dissolving() && binding.equals(candidate.ftbBinding())) {
                        team = candidate;
                        break;
                    }
                }
            }
            if (team == null) {
                for (CloudworksTeam candidate : teams.values()) {
                    if (!candidate.dissolving() && candidate.owner().equals(oldLeader)) {
                        team = candidate;
                        break;
                    }
                }
            }
            if (team != null && team.contains(newLeader)) {
                team.owner(newLeader);
                return true;
            }
            return false;
        });
    }

    /**
     * A null, unknown or dissolving id yields the empty snapshot rather than null.
     */
    public CloudworksTeamSnapshot snapshot(UUID id)
    {
        CloudworksTeam team = state.active(id);
        return team == null ? CloudworksTeamSnapshot.empty() : snapshot(team);
    }

    public List<CloudworksTeamSnapshot> snapshots()
    {
        List<CloudworksTeamSnapshot> result = new ArrayList<>();
        for (CloudworksTeam team : state.teams.values()) {
            if (!team.dissolving()) {
                result.add(snapshot(team));
            }
        }
        return Collections.unmodifiableList(result);
    }

    public List<CloudworksTeamSnapshot> dissolving()
    {
        List<CloudworksTeamSnapshot> result = new ArrayList<>();
        for (CloudworksTeam team : state.teams.values()) {
            if (team.dissolving()) {
                result.add(snapshot(team));
            }
        }
        return result;
    }

    /**
     * Removes and saves the player's notices before returning them. If persist throws, state and
     * notices stay as they were, so the notices are offered again on the next call.
     */
    public List<TeamDissolutionNotice> takeNotices(UUID player)
    {
        synchronized (writes) {
            if (file == null) {
                return Collections.emptyList();
            }
            List<TeamDissolutionNotice> result = state.notices.get(player);
            if (result == null || result.isEmpty()) {
                return Collections.emptyList();
            }
            Map<UUID, List<TeamDissolutionNotice>> remaining = copyNotices(state.notices);
            remaining.remove(player);
            State candidate = new State(state.teams, remaining);
            NBTTagCompound tag = candidate.write();
            // Comparing serialized tags skips the disk write when nothing changed.
            if (!tag.equals(state.write())) {
                persist(file, tag);
            }
            notices = remaining;
            state = candidate;
            return Collections.unmodifiableList(new ArrayList<>(result));
        }
    }

    public List<CloudworksTeamMember> members(UUID id)
    {
        return snapshot(id).members();
    }

    /**
     * Online flags are taken at the moment the snapshot is made and are not updated later.
     */
    private CloudworksTeamSnapshot snapshot(CloudworksTeam team)
    {
        List<CloudworksTeamMember> members = new ArrayList<>();
        for (CloudworksTeamMember member : team.members()) {
            members.add(new CloudworksTeamMember(member.id(), member.name(), online.contains(member.id())));
        }
        return new CloudworksTeamSnapshot(team.id(), team.name(), team.owner(), members, team.memberIds(), team.deniedIds(), team.ftbBinding(), team.dissolving(), team.joinMode(), team.color(), team.requests());
    }

    /**
     * The operation only ever sees copies of the teams, so any exception from it, from the State
     * constructor or from persist leaves the published state untouched. For example, create by a
     * player already in a team throws already_member and nothing is saved.
     */
    private <T> T mutate(Function<Map<UUID, CloudworksTeam>, T> operation)
    {
        synchronized (writes) {
            if (file == null) {
                throw new IllegalStateException("Cloudworks teams are not loaded");
            }
            Map<UUID, CloudworksTeam> next = new LinkedHashMap<>();
            for (CloudworksTeam team : state.teams.values()) {
                next.put(team.id(), team.copy());
            }
            // Keeps the previous working map so it can be restored if this mutation does not
            // commit.
            Map<UUID, List<TeamDissolutionNotice>> previousNotices = notices;
            notices = copyNotices(state.notices);
            boolean committed = false;
            try {
                T result = operation.apply(next);
                State candidate = new State(next, notices);
                NBTTagCompound tag = candidate.write();
                // persist throws before state is replaced, so memory never gets ahead of the file.
                if (!tag.equals(state.write())) {
                    persist(file, tag);
                }
                state = candidate;
                committed = true;
                return result;
            } finally {
                if (!committed) {
                    notices = previousNotices;
                }
            }
        }
    }

    /**
     * Writes to a temporary file in the same directory, forces it to disk, then renames it over
     * teams.dat so the file is never left half-written; it falls back to a plain replacing move
     * when atomic moves are unsupported.
     */
    private static void persist(Path file, NBTTagCompound tag)
    {
        Path temporary = null;
        try {
            Files.createDirectories(file.getParent());
            temporary = Files.createTempFile(file.getParent(), "teams-", ".tmp");
            CompressedStreamTools.func_74795_b(tag, temporary.toFile());
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Could not save Cloudworks teams", failure);
        } finally {
            // After a successful move the temporary file no longer exists, so this only removes
            // leftovers from a failed write.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    // Best-effort cleanup of the temporary file.
                }
            }
        }
    }

    /**
     * A missing or dissolving team both give member_required.
     */
    private static CloudworksTeam active(Map<UUID, CloudworksTeam> teams, UUID id)
    {
        CloudworksTeam team = teams.get(id);
        if (team == null || team.dissolving()) {
            throw error("member_required");
        }
        return team;
    }

    /**
     * Linear scan returning the first active team that contains the player, or null.
     */
    private static CloudworksTeam memberTeam(Map<UUID, CloudworksTeam> teams, UUID player)
    {
        for (CloudworksTeam team : teams.values()) {
            if (!team.dissolving() && team.contains(player)) {
                return team;
            }
        }
        return null;
    }

    /**
     * Requires that the player belongs to an active team and is its owner; otherwise it throws
     * owner_required.
     */
    private static CloudworksTeam owned(Map<UUID, CloudworksTeam> teams, UUID player)
    {
        CloudworksTeam team = memberTeam(teams, player);
        if (team == null || !team.owner().equals(player)) {
            throw error("owner_required");
        }
        return team;
    }

    private static Map<UUID, List<TeamDissolutionNotice>> copyNotices(Map<UUID, List<TeamDissolutionNotice>> source)
    {
        Map<UUID, List<TeamDissolutionNotice>> copy = new LinkedHashMap<>();
        for (Map.Entry<UUID, List<TeamDissolutionNotice>> entry : source.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }

    /**
     * The message is the prefix plus key, for example owner_required gives
     * cloudworks.team.error.owner_required.
     */
    private static IllegalArgumentException error(String key)
    {
        return new IllegalArgumentException("cloudworks.team.error." + key);
    }

    /**
     * Appends to the working notices field, so it only takes effect inside mutate. If the owner is
     * missing from the member list, the leader name falls back to the owner's UUID string; each
     * listed member gets one notice.
     */
    private void queueDissolutionNotices(CloudworksTeam team)
    {
        CloudworksTeamMember leader = null;
        for (CloudworksTeamMember member : team.members()) {
            if (member.id().equals(team.owner())) {
                leader = member;
                break;
            }
        }
        String leaderName = leader == null ? team.owner().toString() : leader.name();
        for (CloudworksTeamMember member : team.members()) {
            notices.computeIfAbsent(member.id(), ignored -> new ArrayList<>()).add(new TeamDissolutionNotice(member.id(), team.owner(), leaderName, team.name()));
        }
    }

    /**
     * Immutable snapshot of teams and notices plus derived indexes; construction fails when the
     * data breaks the one-team-per-player or unique-binding rules.
     */
    private static final class State
    {
        final Map<UUID, CloudworksTeam> teams;
        final Map<UUID, List<TeamDissolutionNotice>> notices;
        final Map<UUID, UUID> players = new LinkedHashMap<>();
        final Map<String, UUID> bindings = new LinkedHashMap<>();

        State(Map<UUID, CloudworksTeam> teams)
        {
            this(teams, Collections.emptyMap());
        }

        State(Map<UUID, CloudworksTeam> teams, Map<UUID, List<TeamDissolutionNotice>> notices)
        {
            // Copies the caller's maps so later changes to them cannot alter a published State;
            // the team objects themselves are fresh copies made by mutate.
            this.teams = Collections.unmodifiableMap(new LinkedHashMap<>(teams));
            Map<UUID, List<TeamDissolutionNotice>> copied = new LinkedHashMap<>();
            for (Map.Entry<UUID, List<TeamDissolutionNotice>> entry : notices.entrySet()) {
                copied.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
            }
            this.notices = Collections.unmodifiableMap(copied);
            for (CloudworksTeam team : teams.values()) {
                if (team.dissolving()) {
                    continue;
                }
                // If active teams A and B both list player P, the second put returns A's id and
                // the constructor throws, aborting the load or mutation.
                for (UUID player : team.memberIds()) {
                    if (players.put(player, team.id()) != null) {
                        throw new IllegalArgumentException("Player belongs to multiple teams");
                    }
                }
                // An empty binding means unbound and is not indexed, so any number of teams may be
                // unbound.
                if (!team.ftbBinding().isEmpty() && bindings.put(team.ftbBinding(), team.id()) != null) {
                    throw new IllegalArgumentException("Duplicate external team binding");
                }
            }
        }

        CloudworksTeam active(UUID id)
        {
            CloudworksTeam team = id == null ? null : teams.get(id);
            return team == null || team.dissolving() ? null : team;
        }

        /**
         * Writes schema 1 to match the check in load. Notices are flattened in player insertion
         * order and regrouped by player when loaded; the notices list is written even when empty.
         */
        NBTTagCompound write()
        {
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74768_a("schema", 1);
            NBTTagList list = new NBTTagList();
            for (CloudworksTeam team : teams.values()) {
                list.func_74742_a(team.write());
            }
            tag.func_74782_a("teams", list);
            NBTTagList noticeList = new NBTTagList();
            for (List<TeamDissolutionNotice> values : notices.values()) {
                for (TeamDissolutionNotice notice : values) {
                    NBTTagCompound value = new NBTTagCompound();
                    value.func_74778_a("player", notice.player.toString());
                    value.func_74778_a("leader", notice.leader.toString());
                    value.func_74778_a("leaderName", notice.leaderName);
                    value.func_74778_a("teamName", notice.teamName);
                    noticeList.func_74742_a(value);
                }
            }
            tag.func_74782_a("notices", noticeList);
            return tag;
        }
    }
}
