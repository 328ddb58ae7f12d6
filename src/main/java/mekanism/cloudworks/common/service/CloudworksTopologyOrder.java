/*
 * Sorts a production line's machines so each follows every machine feeding it through an enabled
 * link, using Kahn's algorithm. Indegree counts and adjacency lists are built first; nodes with no
 * pending inputs then drain from a queue, and each emission lowers its successors' counts.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.data.ProductionLineLink;

public final class CloudworksTopologyOrder {

    private CloudworksTopologyOrder() {
    }

    public static List<MachineNodeData> order(final ProductionLineData line) {
        final Map<UUID, MachineNodeData> nodes = new HashMap<>();
        final Map<UUID, Integer> indegree = new HashMap<>();
        final Map<UUID, List<UUID>> outgoing = new HashMap<>();
        for (final MachineNodeData node : line.machines()) {
            nodes.put(node.nodeId(), node);
            indegree.put(node.nodeId(), 0);
            outgoing.put(node.nodeId(), new ArrayList<>());
        }
        for (final ProductionLineLink link : line.links()) {
            // Disabled links and links naming absent machines are skipped so they never hold a
            // node back; a duplicated link is counted twice in both maps, so the counts still
            // cancel.
            if (link.enabled() && nodes.containsKey(link.sourceNode()) && nodes.containsKey(link.targetNode())) {
                outgoing.get(link.sourceNode()).add(link.targetNode());
                indegree.put(link.targetNode(), indegree.get(link.targetNode()) + 1);
            }
        }
        final ArrayDeque<UUID> ready = new ArrayDeque<>();
        // Independent starting nodes are queued in HashMap iteration order, not the line's machine
        // order.
        indegree.forEach((id, value) -> {
            if (value == 0) {
                ready.add(id);
            }
        });
        final List<MachineNodeData> result = new ArrayList<>();
        while (!ready.isEmpty()) {
            final UUID id = ready.removeFirst();
            result.add(nodes.get(id));
            for (final UUID next : outgoing.get(id)) {
                final int remaining = indegree.compute(next, (ignored, value) -> value - 1);
                // A node is queued once its last enabled source has been emitted.
                if (remaining == 0) {
                    ready.add(next);
                }
            }
        }
        // A cycle leaves some nodes unvisited; no valid order exists then
        return result.size() == nodes.size() ? result : Collections.emptyList();
    }
}
