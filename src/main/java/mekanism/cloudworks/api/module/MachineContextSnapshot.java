/*
 * Holds an immutable, per-machine view of a generation: the environment plus lists of auxiliary,
 * input/output and machine nodes and the links between them. Constructors copy each list into an
 * unmodifiable one and turn a null or empty list into an empty one. The shared-machines path is
 * the exception: it takes the list built by MachineNodes.excluding as is. MachineNodes indexes
 * machine nodes once by id, so each machine's snapshot can see every machine but its own through
 * an OtherMachines view without copying. The query helpers scan the auxiliary and input/output
 * lists linearly by module or archetype id.
 */
package mekanism.cloudworks.api.module;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;
import java.util.UUID;

import mekanism.cloudworks.api.environment.CloudworksGenerationContext;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/** Immutable machine-scoped view of a generation context. */
public final class MachineContextSnapshot {

    private final CloudworksGenerationContext environment;
    private final List<AuxiliaryNode> auxiliaryNodes;
    private final List<InputOutputNode> inputOutputNodes;
    private final List<MachineNode> machineNodes;
    private final List<Link> links;

    /**
     * On the public path every list, machineNodes included, is copied. The caller may therefore
     * reuse or change its lists afterwards, and null lists become empty.
     */
    public MachineContextSnapshot(CloudworksGenerationContext environment,
                                  List<AuxiliaryNode> auxiliaryNodes, List<InputOutputNode> inputOutputNodes,
                                  List<MachineNode> machineNodes, List<Link> links) {
        this(environment, auxiliaryNodes, inputOutputNodes, machineNodes, links, false);
    }

    private MachineContextSnapshot(CloudworksGenerationContext environment,
                                   List<AuxiliaryNode> auxiliaryNodes, List<InputOutputNode> inputOutputNodes,
                                   List<MachineNode> machineNodes, List<Link> links, boolean sharedMachines) {
        this.environment = Objects.requireNonNull(environment);
        this.auxiliaryNodes = immutable(auxiliaryNodes);
        this.inputOutputNodes = immutable(inputOutputNodes);
        // When sharedMachines is true, the list comes from MachineNodes.excluding, which already
        // returns an unmodifiable list, so it is kept without a further copy.
        this.machineNodes = sharedMachines ? machineNodes : immutable(machineNodes);
        this.links = immutable(links);
    }

    /**
     * Builds the snapshot for the machine whose node id is self. The index resolves that id and
     * returns a view of the other machines, so the machine list never contains self when self is
     * indexed. An unknown self yields the full list. The auxiliary, channel and link lists are
     * still copied.
     */
    public static MachineContextSnapshot withSharedMachines(CloudworksGenerationContext environment, List<AuxiliaryNode> auxiliaries,
                                                            List<InputOutputNode> channels, MachineNodes machines, UUID self, List<Link> links) {
        return new MachineContextSnapshot(environment, auxiliaries, channels,
                Objects.requireNonNull(machines).excluding(self), links, true);
    }

    /** Identity index over machine nodes, shared by machine-scoped snapshots. */
    public static final class MachineNodes {

        private final List<MachineNode> nodes;
        /**
         * Maps each node id to its index in nodes, so excluding can find the one position to hide
         * with a single lookup.
         */
        private final Map<UUID, Integer> positions = new HashMap<>();

        public MachineNodes(List<MachineNode> source) {
            this.nodes = immutable(Objects.requireNonNull(source));
            for (int i = 0; i < nodes.size(); i++) {
                // put returns the earlier index when an id repeats, so two nodes sharing a node id
                // throw IllegalArgumentException. A null element throws NullPointerException
                // before its id is read.
                if (this.positions.put(Objects.requireNonNull(nodes.get(i)).nodeId(), i) != null) {
                    throw new IllegalArgumentException("Duplicate machine in context snapshot");
                }
            }
        }

        /**
         * Costs one map lookup and no copying. For nodes [A, B, C] and self equal to B's id,
         * skipped is 1 and the result views A and C. A self that is not indexed, including null,
         * returns the whole indexed list.
         */
        public List<MachineNode> excluding(UUID self) {
            Integer skipped = this.positions.get(self);
            return skipped == null ? this.nodes : Collections.unmodifiableList(new OtherMachines(this.nodes, skipped));
        }
    }

