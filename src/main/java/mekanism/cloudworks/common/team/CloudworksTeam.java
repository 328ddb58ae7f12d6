/*
 * Holds the mutable state of one team: its id, trimmed display name, owner, ordered members and
 * denied players, an external binding string, a dissolving flag, join mode, color and pending join
 * requests. The mutators keep three rules: the owner is always a member, the owner is never
 * denied, and every denied player is a member. read and write convert a team to and from an NBT
 * compound. write always uses schema 2, and read also accepts schema 1, using defaults for the
 * later fields. copy makes an independent copy through that round trip.
 */
package mekanism.cloudworks.common.team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraftforge.common.util.Constants;

public final class CloudworksTeam {

    /**
     * This is the version that write stamps. read accepts versions 1 through this value and reads
     * join mode, color and requests only from version 2 on.
     */
    private static final int SCHEMA = 2;

    public enum JoinMode {
        AUTO_JOIN,
        APPROVAL,
        DISABLED
    }

    private final UUID id;
    private String name;
    private UUID owner;
    /**
     * Keyed by player id. Insertion order is kept, so written lists and members() come out in join
     * order.
     */
    private final Map<UUID, CloudworksTeamMember> members = new LinkedHashMap<>();
    /**
     * Holds members who are refused access. It never holds the owner, and allowed() skips it for
     * the owner in any case.
     */
    private final Set<UUID> denied = new LinkedHashSet<>();
    /**
     * Never null, because the setter turns null into an empty string.
     */
    private String ftbBinding = "";
    private boolean dissolving;
    private JoinMode joinMode = JoinMode.APPROVAL;
    /**
     * The default color. It stays in place when a schema 1 tag, or a tag without a color key, is
     * read.
     */
    private int color = 0xFF4F7FFF;
    /**
     * Players asking to join, keyed by id. They are not members until approve moves them across.
     */
    private final Map<UUID, CloudworksTeamMember> requests = new LinkedHashMap<>();

    /**
     * Seeds the member map with the owner, whose display name is the UUID string until a later
     * addMember or setOnline supplies a real name.
     */
    CloudworksTeam(UUID id, String name, UUID owner) {
        this.id = Objects.requireNonNull(id);
        this.name = checkedName(name);
        this.owner = Objects.requireNonNull(owner);
        addMember(owner, owner.toString(), false);
    }

    /**
     * Rebuilds a team from a tag made by write. It throws IllegalArgumentException on a missing or
     * mistyped header field, a list with the wrong entry type, a schema outside 1..SCHEMA, a
     * duplicate member, an owner absent from the members, or a denied entry that is not a
     * non-owner member. UUID.fromString also throws IllegalArgumentException on malformed ids.
     */
    static CloudworksTeam read(NBTTagCompound tag) {
        for (String key : new String[]{"id", "owner", "name", "ftbBinding"}) {
            if (!tag.func_150297_b(key, Constants.NBT.TAG_STRING)) {
                throw new IllegalArgumentException("Invalid team field " + key);
            }
        }
        if (!tag.func_150297_b("schema", Constants.NBT.TAG_INT) || !tag.func_150297_b("dissolving", Constants.NBT.TAG_BYTE)) {
            throw new IllegalArgumentException("Invalid team header");
        }
        requireList(tag, "members", Constants.NBT.TAG_COMPOUND);
        requireList(tag, "denied", Constants.NBT.TAG_STRING);
        int schema = tag.func_74762_e("schema");
        if (schema < 1 || schema > SCHEMA) {
            throw new IllegalArgumentException("Invalid Cloudworks team schema");
        }
        UUID id = UUID.fromString(tag.func_74779_i("id"));
        UUID owner = UUID.fromString(tag.func_74779_i("owner"));
        CloudworksTeam team = new CloudworksTeam(id, tag.func_74779_i("name"), owner);
        // The constructor already added the owner. Clearing lets the stored list alone define
        // membership and its order, and the check after the loop confirms that the owner was
        // stored.
        team.members.clear();
        NBTTagList members = tag.func_150295_c("members", Constants.NBT.TAG_COMPOUND);
        for (int i = 0; i < members.func_74745_c(); i++) {
            NBTTagCompound member = members.func_150305_b(i);
            if (!member.func_150297_b("id", Constants.NBT.TAG_STRING) || !member.func_150297_b("name", Constants.NBT.TAG_STRING)) {
                throw new IllegalArgumentException("Invalid team member");
            }
            UUID memberId = UUID.fromString(member.func_74779_i("id"));
            if (team.contains(memberId)) {
                throw new IllegalArgumentException("Duplicate team member");
            }
            team.addMember(memberId, member.func_74779_i("name"), false);
        }
        if (!team.members.containsKey(owner)) {
            throw new IllegalArgumentException("Team owner is not a member");
        }
        NBTTagList denied = tag.func_150295_c("denied", Constants.NBT.TAG_STRING);
        for (int i = 0; i < denied.func_74745_c(); i++) {
            UUID player = UUID.fromString(denied.func_150307_f(i));
            // Rejects denied entries for players who are not members, and any entry for the owner.
            if (!team.contains(player) || owner.equals(player)) {
                throw new IllegalArgumentException("Invalid team permission");
            }
            team.denied.add(player);
        }
        team.ftbBinding = tag.func_74779_i("ftbBinding");
        team.dissolving = tag.func_74767_n("dissolving");
        // Schema 1 tags lack these keys, so the initializer defaults remain in place.
        if (schema >= 2) {
            if (tag.func_150297_b("joinMode", Constants.NBT.TAG_STRING)) {
                team.joinMode = JoinMode.valueOf(tag.func_74779_i("joinMode"));
            }
            if (tag.func_150297_b("color", Constants.NBT.TAG_INT)) {
                team.color = tag.func_74762_e("color");
            }
            if (tag.func_150297_b("requests", Constants.NBT.TAG_LIST)) {
                NBTTagList requestList = tag.func_150295_c("requests", Constants.NBT.TAG_COMPOUND);
                for (int i = 0; i < requestList.func_74745_c(); i++) {
                    NBTTagCompound request = requestList.func_150305_b(i);
                    UUID requestId = UUID.fromString(request.func_74779_i("id"));
                    team.requests.put(requestId, new CloudworksTeamMember(requestId, request.func_74779_i("name"), false));
                }
            }
        }
        return team;
    }

