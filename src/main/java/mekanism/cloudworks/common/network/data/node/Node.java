/*
 * Serves as the immutable base for network nodes sent to the GUI. Each subclass decides which
 * lists it fills, and the constructor here copies every list it receives. kind() tells callers
 * which subclass they hold. at() returns a moved copy instead of changing x or z, because all
 * fields are final.
 */
package mekanism.cloudworks.common.network.data.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mekanism.cloudworks.common.data.CloudworksThermalState;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;

public abstract class Node {

    public enum Kind {
        MACHINE, AUXILIARY, CHANNEL;
    }

    public final UUID id;
    public final String state;
    public final int x, z;
    public final boolean active;
    public final List<CloudworksGuiData.ResourceSummary> input;
    public final List<CloudworksGuiData.ResourceSummary> output;
    public final List<CloudworksGuiData.ResourceSummary> templates;
    public final List<CloudworksGuiData.Port> ports;
    public final CloudworksThermalState thermal;
    public final List<CloudworksGuiData.ExecutionBranch> branches;

    /**
     * Package-private, so only classes in this package can create nodes. id, state and thermal are
     * stored exactly as given and may be null.
     */
    Node(final UUID id, final String state, final int x, final int z,
            final boolean active, final List<CloudworksGuiData.ResourceSummary> input,
            final List<CloudworksGuiData.ResourceSummary> output,
            final List<CloudworksGuiData.ResourceSummary> templates,
            final List<CloudworksGuiData.Port> ports, final CloudworksThermalState thermal,
            final List<CloudworksGuiData.ExecutionBranch> branches) {
        this.id = id;
        this.state = state;
        this.x = x;
        this.z = z;
        this.active = active;
        this.input = safe(input);
        this.output = safe(output);
        this.templates = safe(templates);
        this.ports = safe(ports);
        this.thermal = thermal;
        this.branches = safe(branches);
    }

    /**
     * Turns null into an empty list. Otherwise it copies the values into a new ArrayList wrapped
     * read-only, so later changes to the caller's list do not show here and callers cannot change
     * the node's lists.
     */
    private static <T> List<T> safe(final List<T> values) {
        return values == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(values));
    }

    public abstract Kind kind();

    /**
     * Implementations keep every field except x and z.
     */
    public abstract Node at(int x, int z);
}