    /**
     * Read-only list view over nodes that hides the single element at index skipped. It relies on
     * skipped being a valid index, which holds because excluding builds it only from a position it
     * found.
     */
    private static final class OtherMachines extends AbstractList<MachineNode> implements RandomAccess {

        private final List<MachineNode> nodes;
        private final int skipped;

        OtherMachines(List<MachineNode> nodes, int skipped) {
            this.nodes = nodes;
            this.skipped = skipped;
        }

        @Override
        public int size() {
            // One element is hidden, so a source of three reports two. The source has at least one
            // element, because skipped was found in it.
            return this.nodes.size() - 1;
        }

        @Override
        public MachineNode get(int index) {
            // Bounds are checked against the reduced size, so an index equal to that size cannot
            // reach the last element of the source through the shift below.
            if (index < 0 || index >= size()) {
                throw new IndexOutOfBoundsException("Index: " + index);
            }
            // Indices before skipped map straight through and later ones shift by one. With
            // skipped 1, index 0 reads element 0 and index 1 reads element 2.
            return this.nodes.get(index < this.skipped ? index : index + 1);
        }
    }

    /**
     * Snapshot with no nodes or links, still tied to environment; a null environment throws.
     * MachineModuleHandle's public constructor uses it as the default context.
     */
    public static MachineContextSnapshot empty(CloudworksGenerationContext environment) {
        return new MachineContextSnapshot(environment, Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList());
    }

    public CloudworksGenerationContext environment() {
        return this.environment;
    }

    public List<AuxiliaryNode> auxiliaryNodes() {
        return this.auxiliaryNodes;
    }

    public List<InputOutputNode> inputOutputNodes() {
        return this.inputOutputNodes;
    }

    public List<MachineNode> machineNodes() {
        return this.machineNodes;
    }

    public List<Link> links() {
        return this.links;
    }

    public boolean hasAuxiliary(ResourceLocation moduleId) {
        return this.auxiliaryNodes.stream().anyMatch(node -> node.moduleId().equals(moduleId));
    }

    /**
     * Sums effectiveCount over every node whose moduleId matches, whether or not the node is
     * active. Nodes with counts 2 and 3 for the same module give 5, and no match gives 0.
     */
    public int auxiliaryCount(ResourceLocation moduleId) {
        int count = 0;
        for (AuxiliaryNode node : this.auxiliaryNodes) {
            if (node.moduleId().equals(moduleId)) {
                count += node.effectiveCount();
            }
        }
        return count;
    }

    /**
     * Matches on archetypeId, which the node constructor turns from null into an empty string, so
     * an empty-string query matches nodes built without one.
     */
    public boolean hasInputOutputArchetype(String archetypeId) {
        return this.inputOutputNodes.stream().anyMatch(node -> node.archetypeId().equals(archetypeId));
    }

