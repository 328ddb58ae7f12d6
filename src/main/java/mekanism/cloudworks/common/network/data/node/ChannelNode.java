/*
 * Describes a channel node snapshot. Its contents are stored in the base class's input list, and
 * an archetype id and a non-negative area hit count sit alongside them. The other base lists are
 * empty and the thermal state is null.
 */
package mekanism.cloudworks.common.network.data.node;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mekanism.cloudworks.common.network.data.CloudworksGuiData;

public final class ChannelNode extends Node {

    public final String archetypeId;
    public final int areaHits;

    public ChannelNode(final UUID id, final String state, final String archetypeId,
            final int x, final int z, final boolean active,
            final List<CloudworksGuiData.ResourceSummary> contents, final int areaHits) {
        super(id, state, x, z, active, contents, Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), null, Collections.emptyList());
        // This check runs only after super has copied the lists. Zero is accepted; any negative
        // count throws.
        if (areaHits < 0) {
            throw new IllegalArgumentException("Negative area hit count");
        }
        this.archetypeId = archetypeId;
        this.areaHits = areaHits;
    }

    @Override
    public Kind kind() {
        return Kind.CHANNEL;
    }

    /**
     * Passes the stored input back in as contents, so the copy at the new coordinates keeps the
     * same contents and hit count.
     */
    @Override
    public Node at(final int x, final int z) {
        return new ChannelNode(this.id, this.state, this.archetypeId, x, z, this.active,
                this.input, this.areaHits);
    }
}
