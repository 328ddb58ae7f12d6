/*
 * Plans a machine node's next operation in three calls. capture snapshots an idle node's positive
 * input stock, its remaining output room per codec, its machine count, its identity and the
 * registry version. Request.plan walks the frozen view's entries in order and keeps the first
 * whose inputs allocate from that stock and whose summed outputs fit that room. Result.start
 * re-checks the live node against the snapshot and begins the operation at most once. Request and
 * Result hold unmodifiable copies of their maps, so planning reads only the captured snapshot.
 */
package mekanism.cloudworks.common.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.common.data.CloudworksOperation;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.service.CloudworksQuantities;
import mekanism.cloudworks.common.service.CloudworksResourceCapacity;

import net.minecraft.util.ResourceLocation;

/**
 * Plans machine operations against immutable frozen recipe templates.
 */
public final class CloudworksFrozenRecipePlanner {

    private CloudworksFrozenRecipePlanner() {
    }

    public static Request capture(MachineNodeData node, CloudworksFrozenRecipeView view,
          int operations, int fallbackTicks) {
        Objects.requireNonNull(node);
        Objects.requireNonNull(view);
        // Operations and fallback ticks must each be at least one and the node must have no
        // running operation; any breach throws IllegalArgumentException.
        if (operations < 1 || fallbackTicks < 1
              || node.operation() != null) {
            throw new IllegalArgumentException("Invalid planning request");
        }
        MachineSlotLayout layout = node.capabilities().slots();
        if (layout == null) {
            throw new IllegalArgumentException("Machine has no registered slot layout");
        }
        Map<QIOResourceDescriptor, Long> stock = stock(node);
        // Room is keyed by codec id, not by resource: two 4096-capacity output slots of one codec
        // on a 3-machine node give 2 × 12288 = 24576 room for that codec.
        Map<ResourceLocation, Long> room = new TreeMap<>();
        for (MachineSlotLayout.Slot slot : layout.slots()) {
            if (slot.role() == MachineSlotLayout.PortRole.OUTPUT) {
                // Layout capacities are per machine; scale them by the machine count, saturating.
                room.merge(slot.codecId(),
                      CloudworksQuantities.multiplyLimit(slot.capacity(), node.machineCount()),
                      CloudworksQuantities::addLimit);
            }
        }
        // Outputs already held by the node reduce the remaining room.
        for (CloudworksResourceStack stack : node.outputs()) {
            // Room can go negative when held output exceeds capacity, or when a held output's
            // codec has no output slot; addExact throws on overflow.
            room.merge(stack.descriptor().getCodecId(), -stack.amount(), Math::addExact);
        }
        return new Request(node.nodeId(), node.machineCount(),
              machineIdentity(node), CloudworksRegistries.version(), view, operations,
              fallbackTicks, stock, room);
    }

    /**
     * The same key is read at capture and again in Result.start, so a change of capabilities
     * between the two stops the start.
     */
    private static String machineIdentity(MachineNodeData node) {
        return node.capabilities().keyString();
    }

    /**
     * Only stacks with positive available amounts count, and stacks with equal descriptors are
     * summed, so the map compared in Result.start ignores empty stacks.
     */
    private static Map<QIOResourceDescriptor, Long> stock(MachineNodeData node) {
        Map<QIOResourceDescriptor, Long> result = new TreeMap<>();
        for (CloudworksResourceStack stack : node.inputs()) {
            if (stack.available() > 0L) {
                result.merge(stack.descriptor(), stack.available(), Math::addExact);
            }
        }
        return result;
    }

    /**
     * Snapshot of one node taken by capture; plan reads only these fields and the frozen view.
     */
    public static final class Request {

        private final UUID nodeId;
        private final long machineCount;
        private final String machineIdentity;
        private final long registryVersion;
        private final CloudworksFrozenRecipeView view;
        private final int operations;
        private final int fallbackTicks;
        private final Map<QIOResourceDescriptor, Long> stock;
        private final Map<ResourceLocation, Long> room;

