/*
 * Computes the editor footprint of each node in a CloudworksLineDraft and changes node positions.
 * Every node is WIDTH wide. Machine height follows its slot count, channel height follows the
 * number of distinct resource codec ids, and auxiliary nodes use a fixed height. canMove builds
 * rectangles for all nodes, splits them into selected and unselected, and checks bounds and
 * overlap at the shifted position; move calls it before changing anything. remove and selection
 * filter nodes by id and keep links consistent with the nodes that remain.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceCodecRegistry;
import mekanism.cloudworks.api.CloudworksAreaGeometry;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.common.network.CloudworksLineDraftCodec;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;

/**
 * Editor geometry of the nodes in a production-line draft: fixed node width, node heights, grid snapping and collision-checked moves.
 */
public final class CloudworksDraftGeometry {

    public static final int WIDTH = 132;
    public static final int GRID = 24;
    /**
     * Height of a node with zero rows; reused for environment source channels and as the floor for
     * auxiliary nodes.
     */
    public static final int ENVIRONMENT_SOURCE_HEIGHT = CloudworksAreaGeometry.nodeHeight(0);

    private CloudworksDraftGeometry() {
    }

    public static int height(final CloudworksLineDraft.Machine machine) {
        final MachineSlotLayout slots = CloudworksNodeMechanisms.slots(machine);
        // A machine with no slot layout is sized as if it had zero slots.
        return CloudworksAreaGeometry.nodeHeight(slots == null ? 0 : slots.slots().size());
    }

    public static int channelHeight(final CloudworksLineDraft.Channel channel) {
        if (CloudworksNodeEnvironment.source(channel.archetypeId)) {
            return ENVIRONMENT_SOURCE_HEIGHT;
        }
        // Each codec counts once, whether it is registered globally or only used by a resource on
        // this channel, with the id's string form as the deduplication key.
        final Set<String> codecs = new HashSet<>();
        QIOResourceCodecRegistry.INSTANCE.getCodecs().keySet().forEach(codec -> codecs.add(codec.toString()));
        channel.resources.forEach(resource -> codecs.add(resource.descriptor.getCodecId().toString()));
        return CloudworksAreaGeometry.nodeHeight(codecs.size());
    }

    public static int snap(final double position) {
        // Rounds to the nearest multiple of GRID: 35 / 24 ≈ 1.46 rounds to 1, giving 24, and 37 /
        // 24 ≈ 1.54 rounds to 2, giving 48.
        return (int) Math.round(position / GRID) * GRID;
    }

    /**
     * Whether every selected node exists, stays within the coordinate bounds and does not overlap any unselected node after being moved.
     */
    public static boolean canMove(final CloudworksLineDraft draft, final Set<UUID> ids, final int dx, final int dy) {
        // Collects every id in the draft, so a selected id that matches no node makes the move
        // fail.
        final Set<UUID> present = new HashSet<>();
        final List<Rect> selected = new ArrayList<>();
        final List<Rect> rest = new ArrayList<>();
        for (final CloudworksLineDraft.Machine machine : draft.machines) {
            final Rect rect = new Rect(machine.id, machine.x, machine.y, height(machine));
            (ids.contains(machine.id) ? selected : rest).add(rect);
            present.add(machine.id);
        }
        for (final CloudworksLineDraft.Channel channel : draft.channels) {
            final Rect rect = new Rect(channel.id, channel.x, channel.y, channelHeight(channel));
            (ids.contains(channel.id) ? selected : rest).add(rect);
            present.add(channel.id);
        }
        for (final CloudworksLineDraft.Auxiliary auxiliary : draft.auxiliaries) {
            // Auxiliary nodes take the larger of the empty-node height and the height of a one-row
            // node.
            final Rect rect = new Rect(auxiliary.id, auxiliary.x, auxiliary.y, Math.max(ENVIRONMENT_SOURCE_HEIGHT, CloudworksAreaGeometry.nodeHeight(1)));
            (ids.contains(auxiliary.id) ? selected : rest).add(rect);
            present.add(auxiliary.id);
        }
        // An empty selection is refused rather than treated as a trivially valid move.
        if (ids.isEmpty() || !present.containsAll(ids)) {
            return false;
        }
        for (final Rect moved : selected) {
            // Widened to long so a large offset cannot overflow before the ±1,000,000 bound is
            // checked.
            final long x = (long) moved.x + dx;
            final long y = (long) moved.y + dy;
            if (Math.abs(x) > 1000000L || Math.abs(y) > 1000000L) {
                return false;
            }
            // Selected nodes are compared only with unselected ones, because they all shift by the
            // same amount and keep their layout relative to each other.
            for (final Rect other : rest) {
                // Strict comparisons mean rectangles that only share an edge do not collide; for
                // example, nodes at x 0 and x 132 with the same y pass.
                if (x < other.x + WIDTH && x + WIDTH > other.x && y < other.y + other.height && y + moved.height > other.y) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Throws before touching any coordinate when canMove fails, so the draft is never left with
     * only some nodes shifted.
     */
    public static void move(final CloudworksLineDraft draft, final Set<UUID> ids, final int dx, final int dy) {
        if (!canMove(draft, ids, dx, dy)) {
            throw new IllegalStateException("cloudworks.error.node_collision");
        }
        for (final CloudworksLineDraft.Machine machine : draft.machines) {
            if (ids.contains(machine.id)) {
                machine.x += dx;
                machine.y += dy;
            }
        }
        for (final CloudworksLineDraft.Channel channel : draft.channels) {
            if (ids.contains(channel.id)) {
                channel.x += dx;
                channel.y += dy;
            }
        }
        for (final CloudworksLineDraft.Auxiliary auxiliary : draft.auxiliaries) {
            if (ids.contains(auxiliary.id)) {
                auxiliary.x += dx;
                auxiliary.y += dy;
            }
        }
    }

    public static void remove(final CloudworksLineDraft draft, final Set<UUID> ids) {
        draft.machines.removeIf(machine -> ids.contains(machine.id));
        draft.channels.removeIf(channel -> ids.contains(channel.id));
        draft.auxiliaries.removeIf(auxiliary -> ids.contains(auxiliary.id));
        // Links with either end on a removed node are dropped too, so no remaining link names a
        // missing node.
        draft.links.removeIf(wire -> ids.contains(wire.source) || ids.contains(wire.target));
    }

    /**
     * Filters the draft returned by CloudworksLineDraftCodec.copy rather than draft itself, and
     * keeps only links whose source and target are both selected.
     */
    public static CloudworksLineDraft selection(final CloudworksLineDraft draft, final Set<UUID> ids) {
        final CloudworksLineDraft result = CloudworksLineDraftCodec.copy(draft);
        result.machines.removeIf(machine -> !ids.contains(machine.id));
        result.channels.removeIf(channel -> !ids.contains(channel.id));
        result.auxiliaries.removeIf(auxiliary -> !ids.contains(auxiliary.id));
        result.links.removeIf(wire -> !ids.contains(wire.source) || !ids.contains(wire.target));
        return result;
    }

    /**
     * Position and height of one node for collision checks; its width is always WIDTH.
     */
    private static final class Rect {
        final UUID id;
        final int x;
        final int y;
        final int height;

        Rect(final UUID id, final int x, final int y, final int height) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.height = height;
        }
    }
}
