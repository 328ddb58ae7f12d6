/*
 * Serves the CloudWorks API to external callers. query, deposit and transfer do their work on the
 * executor, holding the manager's per-owner lock. Runtime failures in deposit and transfer become
 * refused result objects instead of exceptional stages. Events queued through publish or emit
 * reach subscribed listeners only when flushEvents drains them in batches grouped by owner. Each
 * operation allows access when the actor is the owner or the team context grants access. The
 * closed flag and the manager's epoch check gate work before submission, on the worker thread and
 * again inside the owner lock.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.CloudworksEvent;
import mekanism.cloudworks.api.CloudworksQuery;
import mekanism.cloudworks.api.CloudworksSnapshot;
import mekanism.cloudworks.api.card.CloudworksCardResult;
import mekanism.cloudworks.api.card.CloudworksCardType;
import mekanism.cloudworks.api.transfer.CloudworksDepositRequest;
import mekanism.cloudworks.api.transfer.CloudworksDepositResult;
import mekanism.cloudworks.api.transfer.CloudworksTransferRequest;
import mekanism.cloudworks.api.transfer.CloudworksTransferResult;
import mekanism.cloudworks.common.card.CloudworksCardEffect;
import mekanism.cloudworks.common.card.CloudworksCardEffects;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.data.CloudworksInventory;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.team.CloudworksTeamContext;
import mekanism.cloudworks.common.util.CloudworksMessages;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

public final class CloudworksApiServices implements CloudworksAPI.Services {
    private final CloudworksPlayerDataManager manager;
    private final Executor executor;
    /**
     * The epoch is read from the manager once at construction, and every acceptsApiRequests gate
     * compares against this same value.
     */
    private final long worldEpoch;
    /**
     * close sets this flag from any thread, and worker tasks read it without holding a lock, so it
     * must be volatile.
     */
    private volatile boolean closed;
    /**
     * Guarded by synchronizing on the map itself. Each owner's list is removed once it becomes
     * empty.
     */
    private final Map<UUID, List<java.util.function.Consumer<List<CloudworksEvent>>>> listeners = new HashMap<>();
    /**
     * Insertion-ordered card types keyed by id. registerCard adds entries and useCard reads them.
     */
    private final Map<ResourceLocation, CloudworksCardType> cards = new LinkedHashMap<>();
    /**
     * Events waiting for the next flushEvents, grouped by owner in first-seen order and guarded by
     * the map's own monitor.
     */
    private final Map<UUID, List<CloudworksEvent>> pendingEvents = new LinkedHashMap<>();

    public CloudworksApiServices(CloudworksPlayerDataManager manager) {
        // The default executor is a cached pool of daemon threads named "Cloudworks-API". It does
        // not keep the JVM alive, and because it is an ExecutorService, close shuts it down.
        this(manager, Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Cloudworks-API");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /**
     * Accepts any executor. close can shut it down only when it is an ExecutorService.
     */
    CloudworksApiServices(CloudworksPlayerDataManager manager, Executor executor) {
        this.manager = Objects.requireNonNull(manager);
        this.executor = Objects.requireNonNull(executor);
        this.worldEpoch = manager.worldEpoch();
    }

    public void registerCard(CloudworksCardType card) {
        // putIfAbsent returns the existing entry for a repeated id, so the first registration
        // stays and the second one throws.
        if (cards.putIfAbsent(card.id, card) != null) {
            throw new IllegalArgumentException("Duplicate API card: " + card.id);
        }
    }

    @Override
    public CompletionStage<CloudworksSnapshot> query(UUID actor, UUID owner, CloudworksQuery query) {
        // The access check runs on the caller's thread, so a denied query throws at once instead
        // of returning a failed stage.
        if (!actor.equals(owner) && !CloudworksTeamContext.canAccess(actor, owner)) {
            throw new SecurityException("CloudWorks query denied");
        }
        // The closed and epoch checks happen inside snapshot on the worker, and any exception
        // thrown there completes the stage exceptionally.
        return CompletableFuture.supplyAsync(() -> snapshot(owner, query), executor);
    }

    @Override
    public CompletionStage<CloudworksDepositResult> deposit(UUID actor, UUID owner, CloudworksDepositRequest request) {
        CompletableFuture<CloudworksDepositResult> result = new CompletableFuture<>();
        // This fast path returns an already completed UNAVAILABLE result without touching the
        // executor.
        if (closed || !manager.acceptsApiRequests(worldEpoch)) {
            return CompletableFuture.completedFuture(unavailable());
        }
        try {
            executor.execute(() -> {
                CloudworksDepositResult settled;
                try {
                    // The state is checked again on the worker because close or an epoch change
                    // can happen between submission and execution. Permission is also checked
                    // here, so a denial arrives as a DENIED result rather than an exception.
                    if (closed || !manager.acceptsApiRequests(worldEpoch)) {
                        settled = unavailable();
                    } else if (!actor.equals(owner) && !CloudworksTeamContext.canAccess(actor, owner)) {
                        settled = CloudworksDepositResult.refused(CloudworksDepositResult.Status.DENIED, "cloudworks.error.permission");
                    } else {
                        // Both checks are repeated after the lock is acquired, so a close or epoch
                        // change that happened while waiting is seen before depositAssets changes
                        // any data.
                        var ownerLock = manager.ownerLock(owner);
                        synchronized (ownerLock) {
                            if (closed || !manager.acceptsApiRequests(worldEpoch)) {
                                settled = unavailable();
                            } else if (!actor.equals(owner) && !CloudworksTeamContext.canAccess(actor, owner)) {
                                settled = CloudworksDepositResult.refused(CloudworksDepositResult.Status.DENIED, "cloudworks.error.permission");
                            } else {
                                manager.depositAssets(owner, request);
                                // An accepted deposit reports the requested amount.
                                settled = CloudworksDepositResult.accepted(request.amount());
                            }
                        }
                    }
                } catch (ArithmeticException overflow) {
                    settled = CloudworksDepositResult.refused(CloudworksDepositResult.Status.INVALID_AMOUNT, "cloudworks.error.deposit_amount");
                } catch (IllegalArgumentException invalid) {
                    settled = CloudworksDepositResult.refused(CloudworksDepositResult.Status.INVALID_ITEM,
                            CloudworksMessages.errorKey(invalid));
                } catch (RuntimeException failure) {
                    String error = CloudworksMessages.errorKey(failure);
                    // The error key picks the status: the disabled key gives DISABLED, the
                    // machine_unregistered or upgrade keys give INVALID_ITEM, and any other key
                    // gives STORAGE_ERROR.
                    CloudworksDepositResult.Status status = "cloudworks.error.disabled".equals(error)
                            ? CloudworksDepositResult.Status.DISABLED
                            : "cloudworks.error.machine_unregistered".equals(error)
                                    || "cloudworks.error.upgrade".equals(error)
                                    ? CloudworksDepositResult.Status.INVALID_ITEM
                                    : CloudworksDepositResult.Status.STORAGE_ERROR;
                    settled = CloudworksDepositResult.refused(status, error);
                }
                // Every path through the try and catches above assigns settled, so this is the
                // single completion point of the stage.
                result.complete(settled);
            });
            return result;
        } catch (RejectedExecutionException stopped) {
            result.complete(unavailable());
            return result;
        }
    }

    @Override
    public CompletionStage<CloudworksTransferResult> transfer(UUID actor, UUID owner, CloudworksTransferRequest request) {
        CompletableFuture<CloudworksTransferResult> result = new CompletableFuture<>();
        if (closed || !manager.acceptsApiRequests(worldEpoch)) {
            return CompletableFuture.completedFuture(CloudworksTransferResult.refused(CloudworksTransferResult.Status.UNAVAILABLE, "cloudworks.error.storage"));
        }
        try {
            executor.execute(() -> {
                CloudworksTransferResult settled;
                try {
                    if (closed || !manager.acceptsApiRequests(worldEpoch)) {
                        settled = unavailableTransfer();
                    } else if (!actor.equals(owner) && !CloudworksTeamContext.canAccess(actor, owner)) {
                        settled = CloudworksTransferResult.refused(CloudworksTransferResult.Status.DENIED, "cloudworks.error.permission");
                    } else {
                        var ownerLock = manager.ownerLock(owner);
                        synchronized (ownerLock) {
                            // Inside the lock only the closed and epoch state is rechecked, not
                            // permission, and the manager's transfer result is returned as it is.
                            settled = closed || !manager.acceptsApiRequests(worldEpoch)
                                    ? unavailableTransfer() : manager.transferAssets(owner, request);
                        }
                    }
                } catch (ArithmeticException overflow) {
                    settled = CloudworksTransferResult.refused(CloudworksTransferResult.Status.INVALID_AMOUNT, "cloudworks.error.deposit_amount");
                } catch (IllegalArgumentException invalid) {
                    settled = CloudworksTransferResult.refused(CloudworksTransferResult.Status.INVALID_ITEM, CloudworksMessages.errorKey(invalid));
                } catch (RuntimeException failure) {
                    String error = CloudworksMessages.errorKey(failure);
                    // The disabled key gives DISABLED, any key containing "not_found" gives
                    // INSUFFICIENT, and everything else gives STORAGE_ERROR.
                    CloudworksTransferResult.Status status = "cloudworks.error.disabled".equals(error)
                            ? CloudworksTransferResult.Status.DISABLED
                            : error.contains("not_found") ? CloudworksTransferResult.Status.INSUFFICIENT : CloudworksTransferResult.Status.STORAGE_ERROR;
                    settled = CloudworksTransferResult.refused(status, error);
                }
                result.complete(settled);
            });
            return result;
        } catch (RejectedExecutionException stopped) {
            result.complete(unavailableTransfer());
            return result;
        }
    }

    private static CloudworksTransferResult unavailableTransfer() {
        return CloudworksTransferResult.refused(CloudworksTransferResult.Status.UNAVAILABLE, "cloudworks.error.storage");
    }

    private static CloudworksDepositResult unavailable() {
        return CloudworksDepositResult.refused(CloudworksDepositResult.Status.UNAVAILABLE, "cloudworks.error.storage");
    }

    @Override
    public AutoCloseable subscribe(UUID actor, UUID owner, java.util.function.Consumer<List<CloudworksEvent>> listener) {
        if (!actor.equals(owner) && !CloudworksTeamContext.canAccess(actor, owner)) {
            throw new SecurityException("CloudWorks event subscription denied");
        }
        synchronized (listeners) {
            // Registering the same listener twice adds it twice, so it receives each batch twice.
            // Each returned handle removes one occurrence.
            listeners.computeIfAbsent(owner, ignored -> new ArrayList<>()).add(listener);
        }
        // The handle removes this listener and drops the owner's list once it is empty. Calling it
        // again, or after close has cleared the map, does nothing.
        return () -> {
            synchronized (listeners) {
                List<java.util.function.Consumer<List<CloudworksEvent>>> values = listeners.get(owner);
                if (values != null) {
                    values.remove(listener);
                    if (values.isEmpty()) {
                        listeners.remove(owner);
                    }
                }
            }
        };
    }

    @Override
    public CloudworksCardResult useCard(EntityPlayer player, EnumHand hand, ResourceLocation id) {
        CloudworksCardType type = cards.get(id);
        // An unknown id returns INVALID_ITEM with value 0. No effect is applied and no event is
        // queued.
        if (type == null) {
            return new CloudworksCardResult(CloudworksCardResult.Status.INVALID_ITEM, 0, "cloudworks.error.storage",
                    new Object[0]);
        }
        CloudworksCardEffect effect;
        try {
            // The built-in effect for the id is preferred. When CloudworksCardEffects.get throws
            // IllegalArgumentException, the effect is built from the registered API card type.
            effect = CloudworksCardEffects.get(id);
        } catch (IllegalArgumentException missingBuiltIn) {
            effect = CloudworksCardEffect.fromApi(type);
        }
        CloudworksCardEffect.Result applied = manager.applyCardEffect(player.func_110124_au(), effect);
        if (applied.applied()) {
            // One item is taken from the stack in the given hand, and only when the effect
            // applied.
            player.func_184586_b(hand).func_190918_g(1);
        }
        if (applied.applied()) {
            // The CARD_APPLIED event names the player as owner and carries the player's current
            // revision. It is only queued, and listeners see it after the next flushEvents.
            emit(new CloudworksEvent(player.func_110124_au(), null, CloudworksEvent.Kind.CARD_APPLIED,
                    manager.revision(player.func_110124_au()), 1, id.toString()));
        }
        // The status is mapped by enum constant name, so CloudworksCardResult.Status needs a
        // constant with each name the effect result can report.
        return new CloudworksCardResult(CloudworksCardResult.Status.valueOf(applied.status().name()),
                applied.value(), applied.messageKey(), applied.messageArguments());
    }

    /**
     * Only queues the event; delivery waits for flushEvents.
     */
    public void publish(CloudworksEvent event) {
        synchronized (pendingEvents) {
            pendingEvents.computeIfAbsent(event.owner, ignored -> new ArrayList<>()).add(event);
        }
    }

    @Override
    public void emit(CloudworksEvent event) {
        publish(event);
    }

    @Override
    public void flushEvents() {
        Map<UUID, List<CloudworksEvent>> batches;
        synchronized (pendingEvents) {
            // The map is copied and cleared under the lock, so events published while this flush
            // delivers go to the next flush.
            batches = new LinkedHashMap<>(pendingEvents);
            pendingEvents.clear();
        }
        for (Map.Entry<UUID, List<CloudworksEvent>> entry : batches.entrySet()) {
            List<java.util.function.Consumer<List<CloudworksEvent>>> copy;
            synchronized (listeners) {
                // The listener list is copied under the lock, so subscribe and unsubscribe calls
                // during delivery do not affect this round. An owner with no listeners has its
                // batch dropped.
                copy = new ArrayList<>(listeners.getOrDefault(entry.getKey(), Collections.emptyList()));
            }
            // One unmodifiable copy of the batch is shared by all of this owner's listeners.
            List<CloudworksEvent> batch = Collections.unmodifiableList(new ArrayList<>(entry.getValue()));
            for (java.util.function.Consumer<List<CloudworksEvent>> listener : copy) {
                // Each listener call is its own executor task, and a RuntimeException from one
                // listener is swallowed so the others still run. On a thread pool, the order in
                // which listeners run is not fixed.
                executor.execute(() -> {
                    try {
                        listener.accept(batch);
                    } catch (RuntimeException ignored) {
                    }
                });
            }
        }
    }

    @Override
    public void close() {
        // The flag is set first so tasks already queued see it at their checks and report
        // UNAVAILABLE. shutdown lets submitted tasks finish but refuses new ones.
        closed = true;
        if (executor instanceof ExecutorService service) {
            service.shutdown();
        }
        synchronized (listeners) {
            // Pending events are left in place; only the subscriptions are dropped.
            listeners.clear();
        }
    }

    private CloudworksSnapshot snapshot(UUID owner, CloudworksQuery query) {
        // Runs on an executor thread under the owner's lock and builds one page of the requested
        // view, limited by the query's offset and limit.
        var ownerLock = manager.ownerLock(owner);
        synchronized (ownerLock) {
            if (closed || !manager.acceptsApiRequests(worldEpoch)) {
                // An exception thrown here completes the query's stage exceptionally instead of
                // returning a snapshot.
                throw new IllegalStateException("CloudWorks server is not running");
            }
            CloudworksData existing = manager.loadIfExists(owner);
            if (existing == null) {
                throw new SecurityException("Unknown CloudWorks owner");
            }
            // Totals and energy come from a runtime copy of the owner data, while lines and nodes
            // are read from the manager.
            CloudworksData cloud = existing.copyForRuntime();
            List<CloudworksSnapshot.Line> lines = new ArrayList<>();
            List<CloudworksSnapshot.Node> nodes = new ArrayList<>();
            List<CloudworksSnapshot.Resource> resources = new ArrayList<>();
            long total;
            List<ProductionLineData> owned = manager.lines(owner);
            // The LINES scope is checked first, so any line id in the query is ignored here. With
            // 10 lines, offset 2 and limit 3, indices 2 to 4 are returned and total is 10.
            if (query.scope() == CloudworksQuery.Scope.LINES) {
                total = owned.size();
                for (int index = query.offset(); index < owned.size() && lines.size() < query.limit(); index++) {
                    ProductionLineData line = owned.get(index);
                    lines.add(new CloudworksSnapshot.Line(line.lineId(), line.name(), line.enabled(),
                            line.runWhileOwnerOffline(), line.energy(), line.maxEnergy(), line.machines().size(),
                            line.channels().size()));
                }
            } else if (query.line() != null) {
                ProductionLineData line = manager.line(query.line());
                // A missing line and a line owned by someone else both throw the same "Unknown
                // line" error.
                if (line == null || !owner.equals(line.owner())) {
                    throw new SecurityException("Unknown line");
                }
                if (query.scope() == CloudworksQuery.Scope.NODES) {
                    // Machines and then channels share one index space. With 3 machines, 2
                    // channels, offset 2 and limit 2, the result is machine index 2 and the first
                    // channel.
                    total = line.machines().size() + line.channels().size();
                    int index = 0;
                    for (MachineNodeData node : line.machines()) {
                        if (index++ < query.offset() || nodes.size() >= query.limit()) {
                            continue;
                        }
                        nodes.add(new CloudworksSnapshot.Node(node.nodeId(), "machine", node.state(),
                                node.active(), node.machineCount(), node.x(), node.z(), node.machine()));
                    }
                    for (CloudworksChannelNode channel : line.channels()) {
                        if (index++ < query.offset() || nodes.size() >= query.limit()) {
                            continue;
                        }
                        // Channel nodes report their mode name as state, a count of 0 and an empty
                        // stack.
                        nodes.add(new CloudworksSnapshot.Node(channel.id(), "channel", channel.mode().name(),
                                channel.enabled(), 0, channel.x(), channel.z(), ItemStack.field_190927_a));
                    }
                } else {
                    // Any other scope with a line looks up a machine node by id. NODE_INPUTS reads
                    // its inputs, and every other scope reads its outputs.
                    MachineNodeData node = line.machines().stream().filter(value -> value.nodeId().equals(query.node()))
                            .findFirst().orElseThrow(() -> new SecurityException("Unknown node"));
                    List<CloudworksResourceStack> values = query.scope() == CloudworksQuery.Scope.NODE_INPUTS
                            ? node.inputs() : node.outputs();
                    total = values.size();
                    for (int index = query.offset(); index < values.size() && resources.size() < query.limit(); index++) {
                        CloudworksResourceStack value = values.get(index);
                        resources.add(new CloudworksSnapshot.Resource(value.descriptor(), value.amount(), value.reserved()));
                    }
                }
            } else {
                // With no line id, any scope other than LINES lands here, including node scopes.
                // RECEIVING and TRANSFER select those inventories, and every other scope reads the
                // sending inventory.
                CloudworksInventory inventory = query.scope() == CloudworksQuery.Scope.RECEIVING
                        ? cloud.receiving()
                        : query.scope() == CloudworksQuery.Scope.TRANSFER
                                ? cloud.transfer()
                                : cloud.sending();
                Map<QIOResourceDescriptor, Long> values = inventory.snapshot();
                total = values.size();
                // Offset and limit count positions in the map's iteration order, and reserved is
                // always reported as 0 for inventory entries.
                int index = 0;
                for (Map.Entry<QIOResourceDescriptor, Long> entry : values.entrySet()) {
                    if (index++ >= query.offset() && resources.size() < query.limit()) {
                        resources.add(new CloudworksSnapshot.Resource(entry.getKey(), entry.getValue(), 0));
                    }
                }
            }
            // The effects map is always empty.
            Map<String, Long> effects = new LinkedHashMap<>();
            // cloud.maxEnergy() is passed as the capacity for the main, receiving and sending
            // energy alike. The tick comes from the generation context when the cloud is enabled
            // and from simulatedTick otherwise.
            return new CloudworksSnapshot(owner, manager.revision(owner), System.currentTimeMillis(),
                    cloud.enabled(), cloud.offlineProcessingUnlocked(), cloud.energy(), cloud.maxEnergy(),
                    cloud.receivingEnergy(), cloud.maxEnergy(), cloud.sendingEnergy(), cloud.maxEnergy(), cloud.workRate(),
                    cloud.enabled() ? manager.generationContext(owner).clockTick() : manager.simulatedTick(), query, total, lines, nodes, resources, effects);
        }
    }
}
