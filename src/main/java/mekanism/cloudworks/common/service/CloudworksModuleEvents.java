/*
 * Holds module work events in a process-wide queue until flush sends each one to its binding. It
 * also turns a change from one production line state to another into module notifications and
 * cancellation events. candidateChanges compares the two states node by node. It calls added or
 * removed on the bindings at once for source bindings that appear or disappear and for custom
 * upgrade counts that change. For operations that no longer exist in the new state, it only builds
 * WorkCancelledContext events and returns them, and the caller chooses whether to enqueue them.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.module.MachineModuleHandle;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;
import mekanism.cloudworks.api.module.ModuleChangeContext;
import mekanism.cloudworks.api.work.WorkCancelledContext;
import mekanism.cloudworks.api.work.WorkCommittedContext;
import mekanism.cloudworks.api.work.WorkStartedContext;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.registry.CloudworksNodeMechanisms;
import mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry;

import net.minecraft.util.ResourceLocation;

/**
 * Queues module work events and builds the module change notifications and cancellation events that result from
 * replacing one production line state with another.
 */
public final class CloudworksModuleEvents {
    /**
     * A concurrent queue, so enqueue and flush can be called from different threads without extra
     * locking.
     */
    private static final ConcurrentLinkedQueue<Event> QUEUE = new ConcurrentLinkedQueue<>();

    private CloudworksModuleEvents() {
    }

    public static final class Event {
        private final CloudworksModuleBinding binding;
        private final Object context;
        /**
         * compareAndSet on this flag means an event reaches its binding at most once, even if the
         * same Event object is queued more than once.
         */
        private final AtomicBoolean dispatched = new AtomicBoolean();

        public Event(CloudworksModuleBinding binding, Object context) {
            this.binding = binding;
            this.context = context;
        }
        /**
         * Any context that is not one of the three work types is dropped without a call. A failing
         * callback is logged and not rethrown, so flush still dispatches the rest of the queue.
         */
        private void dispatch() {
            if (!dispatched.compareAndSet(false, true)) {
                return;
            }
            try {
                if (context instanceof WorkStartedContext) {
                    binding.started((WorkStartedContext) context);
                } else if (context instanceof WorkCommittedContext) {
                    binding.committed((WorkCommittedContext) context);
                } else if (context instanceof WorkCancelledContext) {
                    binding.cancelled((WorkCancelledContext) context);
                }
            } catch (RuntimeException | LinkageError failure) {
                mekanism.common.Mekanism.logger.error("Cloudworks module event failed for " + binding.handle.getData().id(), failure);
            }
        }
    }

    public static void enqueue(java.util.Collection<Event> events) {
        QUEUE.addAll(events);
    }

    /**
     * Polls until the queue is empty, so events added while a flush is running are also dispatched
     * in the same call.
     */
    public static void flush() {
        Event event;
        while ((event = QUEUE.poll()) != null) {
            event.dispatch();
        }
    }

    /**
     * Drops every pending event without dispatching it.
     */
    public static void clear() {
        QUEUE.clear();
    }

