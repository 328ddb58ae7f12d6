/*
 * Checks a production line and returns the first problem found as a Result whose reason text
 * errorKey turns into an editor message key. validate puts every machine, channel and auxiliary
 * node id into one adjacency map, so an id reused across kinds is caught. It then walks the links,
 * checking ports, roles, codecs, ratios and filters, and records a directed edge for each accepted
 * enabled link except heat links. Per-port use counts are shared across all links to enforce
 * single-connection machine slots, and a final depth-first search over the map rejects cycles.
 */
package mekanism.cloudworks.common.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceCodecRegistry;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.node.CloudworksAuxiliaryNodeType;
import mekanism.cloudworks.api.node.CloudworksPortDefinition;
import mekanism.cloudworks.common.data.CloudworksAuxiliaryNodeData;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.data.ProductionLineLink;
import mekanism.cloudworks.common.registry.CloudworksAuxiliaryNodeRegistry;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetype;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;

public final class CloudworksTopologyValidator {

    private CloudworksTopologyValidator() {
    }

    /**
     * Checks run in a fixed order and the first failure returns at once, so a line with several
     * faults reports only the earliest; for example a duplicate node id hides a cycle elsewhere.
     */
    public static Result validate(ProductionLineData line) {
        // Keys are node ids of all three kinds and values their successors; sharing one map is
        // what makes a channel or auxiliary id equal to a machine id fail putIfAbsent.
        Map<UUID, Set<UUID>> graph = new HashMap<>();
        Set<UUID> linkIds = new HashSet<>();
        // Keys have the form nodeId:portId; source and target uses are counted in separate maps,
        // so a port used once as a source and once as a target does not trip the limit.
        Map<String, Integer> sourcePortUse = new HashMap<>();
        Map<String, Integer> targetPortUse = new HashMap<>();
        Set<UUID> machineIds = new HashSet<>();
        for (MachineNodeData node : line.machines()) {
            if (!machineIds.add(node.nodeId())) {
                return Result.invalid("duplicate machine node id");
            }
            graph.put(node.nodeId(), new HashSet<>());
        }
        // Only plain channels, those with an empty archetype id, count toward the one-input and
        // one-output limit; special archetype channels are exempt.
        int receiving = 0, sending = 0;
        for (CloudworksChannelNode channel : line.channels()) {
            // A non-null previous value means the id is already taken, by a machine or an earlier
            // channel; the message tells the two apart.
            if (graph.putIfAbsent(channel.id(), new HashSet<>()) != null) {
                return Result.invalid(machineIds.contains(channel.id())
                      ? "channel id collides with a machine node id" : "duplicate channel id");
            }
            if (channel.archetypeId().isEmpty() && channel.mode() == CloudworksChannelNode.Mode.RECEIVE_INPUT) {
                receiving++;
            }
            if (channel.archetypeId().isEmpty() && channel.mode() == CloudworksChannelNode.Mode.SEND_OUTPUT) {
                sending++;
            }
            // For input modes the declared amounts must fit in the buffer; addExact throws instead
            // of wrapping, because a wrapped negative sum, e.g. from two amounts of
            // Long.MAX_VALUE, would pass the capacity test.
            if (channel.mode().input()) {
                long declared = 0;
                try {
                    for (long amount : channel.resources().values()) {
                        declared = Math.addExact(declared, amount);
                    }
                } catch (ArithmeticException overflow) {
                    return Result.invalid("channel manifest overflow");
                }
                if (declared > channel.buffer().capacity()) {
                    return Result.invalid("channel manifest exceeds buffer");
                }
            }
        }
        for (CloudworksAuxiliaryNodeData auxiliary : line.auxiliaries()) {
            if (graph.putIfAbsent(auxiliary.nodeId(), new HashSet<>()) != null) {
                return Result.invalid("duplicate auxiliary node id");
            }
            if (CloudworksAuxiliaryNodeRegistry.byItem(auxiliary.type()) == null) {
                return Result.invalid("unknown auxiliary node type");
            }
            if (auxiliary.input().total() > auxiliary.input().capacity()) {
                return Result.invalid("auxiliary input exceeds capacity");
            }
            // Each linked target must name a machine; a channel or another auxiliary is rejected.
            for (UUID target : auxiliary.linkedTargets()) {
                if (!machineIds.contains(target)) {
                    return Result.invalid("auxiliary target is not a machine");
                }
            }
        }
        if (receiving > 1) {
            return Result.invalid("line has multiple cloud input channels");
        }
        if (sending > 1) {
            return Result.invalid("line has multiple cloud output channels");
        }
        // The direct transfer-link error is deferred until after the cycle search, so a cycle is
        // reported ahead of it.
        boolean forbiddenTransferLink = false;
        for (ProductionLineLink link : line.links()) {
            if (!linkIds.add(link.linkId())) {
                return Result.invalid("duplicate link id");
            }
            CloudworksChannelNode sourceChannel = channel(line, link.sourceNode());
            CloudworksChannelNode targetChannel = channel(line, link.targetNode());
            CloudworksAuxiliaryNodeData sourceAuxiliary = auxiliary(line, link.sourceNode());
            CloudworksAuxiliaryNodeData targetAuxiliary = auxiliary(line, link.targetNode());
            // Special channels pass a null mode, as non-channel ends do; this runs before the
            // enabled check, so a disabled link still sets the flag.
            if (!CloudworksChannelNode.Mode.allowsDirectLink(sourceChannel != null && !sourceChannel.special() ? sourceChannel.mode() : null,
                  targetChannel != null && !targetChannel.special() ? targetChannel.mode() : null)) {
                forbiddenTransferLink = true;
            }
            // Disabled links claim no port and add no edge, so they can neither exceed a
            // connection limit nor close a cycle.
            if (!link.enabled()) {
                continue;
            }
            if (link.resourceFilters().stream().anyMatch(filter -> !filter.isResolved())) {
                return Result.invalid("unresolved link filter");
            }
            // Ports are claimed before the unknown-node check; claimPort returns true for ids that
            // are not machines, so an unknown node is caught just below.
            if (!claimPort(line, link.sourceNode(), link.sourcePort(), sourcePortUse)
                  || !claimPort(line, link.targetNode(), link.targetPort(), targetPortUse)) {
                return Result.invalid("port does not allow multiple connections");
            }
            if (!graph.containsKey(link.sourceNode()) || !graph.containsKey(link.targetNode())) {
                return Result.invalid("link references an unknown node");
            }
            // Any link touching a channel or auxiliary is checked by port definition rather than
            // by machine slot, and only then gets its edge.
            if (sourceChannel != null || targetChannel != null || sourceAuxiliary != null || targetAuxiliary != null) {
                if (!validChannelLink(line, link, sourceChannel, targetChannel)) {
                    return Result.invalid("channel link roles or codecs are incompatible");
                }
                graph.get(link.sourceNode()).add(link.targetNode());
                continue;
            }
            MachineNodeData source = find(line, link.sourceNode());
            MachineNodeData target = find(line, link.targetNode());
            // A frozen end on either side suffices, and the ratio check below is skipped for such
            // links too.
            if (source != null && source.frozenByMissingMod() || target != null && target.frozenByMissingMod()) {
                // Frozen machines keep their edge without any slot validation.
                graph.get(link.sourceNode()).add(link.targetNode());
                continue;
            }
            MachineSlotLayout sourceLayout = source.capabilities().slots();
            MachineSlotLayout targetLayout = target.capabilities().slots();
            if (sourceLayout == null || targetLayout == null) {
                return Result.invalid("machine slot layout is not registered");
            }
            MachineSlotLayout.Slot sourceSlot = sourceLayout.find(link.sourcePort());
            MachineSlotLayout.Slot targetSlot = targetLayout.find(link.targetPort());
            if (sourceSlot == null || targetSlot == null) {
                return Result.invalid("link references an unknown port");
            }
            // The source slot must be exactly OUTPUT, while the target may be any role whose
            // isInput is true.
            if (sourceSlot.role() != MachineSlotLayout.PortRole.OUTPUT || !targetSlot.role().isInput()) {
                return Result.invalid("link roles are incompatible");
            }
            if (!sourceSlot.codecId().equals(targetSlot.codecId())) {
                return Result.invalid("link resource codecs are incompatible");
            }
            // isFinite comes first because NaN fails both comparisons and would otherwise pass;
            // the range is 0 to 1 inclusive.
            if (!Double.isFinite(link.ratio()) || link.ratio() < 0 || link.ratio() > 1) {
                return Result.invalid("link ratio is invalid");
            }
            // Heat links must go from heat_output to heat_input between two distinct machines that
            // both have a thermal plan, with no filters, and they get no edge, so they never take
            // part in the cycle search.
            if (sourceSlot.codecId().equals(CloudworksThermalPlan.HEAT)) {
                if (source.capabilities().thermalPortPlan() == null || target.capabilities().thermalPortPlan() == null
                      || !link.resourceFilters().isEmpty() || source.nodeId().equals(target.nodeId())
                      || !link.sourcePort().equals("heat_output") || !link.targetPort().equals("heat_input")) {
                    return Result.invalid("invalid thermal connection");
                }
                continue;
            }
            graph.get(link.sourceNode()).add(link.targetNode());
            // Every filter must use the source slot's codec; an empty filter list passes.
            if (link.resourceFilters().stream().anyMatch(filter -> !sourceSlot.codecId().equals(filter.getCodecId()))) {
                return Result.invalid("link filter codec is incompatible");
            }
        }
        // visiting holds the current DFS path and visited every node already entered; meeting a
        // node still in visiting means a back edge, hence a cycle.
        Set<UUID> visiting = new HashSet<>();
        Set<UUID> visited = new HashSet<>();
        for (UUID node : graph.keySet()) {
            if (cycle(node, graph, visiting, visited)) {
                return Result.invalid("production line contains a cycle");
            }
        }
        if (forbiddenTransferLink) {
            return Result.invalid("transfer input and transfer output cannot be linked directly");
        }
        return Result.validResult();
    }

