/*
 * Describes an auxiliary node for the GUI network data. It keeps an item string, a position, an
 * active flag, input summaries and ports. The base class receives empty output, template and
 * branch lists and a null thermal state.
 */
package mekanism.cloudworks.common.network.data.node;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mekanism.cloudworks.common.network.data.CloudworksGuiData;

public final class AuxiliaryNode extends Node {

    public final String auxiliaryItem;

    public AuxiliaryNode(final UUID id, final String state, final String auxiliaryItem,
            final int x, final int z, final boolean active,
            final List<CloudworksGuiData.ResourceSummary> input,
            final List<CloudworksGuiData.Port> ports) {
        super(id, state, x, z, active, input, Collections.emptyList(),
                Collections.emptyList(), ports, null, Collections.emptyList());
        this.auxiliaryItem = auxiliaryItem;
    }

    @Override
    public Kind kind() {
        return Kind.AUXILIARY;
    }

    /**
     * Copies every field into a new node at the given coordinates, so moving a node never changes
     * this immutable instance.
     */
    @Override
    public Node at(final int x, final int z) {
        return new AuxiliaryNode(this.id, this.state, this.auxiliaryItem, x, z, this.active,
                this.input, this.ports);
    }
}