    public static List<Event> candidateChanges(ProductionLineData before, ProductionLineData after, CloudworksGenerationContext clock) {
        // Linked maps keep the order in which the line lists its nodes. The union below visits old
        // nodes first, then nodes that exist only in the new state.
        Map<UUID, MachineNodeData> previous = new LinkedHashMap<>();
        Map<UUID, MachineNodeData> next = new LinkedHashMap<>();
        if (before != null) {
            for (MachineNodeData node : before.machines()) {
                previous.put(node.nodeId(), node);
            }
        }
        if (after != null) {
            for (MachineNodeData node : after.machines()) {
                next.put(node.nodeId(), node);
            }
        }
        Set<UUID> nodes = new LinkedHashSet<>(previous.keySet());
        nodes.addAll(next.keySet());
        List<Event> events = new ArrayList<>();
        CloudworksModuleContexts beforeContexts = CloudworksModuleContexts.capture(before);
        CloudworksModuleContexts afterContexts = CloudworksModuleContexts.capture(after);
        Map<String, CloudworksModuleBinding> oldSources = CloudworksModuleBinding.sourceBindings(before, clock, beforeContexts);
        Map<String, CloudworksModuleBinding> newSources = CloudworksModuleBinding.sourceBindings(after, clock, afterContexts);
        // Source bindings are matched by their string key. A key found only in the old state gets
        // removed (1 to 0), a key found only in the new state gets added (0 to 1), and a key found
        // in both states gets no call.
        for (Map.Entry<String, CloudworksModuleBinding> old : oldSources.entrySet()) {
            if (!newSources.containsKey(old.getKey())) {
                old.getValue().removed(new ModuleChangeContext(1L, 0L, ModuleChangeContext.Reason.SOURCE_CHANGED));
            }
        }
        for (Map.Entry<String, CloudworksModuleBinding> updated : newSources.entrySet()) {
            if (!oldSources.containsKey(updated.getKey())) {
                updated.getValue().added(new ModuleChangeContext(0L, 1L, ModuleChangeContext.Reason.SOURCE_CHANGED));
            }
        }

        for (UUID id : nodes) {
            MachineNodeData old = previous.get(id);
            MachineNodeData replacement = next.get(id);
            // The node's new form is used when it still exists, and its old form when it has been
            // removed.
            MachineNodeData target = replacement != null ? replacement : old;
            java.util.Map<net.minecraft.util.ResourceLocation, Long> oldCounts = counts(old), counts = counts(replacement);
            Set<net.minecraft.util.ResourceLocation> types = new LinkedHashSet<>(oldCounts.keySet());
            types.addAll(counts.keySet());
            for (net.minecraft.util.ResourceLocation typeId : types) {
                long oldCount = oldCounts.getOrDefault(typeId, 0L), count = counts.getOrDefault(typeId, 0L);
                // Upgrade types whose count did not change, and types missing from the module
                // registry, produce no notification.
                if (oldCount == count) {
                    continue;
                }
                mekanism.cloudworks.api.module.MachineModuleType type = CloudworksMachineModuleRegistry.type(typeId);
                if (type == null) {
                    continue;
                }
                mekanism.cloudworks.api.recipe.RecipeContribution definition = CloudworksNodeMechanisms.definition(typeId);
                // PER_NODE upgrades cost one unit per node, and other upgrades cost one unit per
                // machine in the node. For example, 6 upgrades on a 3-machine node give 6 / 3 = 2
                // effective modules, which is then capped at maxPerMachine.
                long costUnits = definition != null && definition.installation()
                        == mekanism.cloudworks.api.recipe.RecipeContribution.Installation.PER_NODE ? 1L : java.lang.Math.max(1L, target.machineCount());
                // The raw count is clamped to Integer.MAX_VALUE before it is cast to int.
                MachineModuleHandle<?> handle = new MachineModuleHandle<>(type, (int) java.lang.Math.min(Integer.MAX_VALUE, count),
                        (int) java.lang.Math.min(type.maxPerMachine(), count / costUnits), mekanism.cloudworks.api.module
                        .MachineModuleSource.UPGRADE, id, id,
                        target.machine(), target.machineCount(), "", counts, clock
                ).withMachineContext((replacement == null ? beforeContexts : afterContexts).forMachine(target,
                        replacement == null ? before == null ? clock : CloudworksNodeEnvironment.generation(before, target, clock)
                                : CloudworksNodeEnvironment.generation(after, target, clock))
                ).forExecution(after == null ? before.lineId() : after.lineId(), "");
                CloudworksModuleBinding binding = new CloudworksModuleBinding(handle, null, 0.0);
                mekanism.cloudworks.api.module.ModuleChangeContext change = new mekanism.cloudworks
                        .api.module.ModuleChangeContext(oldCount, count,
                        count > oldCount ? ModuleChangeContext.Reason.UPLOAD : ModuleChangeContext.Reason.UNLOAD);
                if (count > oldCount) {
                    binding.added(change);
                } else {
                    binding.removed(change);
                }
            }
            if (replacement != null) {
                replacement.capabilities();
            }
            // A node that is new in this change has no earlier work that could need cancelling.
            if (old == null) {
                continue;
            }
            // Operation ids that are still present on the new node are not cancelled.
            Set<UUID> retained = new HashSet<>();
            if (replacement != null) {
                for (mekanism.cloudworks.common.data.CloudworksOperation operation : replacement.allOperations()) {
                    retained.add(operation.id());
                }
            }
            Map<ResourceLocation, Long> installed = counts(old);
            CloudworksGenerationContext environment = before == null ? clock : CloudworksNodeEnvironment.generation(before, old, clock);
            // Every module that could observe the cancelled work is collected: upgrade bindings
            // built from the old node's installed counts and its upgrade policy (NONE when the
            // node has no profile), plus any old source binding attached to this node.
            List<CloudworksModuleBinding> bindings = new ArrayList<>(CloudworksModuleBinding.upgrades(id,
                    old.machine(), old.machineCount(), installed,
                    old.capabilities().profile() == null ? MachineUpgradePolicy.NONE : old.capabilities().profile().upgradePolicy(),
                    environment, beforeContexts.forMachine(old, environment)));
            for (CloudworksModuleBinding source : oldSources.values()) {
                if (id.equals(source.handle.getMachineNodeId())) {
                    bindings.add(source);
                }
            }
            for (mekanism.cloudworks.common.data.CloudworksOperation operation : old.allOperations()) { if (retained.contains(operation.id())) continue;
                // Finds the execution branch whose current operation is this one. If several
                // match, the last one wins, and the branch stays empty if none match.
                String branch = ""; for (Map.Entry<String, mekanism.cloudworks.common.data.CloudworksExecutionState> state : old.executionBranches().entrySet()) if (state.getValue().operation != null && state.getValue().operation.id().equals(operation.id())) branch = state.getKey();
                // A processing batch for this operation overrides that result with the execution
                // whose prefix its key starts with.
                for (Map.Entry<String, mekanism.cloudworks.common.data.CloudworksExecutionState> batch : old.processingBatches().entrySet()) if (batch.getValue().operation.id().equals(operation.id())) for (String execution : old.executionBranches().keySet()) if (batch.getKey().startsWith(mekanism.cloudworks.common.data.CloudworksProcessingBatches.prefix(execution))) branch = execution;
                for (CloudworksModuleBinding binding : bindings) {
                    // One event is built per binding per cancelled operation. The reason is
                    // LINE_REMOVED when the whole line is gone and NODE_REMOVED when only the node
                    // is gone. It is EXPLICIT_CANCEL when the node's capability key and machine
                    // count are unchanged, and CONTRACT_REPLACED otherwise.
                    events.add(new Event(binding.forExecution(before.lineId(), branch), new WorkCancelledContext(operation.recipeId(),
                            operation.lifecycleId(), operation.operations(), after == null
                            ? WorkCancelledContext.Reason.LINE_REMOVED
                            : replacement == null ? WorkCancelledContext.Reason.NODE_REMOVED
                            : old.capabilities().keyString().equals(replacement.capabilities().keyString())
                            && old.machineCount() == replacement.machineCount()
                            ? mekanism.cloudworks.api.work.WorkCancelledContext.Reason.EXPLICIT_CANCEL
                            : WorkCancelledContext.Reason.CONTRACT_REPLACED)));
                }
            }
        }
        return events;
    }

    
    /**
     * Returns the node's custom upgrade counts in the node's own order, or an empty map for a null
     * node, so a missing side counts as zero for every type.
     */
    private static Map<ResourceLocation, Long> counts(MachineNodeData node) {
        Map<ResourceLocation, Long> values = new LinkedHashMap<>();
        if (node != null) {
            for (ResourceLocation id : node.customUpgrades().ids()) {
                values.put(id, node.customUpgrades().count(id));
            }
        }
        return values;
    }

}