        private Request(UUID nodeId, long machineCount, String machineIdentity, long registryVersion,
              CloudworksFrozenRecipeView view,
              int operations, int fallbackTicks, Map<QIOResourceDescriptor, Long> stock,
              Map<ResourceLocation, Long> room) {
            this.nodeId = nodeId;
            this.machineCount = machineCount;
            this.machineIdentity = machineIdentity;
            this.registryVersion = registryVersion;
            this.view = view;
            this.operations = operations;
            this.fallbackTicks = fallbackTicks;
            // Copying into fresh TreeMaps detaches the snapshot from the maps passed in.
            this.stock = Collections.unmodifiableSortedMap(new TreeMap<>(stock));
            this.room = Collections.unmodifiableSortedMap(new TreeMap<>(room));
        }

        public UUID nodeId() {
            return nodeId;
        }

        /**
         * Returns a plan for the first entry whose inputs can be allocated from the captured
         * stock and whose outputs fit the remaining room, or null if no entry qualifies.
         */
        public Result plan() {
            for (CloudworksFrozenRecipeView.Entry entry : view.entries()) {
                Map<QIOResourceDescriptor, Long> allocation = entry.allocate(stock, operations);
                if (allocation == null) {
                    continue;
                }
                List<CloudworksResourceStack> outputs = entry.outputs(operations);
                // Demand is summed per codec to match how room is keyed; for example, two 64-item
                // outputs need 128 of the item codec, and a codec absent from room counts as zero
                // room.
                Map<ResourceLocation, Long> needed = new TreeMap<>();
                for (CloudworksResourceStack output : outputs) {
                    needed.merge(output.descriptor().getCodecId(), output.amount(), Math::addExact);
                }
                boolean fits = true;
                for (Map.Entry<ResourceLocation, Long> demand : needed.entrySet()) {
                    if (demand.getValue() > room.getOrDefault(demand.getKey(), 0L)) {
                        fits = false;
                        break;
                    }
                }
                if (fits) {
                    // The entry's fixed duration takes precedence over fallbackTicks whenever it
                    // is positive.
                    return new Result(this, allocation, outputs,
                          entry.duration(fallbackTicks));
                }
            }
            return null;
        }
    }

    /**
     * One-shot handle on a chosen plan, tying the allocation and outputs to the Request they were
     * computed from.
     */
    public static final class Result {

        private final Request request;
        private final Map<QIOResourceDescriptor, Long> allocation;
        private final List<CloudworksResourceStack> outputs;
        private final int duration;
        /**
         * Set by the first start call, whether or not that call goes on to succeed.
         */
        private final AtomicBoolean consumed = new AtomicBoolean();

        private Result(Request request, Map<QIOResourceDescriptor, Long> allocation,
              List<CloudworksResourceStack> outputs, int duration) {
            this.request = request;
            this.allocation = Collections.unmodifiableSortedMap(new TreeMap<>(allocation));
            this.outputs = new ArrayList<>(outputs);
            this.duration = duration;
        }

        /**
         * Starts the planned operation at most once, and only while the captured node, registry
         * version, machine identity, stock and output capacity still hold.
         */
        public boolean start(MachineNodeData node) {
            // compareAndSet runs first, so even a start that then fails a check uses up the
            // Result. The stock check needs the node's positive stock to equal the captured map
            // exactly, so any input change, even to unallocated resources, refuses the start.
            // Output room is re-checked against the live node.
            if (!consumed.compareAndSet(false, true)
                    || !CloudworksAsyncRecipeAdmission.current(request.view)
                    || !request.nodeId.equals(node.nodeId()) || !node.active()
                    || request.machineCount != node.machineCount() || node.operation() != null
                    || request.registryVersion != CloudworksRegistries.version()
                    || !request.machineIdentity.equals(CloudworksFrozenRecipePlanner.machineIdentity(node))
                    || !request.stock.equals(CloudworksFrozenRecipePlanner.stock(node))
                    || !CloudworksResourceCapacity.canOutput(node, outputs)) {
                return false;
            }
            // The allocation's descriptor order becomes the operation's input order.
            List<CloudworksResourceStack> inputs = new ArrayList<>();
            allocation.forEach((resource, amount) -> inputs.add(
                  new CloudworksResourceStack(resource, amount)));
            // The result of beginOperation is returned as is, so the node can still refuse the
            // operation after every check has passed.
            return node.beginOperation(new CloudworksOperation(
                  request.operations, duration, inputs, outputs));
        }

        public int duration() {
            return duration;
        }

        public int operations() {
            return request.operations;
        }
    }
}