    /**
     * Null and empty inputs both yield Collections.emptyList(). Otherwise the elements are copied
     * into a new ArrayList before wrapping, so the result does not follow later changes to the
     * caller's list.
     */
    private static <T> List<T> immutable(List<T> values) {
        return values == null || values.isEmpty() ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(values));
    }

    /** Auxiliary module node. {@code effectiveCount} is the contribution count. */
    public static final class AuxiliaryNode {

        private final UUID sourceNodeId;
        private final ResourceLocation moduleId;
        private final boolean active;
        private final boolean hasInput;
        private final int effectiveCount;

        public AuxiliaryNode(UUID sourceNodeId, ResourceLocation moduleId, boolean active, boolean hasInput, int effectiveCount) {
            this.sourceNodeId = Objects.requireNonNull(sourceNodeId);
            this.moduleId = Objects.requireNonNull(moduleId);
            this.active = active;
            this.hasInput = hasInput;
            // Zero is allowed and only negative counts throw, so auxiliaryCount only ever adds
            // non-negative values.
            if (effectiveCount < 0) {
                throw new IllegalArgumentException("Negative auxiliary count");
            }
            this.effectiveCount = effectiveCount;
        }

        public UUID sourceNodeId() {
            return this.sourceNodeId;
        }

        public ResourceLocation moduleId() {
            return this.moduleId;
        }

        public boolean active() {
            return this.active;
        }

        public boolean hasInput() {
            return this.hasInput;
        }

        public int effectiveCount() {
            return this.effectiveCount;
        }
    }

    public static final class InputOutputNode {

        private final UUID nodeId;
        private final String mode;
        private final String archetypeId;
        private final boolean enabled;
        private final Set<ResourceLocation> codecs;

        public InputOutputNode(UUID nodeId, String mode, String archetypeId, boolean enabled, Set<ResourceLocation> codecs) {
            this.nodeId = Objects.requireNonNull(nodeId);
            // Null mode and archetypeId become empty strings, so hasInputOutputArchetype and other
            // callers can call equals on them without null checks.
            this.mode = mode == null ? "" : mode;
            this.archetypeId = archetypeId == null ? "" : archetypeId;
            this.enabled = enabled;
            // Copying into a LinkedHashSet keeps the caller's iteration order and drops
            // duplicates. A null codecs set throws NullPointerException here.
            this.codecs = Collections.unmodifiableSet(new LinkedHashSet<>(codecs));
        }

        public UUID nodeId() {
            return this.nodeId;
        }

        public String mode() {
            return this.mode;
        }

        public String archetypeId() {
            return this.archetypeId;
        }

        public boolean enabled() {
            return this.enabled;
        }

        public Set<ResourceLocation> codecs() {
            return this.codecs;
        }
    }

    /** A machine node; its identity is kept as a single-item copy. */
    public static final class MachineNode {

        private final UUID nodeId;
        private final ItemStack identity;
        private final boolean active;
        private final long machineCount;

        public MachineNode(UUID nodeId, ItemStack identity, boolean active, long machineCount) {
            this.nodeId = Objects.requireNonNull(nodeId);
            // A null stack, or one for which func_190926_b is true, is stored as
            // ItemStack.field_190927_a. Any other stack is stored as the result of func_77946_l on
            // it, so the caller's stack object is not kept.
            this.identity = identity == null || identity.func_190926_b() ? ItemStack.field_190927_a : identity.func_77946_l();
            this.identity.func_190920_e(1);
            this.active = active;
            this.machineCount = machineCount;
        }

        public UUID nodeId() {
            return this.nodeId;
        }

        /** Returns a defensive unit-count copy. */
        public ItemStack identity() {
            return this.identity.func_190926_b() ? ItemStack.field_190927_a : this.identity.func_77946_l();
        }

        public boolean active() {
            return this.active;
        }

        public long machineCount() {
            return this.machineCount;
        }
    }

    /** Flow relation between two nodes; the ratio must lie in [0, 1]. */
    public static final class Link {

        private final UUID linkId;
        private final UUID sourceNode;
        private final UUID targetNode;
        private final String sourcePort;
        private final String targetPort;
        private final boolean enabled;
        private final double ratio;

        /**
         * Each port parameter follows its node, so sourcePort comes before targetNode in the
         * argument order even though the fields list both nodes first.
         */
        public Link(UUID linkId, UUID sourceNode, String sourcePort, UUID targetNode, String targetPort,
                    boolean enabled, double ratio) {
            this.linkId = Objects.requireNonNull(linkId);
            this.sourceNode = Objects.requireNonNull(sourceNode);
            this.targetNode = Objects.requireNonNull(targetNode);
            // Null port names become empty strings, so the port getters never return null.
            this.sourcePort = sourcePort == null ? "" : sourcePort;
            this.targetPort = targetPort == null ? "" : targetPort;
            this.enabled = enabled;
            // Rejects NaN and infinities as well as values outside [0, 1]. Both ends are
            // inclusive, so 0.0 and 1.0 are accepted while 1.5 or -0.1 throw.
            if (!Double.isFinite(ratio) || ratio < 0.0D || ratio > 1.0D) {
                throw new IllegalArgumentException("Invalid context link ratio");
            }
            this.ratio = ratio;
        }

        public UUID linkId() {
            return this.linkId;
        }

        public UUID sourceNode() {
            return this.sourceNode;
        }

        public String sourcePort() {
            return this.sourcePort;
        }

        public UUID targetNode() {
            return this.targetNode;
        }

        public String targetPort() {
            return this.targetPort;
        }

        public boolean enabled() {
            return this.enabled;
        }

        public double ratio() {
            return this.ratio;
        }
    }
}
