/*
 * Describes a full machine node snapshot. Unlike the other node kinds, it forwards output,
 * templates, ports, thermal state and execution branches to the base class. It also adds an
 * identity string and count, progress and duration integers, which the constructor stores without
 * any checks.
 */
package mekanism.cloudworks.common.network.data.node;

import java.util.List;
import java.util.UUID;

import mekanism.cloudworks.common.data.CloudworksThermalState;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;

public final class MachineNode extends Node {

    public final String machineIdentity;
    /**
     * No range checks apply, so progress is not limited by duration and any of these values may be
     * negative or zero.
     */
    public final int count, progress, duration;

    public MachineNode(final UUID id, final String state,
            final String machineIdentity, final int x, final int z,
            final int count, final int progress, final int duration,
            final boolean active, final List<CloudworksGuiData.ResourceSummary> input,
            final List<CloudworksGuiData.ResourceSummary> output,
            final List<CloudworksGuiData.ResourceSummary> templates,
            final List<CloudworksGuiData.Port> ports, final CloudworksThermalState thermal,
            final List<CloudworksGuiData.ExecutionBranch> branches) {
        super(id, state, x, z, active, input, output, templates, ports, thermal, branches);
        this.machineIdentity = machineIdentity;
        this.count = count;
        this.progress = progress;
        this.duration = duration;
    }

    @Override
    public Kind kind() {
        return Kind.MACHINE;
    }

    /**
     * Rebuilds the node with the new x and z. The lists passed on are the base class's read-only
     * copies, and the base constructor copies them again.
     */
    @Override
    public Node at(final int x, final int z) {
        return new MachineNode(this.id, this.state, this.machineIdentity, x, z,
                this.count, this.progress, this.duration, this.active,
                this.input, this.output, this.templates, this.ports, this.thermal, this.branches);
    }
}
