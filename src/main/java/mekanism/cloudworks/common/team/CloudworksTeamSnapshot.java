/*
 * Holds a read-only view of one team: id, name, owner, member list, member and denied id sets,
 * binding string, dissolving flag, join mode, colour and pending requests keyed by player id. The
 * constructor copies each collection and wraps the copy as unmodifiable, so later changes to the
 * caller's collections do not reach the snapshot. One shared empty instance, with null id and
 * owner, is returned by empty(). allowed() combines owner, membership and the denied set into a
 * single access check.
 */
package mekanism.cloudworks.common.team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Immutable team value. */
public final class CloudworksTeamSnapshot {
	/**
	 * The empty snapshot has no owner and no members, so allowed() is false for every player.
	 */
	private static final CloudworksTeamSnapshot EMPTY = new CloudworksTeamSnapshot(null, "", null, Collections.emptyList(),
			Collections.emptySet(), Collections.emptySet(), "", false, CloudworksTeam.JoinMode.DISABLED, 0, Collections.emptyMap());
	private final UUID id, owner;
	private final String name;
	private final List<CloudworksTeamMember> members;
	private final Set<UUID> memberIds, denied;
	public final String ftbBinding;
	public final boolean dissolving;
	public final CloudworksTeam.JoinMode joinMode;
	public final int color;
	private final Map<UUID, CloudworksTeamMember> requests;

	CloudworksTeamSnapshot(UUID id, String name, UUID owner, List<CloudworksTeamMember> members,
						   Set<UUID> memberIds, Set<UUID> denied, String ftbBinding, boolean dissolving, CloudworksTeam.JoinMode joinMode, int color,
						   Map<UUID, CloudworksTeamMember> requests) {
		this.id = id;
		// A null name becomes the empty string, so name() never returns null.
		this.name = name == null ? "" : name;
		this.owner = owner;
		this.members = Collections.unmodifiableList(new ArrayList<>(members));
		this.memberIds = Collections.unmodifiableSet(new LinkedHashSet<>(memberIds));
		this.denied = Collections.unmodifiableSet(new LinkedHashSet<>(denied));
		this.ftbBinding = ftbBinding;
		this.dissolving = dissolving;
		this.joinMode = joinMode;
		this.color = color;
		this.requests = Collections.unmodifiableMap(new LinkedHashMap<>(requests));
	}

	static CloudworksTeamSnapshot empty() {
		return EMPTY;
	}

	public UUID id() {
		return id;
	}

	public String name() {
		return name;
	}

	public UUID owner() {
		return owner;
	}

	public List<CloudworksTeamMember> members() {
		return members;
	}

	public boolean contains(UUID player) {
		return memberIds.contains(player);
	}

	public boolean allowed(UUID player) {
		// && binds tighter than ||, so the owner passes even when listed in denied, while anyone
		// else must be in memberIds and absent from denied; a member who is also denied gets
		// false.
		return owner != null && owner.equals(player) || contains(player) && !denied.contains(player);
	}

	public Map<UUID, CloudworksTeamMember> requests() {
		return requests;
	}
}
