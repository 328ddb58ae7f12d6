/*
 * Captures a structural editor request with the sender's context and later replays it against
 * CloudworksPlayerDataManager while holding that owner's lock. capture resolves a filter resource
 * up front, either from a lookup or from the held item. apply rejects the command if the manager's
 * command revision has moved. It then sends the operation to a manager call or to an edit lambda
 * over the line's data. Every outcome is a message key: saved, stale, not-found, or a key taken
 * from any runtime exception. Bad input raises IllegalArgumentException carrying an editor or
 * link-format key.
 */
package mekanism.cloudworks.common.service;

import java.util.Collections;
import java.util.UUID;
import java.util.function.BiFunction;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.data.ProductionLineLink;
import mekanism.cloudworks.common.network.CloudworksNetwork.Operation;
import mekanism.cloudworks.common.util.CloudworksMessages;

import net.minecraft.item.ItemStack;

/** Structural editor command captured from the sender and applied later under the owner's lock. */
public final class CloudworksStructuralCommand {

    final UUID owner;
    final Operation operation;
    /**
     * For UPDATE_LINK and the filter operations, node holds a link id rather than a machine node
     * id.
     */
    final UUID line, node;
    /**
     * Raw operation argument; its format depends on the operation and is parsed only inside apply.
     */
    final String value;
    /**
     * Revision seen at capture time, compared against manager.commandRevision under the lock.
     */
    final long revision;
    /**
     * Only filled for FILTER_LINK_CHOICE or FILTER_LINK_HELD respectively, so the later apply does
     * not depend on the sender's current state.
     */
    final QIOResourceDescriptor choice, held;
    /**
     * Stays null unless a CREATE command has been applied.
     */
    UUID created;

    private CloudworksStructuralCommand(UUID owner, Operation operation, UUID line, UUID node,
                                        String value, long revision, QIOResourceDescriptor choice, QIOResourceDescriptor held) {
        this.owner = owner; this.operation = operation; this.line = line; this.node = node; this.value = value;
        this.revision = revision; this.choice = choice; this.held = held;
    }
    /**
     * Returns null instead of a command when the operation is FILTER_LINK_HELD and func_190926_b
     * is true for the held stack. The lookup runs only for FILTER_LINK_CHOICE.
     */
    public static CloudworksStructuralCommand capture(UUID owner, Operation operation, UUID line, UUID node,
                                                      String value, long revision,
                                                      BiFunction<UUID,UUID,QIOResourceDescriptor> choiceLookup,
                                                      ItemStack heldStack) {
        QIOResourceDescriptor choice = null, held = null;
        if (operation == Operation.FILTER_LINK_CHOICE) choice = choiceLookup.apply(line, node);
        if (operation == Operation.FILTER_LINK_HELD) {
            if (heldStack.func_190926_b()) return null;
            held = QIOResourceCodecs.item(heldStack);
        }
        return new CloudworksStructuralCommand(owner, operation, line, node, value, revision, choice, held);
    }
    /**
     * Returns true for exactly the operations that apply has a case for; any other operation would
     * reach apply's default branch and yield the editor error key.
     */
    public static boolean asynchronous(Operation operation) {
        switch (operation) {
            case CREATE: case START: case STOP: case RENAME: case DELETE: case LINK: case UNLINK:
            case REMOVE_NODE: case MOVE_NODE: case TOGGLE_NODE: case UPDATE_LINK: case FILTER_LINK_CHOICE:
            case FILTER_LINK_HELD: case FILTER_LINK_CLEAR: case RETURN_CACHE: case CLEAR_NODE_CACHE:
            case INSTALL_UPGRADE: case REMOVE_SPEED: case REMOVE_ENERGY: case LINE_FLOW: case LINE_OFFLINE: return true;
            default: return false;
        }
    }
    public UUID createdLine() { return created; }