    /**
     * Writes every field and list, empty ones included. An empty list still passes requireList
     * when it is read back.
     */
    NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("schema", SCHEMA);
        tag.func_74778_a("id", id.toString());
        tag.func_74778_a("name", name);
        tag.func_74778_a("owner", owner.toString());
        tag.func_74778_a("ftbBinding", ftbBinding == null ? "" : ftbBinding);
        tag.func_74757_a("dissolving", dissolving);
        tag.func_74778_a("joinMode", joinMode.name());
        tag.func_74768_a("color", color);
        NBTTagList memberList = new NBTTagList();
        for (CloudworksTeamMember member : members.values()) {
            NBTTagCompound value = new NBTTagCompound();
            value.func_74778_a("id", member.id().toString());
            value.func_74778_a("name", member.name());
            memberList.func_74742_a(value);
        }
        tag.func_74782_a("members", memberList);
        NBTTagList deniedList = new NBTTagList();
        for (UUID player : denied) {
            deniedList.func_74742_a(new NBTTagString(player.toString()));
        }
        tag.func_74782_a("denied", deniedList);
        NBTTagList requestList = new NBTTagList();
        for (CloudworksTeamMember request : requests.values()) {
            NBTTagCompound value = new NBTTagCompound();
            value.func_74778_a("id", request.id().toString());
            value.func_74778_a("name", request.name());
            requestList.func_74742_a(value);
        }
        tag.func_74782_a("requests", requestList);
        return tag;
    }

    UUID id() {
        return id;
    }

    String name() {
        return name;
    }

    /**
     * Throws IllegalArgumentException on an invalid name and leaves the old name unchanged.
     */
    void rename(String value) {
        name = checkedName(value);
    }

    UUID owner() {
        return owner;
    }

    /**
     * Transfers ownership. The new owner is added as a member if absent and removed from the
     * denied set. The previous owner stays a member and can be denied or removed afterwards.
     */
    void owner(UUID value) {
        owner = Objects.requireNonNull(value);
        if (!members.containsKey(value)) {
            addMember(value, value.toString(), false);
        }
        denied.remove(value);
    }

    String ftbBinding() {
        return ftbBinding;
    }

    void ftbBinding(String value) {
        ftbBinding = value == null ? "" : value;
    }

    /**
     * Adds or replaces a member record. A null or empty name keeps the previous display name, or
     * the UUID string for a new player. For example, addMember(p, "", true) for an existing "Alex"
     * stores "Alex" as online.
     */
    void addMember(UUID player, String name, boolean online) {
        CloudworksTeamMember previous = members.get(player);
        String display = name == null || name.isEmpty() ? (previous == null ? player.toString() : previous.name()) : name;
        members.put(player, new CloudworksTeamMember(player, display, online));
        // Keeps the owner off the denied set, even if a record for the owner is replaced.
        if (owner.equals(player)) {
            denied.remove(player);
        }
    }

    /**
     * Only updates existing members and ignores other players. A null or empty name keeps the
     * stored one.
     */
    void setOnline(UUID player, boolean online, String name) {
        CloudworksTeamMember previous = members.get(player);
        if (previous == null) {
            return;
        }
        members.put(player, new CloudworksTeamMember(player, name == null || name.isEmpty() ? previous.name() : name, online));
    }

    void removeMember(UUID player) {
        // A null player and the owner are ignored, so the owner can never be removed here. A
        // removed player's denial is dropped with them.
        if (player == null || owner.equals(player)) {
            return;
        }
        members.remove(player);
        denied.remove(player);
    }

    boolean contains(UUID player) {
        return members.containsKey(player);
    }

    boolean allowed(UUID player) {
        return contains(player) && (owner.equals(player) || !denied.contains(player));
    }

    /**
     * Returns true only when the denied set changed. Allowing removes the player, and denying adds
     * them. Non-members and the owner always give false, and so does denying a player who is
     * already denied.
     */
    boolean setAllowed(UUID player, boolean allowed) {
        if (!contains(player) || owner.equals(player)) {
            return false;
        }
        return allowed ? denied.remove(player) : denied.add(player);
    }

    /**
     * Reports whether any member other than excluding is online. Passing null excludes nobody.
     */
    boolean anyOnline(UUID excluding) {
        for (CloudworksTeamMember member : members.values()) {
            if ((excluding == null || !excluding.equals(member.id())) && member.online()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns snapshots, so callers cannot change the team's state through the results.
     */
    List<CloudworksTeamMember> members() {
        return Collections.unmodifiableList(new ArrayList<>(members.values()));
    }

    Set<UUID> memberIds() {
        return new LinkedHashSet<>(members.keySet());
    }

    Set<UUID> deniedIds() {
        return new LinkedHashSet<>(denied);
    }

    /**
     * Makes a deep copy by writing and reading back, which also runs every check in read.
     */
    CloudworksTeam copy() {
        return read(write());
    }

    boolean dissolving() {
        return dissolving;
    }

    /**
     * Sets the flag and drops pending requests. Members and the denied set are left as they are.
     */
    void dissolve() {
        dissolving = true;
        requests.clear();
    }

    JoinMode joinMode() {
        return joinMode;
    }

    void joinMode(JoinMode mode) {
        joinMode = Objects.requireNonNull(mode);
    }

    int color() {
        return color;
    }

    void color(int value) {
        color = value;
    }

    /**
     * Rejects current members and players who already have a request. The name is stored as given,
     * without checkedName.
     */
    boolean request(UUID player, String name) {
        if (contains(player) || requests.containsKey(player)) {
            return false;
        }
        requests.put(player, new CloudworksTeamMember(player, name, false));
        return true;
    }

    /**
     * Moves a pending request into the members as offline, under the requested name or, if that is
     * empty, the UUID string. It returns false if there was no request.
     */
    boolean approve(UUID player) {
        CloudworksTeamMember request = requests.remove(player);
        if (request == null) {
            return false;
        }
        denied.remove(player);
        addMember(player, request.name(), false);
        return true;
    }

    boolean denyRequest(UUID player) {
        return requests.remove(player) != null;
    }

    /**
     * Returns a read-only view, so later requests and approvals show through it.
     */
    Map<UUID, CloudworksTeamMember> requests() {
        return Collections.unmodifiableMap(requests);
    }

    /**
     * Rejects null or blank names, names longer than 64 characters before trimming, and code
     * points below 32, 127 and 167. It returns the trimmed text, so "  Base  " becomes "Base".
     */
    public static String checkedName(String name) {
        if (name == null || name.trim().isEmpty() || name.length() > 64 || name.chars().anyMatch(c -> c < 32 || c == 127 || c == 167)) {
            throw new IllegalArgumentException("cloudworks.error.name");
        }
        return name.trim();
    }

    /**
     * Requires key to hold an NBT list whose entries are elementType. An empty list is accepted
     * whatever element type it reports.
     */
    private static void requireList(NBTTagCompound tag, String key, int elementType) {
        if (!tag.func_150297_b(key, Constants.NBT.TAG_LIST)) {
            throw new IllegalArgumentException("Invalid team list " + key);
        }
        NBTTagList list = (NBTTagList) tag.func_74781_a(key);
        if (!list.func_82582_d() && list.func_150303_d() != elementType) {
            throw new IllegalArgumentException("Invalid team list entries " + key);
        }
    }
}
