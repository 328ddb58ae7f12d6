/*
 * Captures a production line's machines and links once, so that a module context can be built for
 * each machine without walking the line's links again. The constructor converts every node into an
 * API MachineNode and files every link under the nodes it touches. forMachine then hands the
 * shared node list, plus that machine's own links, to CloudworksModuleBinding.context.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.module.MachineContextSnapshot;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.data.ProductionLineLink;

/**
 * A read-only snapshot of a production line's machines and links, used to build per-machine module contexts.
 */
public final class CloudworksModuleContexts {
    private final ProductionLineData line;
    private final MachineContextSnapshot.MachineNodes machines;
    /**
     * Maps each node id to the links that start or end at it. A link between two different nodes
     * is listed under both of them.
     */
    private final Map<UUID, List<MachineContextSnapshot.Link>> incident = new HashMap<>();

    private CloudworksModuleContexts(ProductionLineData line) {
        this.line = line;
        java.util.List<MachineContextSnapshot.MachineNode> nodes = new java.util.ArrayList<>();
        // A null line gives an empty node list and no links, and forMachine then only returns
        // empty snapshots.
        if (line != null) {
            for (MachineNodeData node : line.machines()) {
                nodes.add(new MachineContextSnapshot.MachineNode(node.nodeId(), node.machine(), node.active(), node.machineCount()));
            }
            for (ProductionLineLink link : line.links()) {
                MachineContextSnapshot.Link api = new MachineContextSnapshot.Link(link.linkId(), link.sourceNode(),
                        link.sourcePort(), link.targetNode(), link.targetPort(), link.enabled(), link.ratio());
                incident.computeIfAbsent(link.sourceNode(), ignored -> new ArrayList<>()).add(api);
                // A link whose source and target are the same node is added only once, so it is
                // not listed twice under that node.
                if (!link.sourceNode().equals(link.targetNode())) {
                    incident.computeIfAbsent(link.targetNode(), ignored -> new ArrayList<>()).add(api);
                }
            }
        }
        machines = new MachineContextSnapshot.MachineNodes(nodes);
        // The lists are wrapped as read-only only after every link has been added, because
        // computeIfAbsent must be able to append to them during the loop.
        incident.replaceAll((ignored, values) -> Collections.unmodifiableList(values));
    }

    public static CloudworksModuleContexts capture(ProductionLineData line) {
        return new CloudworksModuleContexts(line);
    }

    /**
     * A machine that touches no links receives an empty list instead of null.
     */
    public MachineContextSnapshot forMachine(MachineNodeData machine, CloudworksGenerationContext environment) {
        if (line == null || machine == null) {
            return MachineContextSnapshot.empty(environment);
        }
        return CloudworksModuleBinding.context(line, machine, environment, machines,
                incident.getOrDefault(machine.nodeId(), Collections.emptyList()));
    }
}