    public String apply(CloudworksPlayerDataManager manager) {
        try {
            synchronized (manager.ownerLock(owner)) {
                // For example, a command captured at revision 5 while the manager now reports 6
                // changes nothing and reports stale.
                if (manager.commandRevision(owner) != revision) return "cloudworks.error.stale";
                // Only the boolean-returning manager calls can clear this; the other branches
                // signal failure by throwing.
                boolean applied = true;
                switch (operation) {
                    case CREATE: created = manager.createLine(owner).lineId(); break;
                    case START: applied = manager.toggleLine(owner, line, true); break;
                    case STOP: applied = manager.toggleLine(owner, line, false); break;
                    case RENAME: applied = manager.renameLine(owner, line, value); break;
                    case DELETE: applied = manager.deleteLine(owner, line); break;
                    case LINK: {
                        // Parse before calling addLink, so a malformed spec throws and addLink is
                        // never reached.
                        LinkSpec l = LinkSpec.parse(value);
                        manager.addLink(owner, line, l.sourceNode, l.sourcePort, l.targetNode, l.targetPort, l.priority, l.ratio);
                        break;
                    }
                    // A malformed link id makes UUID.fromString throw, which the outer catch turns
                    // into an error key.
                    case UNLINK: applied = manager.removeLink(owner, line, UUID.fromString(value.trim())); break;
                    case REMOVE_NODE: { manager.removeNode(owner, line, node); break; }
                    case MOVE_NODE:
                        manager.edit(owner, line, d -> {
                            // Value is "x,z", e.g. "12, -40" moves the node to x=12, z=-40. A
                            // value without a comma throws ArrayIndexOutOfBoundsException, also
                            // caught below, and fields past the second are ignored.
                            String[] xy = value.split(",");
                            int x = coordinate(xy[0]), z = coordinate(xy[1]);
                            MachineNodeData n = machine(d, node); if (n != null) n.setPosition(x,z); else throw error();
                        }); break;
                    case TOGGLE_NODE: manager.edit(owner, line, d -> { MachineNodeData n = machine(d, node); if (n == null) throw error(); n.setActive(!n.active()); }); break;
                    case UPDATE_LINK: manager.edit(owner, line, d -> {
                        ProductionLineLink ln = link(d, node); if (ln == null) throw error();
                        // Value is "priority,ratio", e.g. "3,0.5" sets priority 3 and ratio 0.5,
                        // checked only after the link is found.
                        String[] p = value.split(",");
                        if (p.length != 2) throw error();
                        int priority; double ratio;
                        try { priority = Integer.parseInt(p[0].trim()); ratio = Double.parseDouble(p[1].trim()); }
                        catch (NumberFormatException ex) { throw error(); }
                        // Ratio must be finite and within 0 to 1 inclusive, the same range
                        // LinkSpec.parse enforces.
                        if (!Double.isFinite(ratio) || ratio < 0d || ratio > 1d) throw error();
                        ln.setPriority(priority);
                        ln.setRatio(ratio);
                    }); break;
                    case FILTER_LINK_CHOICE: case FILTER_LINK_HELD: case FILTER_LINK_CLEAR: manager.edit(owner, line, d -> {
                        ProductionLineLink ln = link(d, node); if (ln == null) throw error();
                        // Clear replaces the filter list with an empty one; the other two append
                        // the resource resolved during capture.
                        if (operation == Operation.FILTER_LINK_CLEAR) ln.setResourceFilters(Collections.emptyList());
                        else if (operation == Operation.FILTER_LINK_CHOICE) ln.addResourceFilter(choice);
                        else ln.addResourceFilter(held);
                    }); break;
                    case RETURN_CACHE: manager.returnCache(owner, line, node); break;
                    case CLEAR_NODE_CACHE: manager.clearNodeCache(owner, line, node); break;
                    case INSTALL_UPGRADE:
                        // Value is matched case-insensitively; any other text returns the editor
                        // key directly without throwing.
                        boolean speed;
                        if ("speed".equalsIgnoreCase(value)) speed = true;
                        else if ("energy".equalsIgnoreCase(value)) speed = false;
                        else return "cloudworks.error.editor";
                        manager.installUpgradeFromPool(owner, line, speed); break;
                    case REMOVE_SPEED: case REMOVE_ENERGY:
                        // Any colon in the value rejects the removal before the pool is touched.
                        if (value.indexOf(':') >= 0) return "cloudworks.error.editor";
                        manager.removeUpgradeToPool(owner, line, operation == Operation.REMOVE_SPEED); break;
                    case LINE_FLOW: manager.edit(owner, line, d -> d.flowGates().applyWire(value)); break;
                    case LINE_OFFLINE:
                        // Only the exact strings "1" and "0" are accepted, mapping to true and
                        // false.
                        if (!"1".equals(value) && !"0".equals(value)) throw error();
                        manager.setRunWhileOwnerOffline(owner, line, "1".equals(value)); break;
                    default: throw error();
                }
                // Checked while still holding the lock; reached only when no branch returned or
                // threw.
                if (!applied) return "cloudworks.error.not_found";
            }
            return "cloudworks.editor.saved";
        } catch (RuntimeException ex) { return CloudworksMessages.errorKey(ex); }
    }

