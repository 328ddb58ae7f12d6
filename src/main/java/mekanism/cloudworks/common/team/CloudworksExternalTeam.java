/*
 * Holds a read-only team description taken from an outside team source, checked when it is built.
 * The binding must be 1 to 128 characters, the name passes CloudworksTeam.checkedName, and the
 * owner must appear among the members.
 */
package mekanism.cloudworks.common.team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class CloudworksExternalTeam {

    public final String binding;
    public final String name;
    public final UUID owner;
    public final List<CloudworksTeamMember> members;

    public CloudworksExternalTeam(String binding, String name, UUID owner, List<CloudworksTeamMember> members) {
        if (binding == null || binding.isEmpty() || binding.length() > 128) {
            throw new IllegalArgumentException("Invalid external team binding");
        }
        this.binding = binding;
        this.name = CloudworksTeam.checkedName(name);
        this.owner = Objects.requireNonNull(owner);
        // The list is copied and then wrapped, so later changes to the caller's list are not seen
        // here.
        this.members = Collections.unmodifiableList(new ArrayList<>(members));
        if (this.members.stream().noneMatch(member -> owner.equals(member.id()))) {
            throw new IllegalArgumentException("External owner is not a member");
        }
    }
}