    /**
     * Linear scan returning the first machine with that id, or null; channel and auxiliary below
     * work the same way on their own lists.
     */
    private static MachineNodeData find(ProductionLineData line, UUID id) {
        for (MachineNodeData node : line.machines()) {
            if (node.nodeId().equals(id)) {
                return node;
            }
        }
        return null;
    }

    private static CloudworksChannelNode channel(ProductionLineData line, UUID id) {
        for (CloudworksChannelNode value : line.channels()) {
            if (value.id().equals(id)) {
                return value;
            }
        }
        return null;
    }

    private static CloudworksAuxiliaryNodeData auxiliary(ProductionLineData line, UUID id) {
        for (CloudworksAuxiliaryNodeData value : line.auxiliaries()) {
            if (value.nodeId().equals(id)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Resolves both ends through port, then requires an output-capable source, an input-capable
     * target, one shared codec registered with the QIO codec registry, and every filter using that
     * codec; a null end makes the link invalid.
     */
    private static boolean validChannelLink(ProductionLineData line, ProductionLineLink link,
          CloudworksChannelNode source, CloudworksChannelNode target) {
        CloudworksPortDefinition sourcePort = port(line, link.sourceNode(), link.sourcePort(), source);
        CloudworksPortDefinition targetPort = port(line, link.targetNode(), link.targetPort(), target);
        if (sourcePort == null || targetPort == null || !sourcePort.canOutput() || !targetPort.canInput()
              || !sourcePort.codec().equals(targetPort.codec())
              || !QIOResourceCodecRegistry.INSTANCE.isRegistered(sourcePort.codec())
              || link.resourceFilters().stream().anyMatch(filter -> !sourcePort.codec().equals(filter.getCodecId()))) {
            return false;
        }
        // A channel end must resolve to exactly the requested port id.
        if (source != null && !sourcePort.id().equals(link.sourcePort())) {
            return false;
        }
        if (target != null && !targetPort.id().equals(link.targetPort())) {
            return false;
        }
        return true;
    }

    /**
     * A channel uses its archetype's explicit port list if it has one, otherwise its mode's port;
     * any other id is tried as a machine slot, then as an auxiliary's registered type ports, with
     * null when nothing matches.
     */
    private static CloudworksPortDefinition port(ProductionLineData line, UUID nodeId, String portId, CloudworksChannelNode channel) {
        if (channel != null) {
            try {
                // Any RuntimeException from the archetype or mode port lookup becomes null, which
                // validChannelLink treats as an incompatible link instead of letting it escape
                // validate.
                CloudworksSpecialNodeArchetype archetype = CloudworksSpecialNodeArchetypes.get(channel.archetypeId());
                if (archetype != null && archetype.explicitPorts()) {
                    for (CloudworksPortDefinition port : archetype.ports()) {
                        if (port.id().equals(portId)) {
                            return port;
                        }
                    }
                    return null;
                }
                return channel.mode().port(portId);
            } catch (RuntimeException invalidCodec) {
                return null;
            }
        }
        MachineNodeData machine = find(line, nodeId);
        if (machine == null) {
            CloudworksAuxiliaryNodeData auxiliary = auxiliary(line, nodeId);
            if (auxiliary == null) {
                return null;
            }
            CloudworksAuxiliaryNodeType type = CloudworksAuxiliaryNodeRegistry.byItem(auxiliary.type());
            if (type == null) {
                return null;
            }
            for (CloudworksPortDefinition value : type.ports()) {
                if (value.id().equals(portId)) {
                    return value;
                }
            }
            return null;
        }
        MachineSlotLayout layout = machine == null ? null : machine.capabilities().slots();
        MachineSlotLayout.Slot slot = layout == null ? null : layout.find(portId);
        return slot == null ? null : CloudworksPortDefinition.machine(slot);
    }

    /**
     * Counts each use of a machine port and fails once a slot without multipleConnections is used
     * again: the first link to a single slot gets count 1 and passes, the second gets 2 and fails.
     * Ports missing from the layout are not counted.
     */
    private static boolean claimPort(ProductionLineData line, UUID nodeId, String portId, Map<String, Integer> uses) {
        MachineNodeData node = find(line, nodeId);
        if (node == null) {
            return true; // Only machine ports have a connection limit.
        }
        MachineSlotLayout layout = node.capabilities().slots();
        MachineSlotLayout.Slot slot = layout == null ? null : layout.find(portId);
        if (slot == null) {
            return true;
        }
        int count = uses.merge(nodeId + ":" + portId, 1, Integer::sum);
        return slot.multipleConnections() || count == 1;
    }

    /**
     * Returns true on reaching a node still on the current path; a node visited but off the path
     * was fully explored earlier with no cycle, since a found cycle returns at once.
     */
    private static boolean cycle(UUID node, Map<UUID, Set<UUID>> graph, Set<UUID> visiting, Set<UUID> visited) {
        if (visiting.contains(node)) {
            return true;
        }
        if (!visited.add(node)) {
            return false;
        }
        visiting.add(node);
        // graph.get never returns null here because every edge target passed the unknown-node
        // check before its edge was added.
        for (UUID next : graph.get(node)) {
            if (cycle(next, graph, visiting, visited)) {
                return true;
            }
        }
        // Leaving drops the node from the path but keeps it visited, so a diamond where A reaches
        // D through both B and C raises no false cycle.
        visiting.remove(node);
        return false;
    }

    /**
     * Immutable outcome of validate: a valid result carries an empty reason, an invalid one
     * carries the message that errorKey maps.
     */
    public static final class Result {

        private final boolean valid;
        private final String reason;

        private Result(boolean valid, String reason) {
            this.valid = valid;
            this.reason = reason;
        }

        public static Result validResult() {
            return new Result(true, "");
        }

        public static Result invalid(String reason) {
            return new Result(false, reason);
        }

        public boolean valid() {
            return valid;
        }

        public String reason() {
            return reason;
        }

        /**
         * Matches the reason text exactly, so a message changed in validate must be changed here
         * too; reasons with no case, such as the auxiliary-node ones, map to invalid_link.
         */
        public String errorKey() {
            return switch (reason) {
                case "duplicate machine node id" -> "editor_duplicate_machine_id";
                case "duplicate channel id" -> "editor_duplicate_channel_id";
                case "channel id collides with a machine node id" -> "editor_node_id_collision";
                case "line has multiple cloud input channels" -> "editor_duplicate_line_input";
                case "line has multiple cloud output channels" -> "editor_duplicate_line_output";
                case "channel manifest overflow" -> "editor_manifest_overflow";
                case "channel manifest exceeds buffer" -> "editor_manifest_capacity";
                case "duplicate link id" -> "editor_duplicate_link";
                case "unresolved link filter" -> "editor_unresolved_filter";
                case "port does not allow multiple connections" -> "editor_port_connection_limit";
                case "link references an unknown node" -> "editor_link_unknown_node";
                case "channel link roles or codecs are incompatible" -> "editor_channel_link_incompatible";
                case "transfer input and transfer output cannot be linked directly" ->
                    "editor_transfer_channels_direct";
                case "machine slot layout is not registered" -> "editor_machine_layout_missing";
                case "link references an unknown port" -> "editor_link_unknown_port";
                case "link roles are incompatible" -> "editor_link_role_incompatible";
                case "link resource codecs are incompatible" -> "editor_link_codec_incompatible";
                case "invalid thermal connection" -> "editor_thermal_link_invalid";
                case "link filter codec is incompatible" -> "editor_filter_codec_incompatible";
                case "link ratio is invalid" -> "editor_link_ratio_invalid";
                case "production line contains a cycle" -> "editor_topology_cycle";
                default -> "invalid_link";
            };
        }
    }
}