    /**
     * Linear scan by node id; null tells the caller to throw the editor error.
     */
    private static MachineNodeData machine(ProductionLineData d, UUID id) {
        for (MachineNodeData n : d.machines()) if (n.nodeId().equals(id)) return n; return null;
    }

    private static ProductionLineLink link(ProductionLineData d, UUID id) {
        for (ProductionLineLink l : d.links()) if (l.linkId().equals(id)) return l; return null;
    }

    /**
     * Casting to long before Math.abs keeps Integer.MIN_VALUE positive so it is rejected;
     * "2000000" also fails, while "-1000000" passes.
     */
    private static int coordinate(String raw) {
        int value;
        try { value = Integer.parseInt(raw.trim()); } catch (NumberFormatException ex) { throw error(); }
        if (Math.abs((long)value) > 1_000_000L) throw error();
        return value;
    }

    /**
     * The message itself is the key, so CloudworksMessages.errorKey can pass it back as the
     * result.
     */
    private static IllegalArgumentException error() { return new IllegalArgumentException("cloudworks.error.editor"); }

    /**
     * Holds the parsed fields of a LINK value in the order addLink takes them.
     */
    private static final class LinkSpec {
        final UUID sourceNode, targetNode; final String sourcePort, targetPort; final int priority; final double ratio;
        LinkSpec(UUID sourceNode, String sourcePort, UUID targetNode, String targetPort, int priority, double ratio) {
            this.sourceNode = sourceNode; this.sourcePort = sourcePort; this.targetNode = targetNode;
            this.targetPort = targetPort; this.priority = priority; this.ratio = ratio;
        }
        /**
         * Format is "source|sourcePort|target|targetPort[|priority[|ratio]]", with defaults of
         * priority 0 and ratio 1. The -1 limit keeps empty trailing fields, so "a|b|c|" gives four
         * parts. Ports are not trimmed. Every IllegalArgumentException, including number, UUID and
         * range errors, is rewrapped with the link format key.
         */
        static LinkSpec parse(String value) {
            try {
                String[] parts = value == null ? new String[0] : value.split("\\|", -1);
                if (parts.length < 4 || parts.length > 6) throw error();
                int priority = parts.length > 4 ? Integer.parseInt(parts[4].trim()) : 0;
                double ratio = parts.length > 5 ? Double.parseDouble(parts[5].trim()) : 1d;
                if (!Double.isFinite(ratio) || ratio < 0d || ratio > 1d) throw error();
                return new LinkSpec(UUID.fromString(parts[0].trim()), parts[1], UUID.fromString(parts[2].trim()),
                        parts[3], priority, ratio);
            } catch (IllegalArgumentException ex) { throw new IllegalArgumentException("cloudworks.error.link_format", ex); }
        }
    }
}
