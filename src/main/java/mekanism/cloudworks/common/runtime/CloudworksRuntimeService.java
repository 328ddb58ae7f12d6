/*
 * Advances per-owner Cloudworks simulations on a worker executor and commits what they produce
 * through the player data manager. Each serverTick first harvests finished tasks and commits their
 * checkpoints. It then walks the manager's cloud snapshot, oldest submission first, and for each
 * owner decides whether to evict it, skip it, rebuild from a fresh snapshot, or continue from its
 * last checkpoint, then submits at most one FutureTask. Per-owner Player records are shared with
 * the worker closures, which write capture and coldData back into them. beginTick must run before
 * serverTick each server tick; a closed service schedules nothing.
 */
package mekanism.cloudworks.common.runtime;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.service.CloudworksDetachedState;
import mekanism.cloudworks.common.service.CloudworksNativeContracts;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.service.CloudworksResourceSymbols;
import mekanism.cloudworks.common.service.CloudworksRuntimeSettings;
import mekanism.cloudworks.common.service.CloudworksSessionPolicy;
import mekanism.common.Mekanism;

/** Runs per-owner Cloudworks projections on the runtime executor and commits their checkpoints. */
public final class CloudworksRuntimeService implements AutoCloseable {
    /**
     * Time budget of one worker task (20 ms); ticks not reached within it stay as tick debt for
     * the next submission.
     */
    private static final long WORKER_SLICE_NANOS = 20_000_000;
    /**
     * Deadline for either close method: 120 seconds from the call.
     */
    private static final long SHUTDOWN_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(120);

    private final CloudworksRuntimeExecutor executor;
    private final int checkpointIntervalTicks;
    private final boolean durableCheckpoints;
    /**
     * Concurrent tasks allowed to compile from a snapshot with no checkpoint; the constructor
     * clamps it to 1..2.
     */
    private final int coldCompilationLimit;
    /**
     * Insertion-ordered, so the harvest loop visits owners in the order they first became active.
     */
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Stats counters = new Stats();
    private final CloudworksExternalEventBridge externalBridge = new CloudworksExternalEventBridge();
    /**
     * Advanced only by beginTick; drives checkpoint slots, failure back-off and warning
     * throttling.
     */
    private long tick;
    private boolean closed;

    /** Creates a runtime service with the configured checkpoint cadence. */
    public CloudworksRuntimeService(int workers) {
        this(workers, CloudworksRuntimeSettings.checkpointIntervalTicks());
    }

    /** Creates a runtime service whose durable checkpoints are spread by cadence. */
    public CloudworksRuntimeService(int workers, int checkpointIntervalTicks) {
        this(workers, checkpointIntervalTicks, CloudworksRuntimeSettings.durableCheckpoints());
    }

    /** Creates a runtime service with explicit recovery checkpoint policy. */
    public CloudworksRuntimeService(int workers, int checkpointIntervalTicks, boolean durableCheckpoints) {
        if (checkpointIntervalTicks < 1) {
            throw new IllegalArgumentException("Invalid checkpoint interval");
        }
        this.checkpointIntervalTicks = checkpointIntervalTicks;
        this.durableCheckpoints = durableCheckpoints;
        // For example, workers=8 gives 2 and workers=0 gives 1.
        this.coldCompilationLimit = Math.max(1, Math.min(2, workers));
        this.executor = new CloudworksRuntimeExecutor(workers);
    }

    CloudworksPlayerRuntime runtime(UUID owner) {
        return executor.runtime(owner);
    }

    /** Removes retained state unless the owner still has runtime work in flight. */
    public void unload(UUID owner) {
        Player player = players.get(owner);
        // Nothing is dropped while a task is held or still scheduled, so removal waits for a later
        // call such as evictIdleOwner on a later tick.
        if (player != null && (player.task != null || executor.scheduled(owner))) {
            return;
        }
        executor.remove(owner);
        players.remove(owner);
    }

    public int size() {
        return executor.size();
    }

    public void beginTick() {
        tick++;
        counters.serverTicks++;
    }

    public void serverTick(CloudworksPlayerDataManager manager, CloudworksSessionPolicy sessions) {
        if (closed) {
            return;
        }
        // Contracts are refreshed once per tick before any result is harvested or any task is
        // primed.
        CloudworksNativeContracts.refresh();
        for (Player player : players.values()) {
            FutureTask<Completion> task = player.task;
            // Only tasks that are done and no longer scheduled on the executor are harvested; the
            // rest are left for a later tick.
            if (task == null || !task.isDone() || executor.scheduled(player.owner)) {
                continue;
            }
            // Backpressure: with capacity 8 the commit waits once 4 writes are queued, and with
            // capacity 1 the threshold is 1; the finished task stays in place and is retried next
            // tick.
            if (manager.persistenceBacklogDepth() >= Math.max(1, manager.persistenceIoCapacity() / 2)) {
                counters.persistenceWaits++;
                continue;
            }
            try {
                Completion completion = task.get();
                CloudworksRuntimeCheckpoint checkpoint = completion.checkpoint;
                // A null checkpoint means the worker saw no state change, giving EMPTY if the
                // manager is still current at the recorded revision and CONFLICT otherwise.
                // Otherwise the checkpoint is committed, durably only when durable checkpoints are
                // on and this is the owner's first checkpoint or its cadence slot is due.
                CloudworksPlayerDataManager.CommitStatus status = checkpoint == null
                      ? manager.runtimeCurrent(player.origin, player.managerRevision)
                      ? CloudworksPlayerDataManager.CommitStatus.EMPTY
                      : CloudworksPlayerDataManager.CommitStatus.CONFLICT
                      : manager.commitRuntimeCheckpoint(player.origin, player.managerRevision, checkpoint,
                      durableCheckpoints && (player.checkpoint == null || checkpointDue(player.owner, tick,
                            checkpointIntervalTicks)));
                if (status != CloudworksPlayerDataManager.CommitStatus.CONFLICT) {
                    // Adopting the new revision lets the next onlyRuntimeIngressSince check treat
                    // this commit as the baseline instead of forcing a rebuild.
                    player.managerRevision = manager.revision(player.owner);
                    if (checkpoint != null) {
                        player.checkpoint = checkpoint;
                    }
                    player.stateVersion = completion.stateVersion;
                    player.simulatedTick = completion.simulatedTick;
                    player.clock.consume(completion.ticks);
                    player.failures = 0;
                    if (checkpoint != null) {
                        counters.commits++;
                        counters.projectedLines += checkpoint.lineIds().size();
                        counters.projectedNodes += checkpoint.projectedNodes();
                    } else {
                        counters.unchangedTicks += completion.ticks;
                    }
                    counters.simulatedTicks += completion.ticks;
                    counters.workerNanos += completion.nanos;
                } else {
                    // Clearing origin forces a rebuild from a fresh snapshot on this owner's next
                    // submission.
                    player.origin = null;
                    player.checkpoint = null;
                    player.coldData = null;
                    counters.conflicts++;
                }
            } catch (ExecutionException failure) {
                // The cause is logged and the retry tick set 100 ticks ahead, but the back-off
                // only takes effect once three failures accumulate; failures reset only after a
                // non-conflicting commit.
                player.failure = failure.getCause();
                player.failures++;
                player.retryTick = tick + 100;
                player.origin = null;
                player.checkpoint = null;
                Mekanism.logger.error("Cloudworks Runtime failed for owner {}", player.owner, player.failure);
                counters.workerFailures++;
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored and the rest of this tick is abandoned; the
                // finally block still clears this owner's task.
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException failure) {
                player.failure = failure;
                player.failures++;
                player.retryTick = tick + 100;
                player.origin = null;
                player.checkpoint = null;
                counters.workerFailures++;
            } finally {
                // Cleared in every outcome, so each result is read at most once.
                player.task = null;
            }
        }

        List<CloudworksData> clouds = manager.cloudSnapshot();
        // Owners with the lowest lastSubmittedTick come first, and owners without a Player record
        // count as 0, so they get first claim on cold-compilation slots and executor capacity.
        clouds.sort(Comparator.comparingLong(data -> {
            Player owned = players.get(data.owner());
            return owned == null ? 0L : owned.lastSubmittedTick;
        }));
        for (CloudworksData cloud : clouds) {
            UUID owner = cloud.owner();
            Player player = players.get(owner);
            // Recovery-required owners are evicted as poisoned, which skips flushing their pending
            // runtime data.
            if (!cloud.enabled() || manager.recoveryRequired(owner)) {
                evictIdleOwner(owner, player, manager, manager.recoveryRequired(owner));
                continue;
            }
            List<UUID> eligible = manager.runtimeLineIds(cloud, sessions);
            // An owner with no eligible lines stays active only while its energy relay needs the
            // runtime.
            if (eligible.isEmpty() && !relayEnergyNeedsRuntime(cloud)) {
                evictIdleOwner(owner, player, manager, false);
                continue;
            }
            if (player == null) {
                player = players.computeIfAbsent(owner, Player::new);
            }
            // Pending data is flushed in the owner's cadence slot when the backlog is under the
            // same threshold as commits; a busy RuntimeException only counts as a wait.
            if (durableCheckpoints
                  && checkpointDue(owner, tick, checkpointIntervalTicks)
                  && manager.persistenceBacklogDepth() < Math.max(1, manager.persistenceIoCapacity() / 2)) {
                try {
                    manager.flushRuntimePending(owner);
                } catch (RuntimeException ioBusy) {
                    counters.persistenceWaits++;
                }
            }
            // After three failures the owner sits out until retryTick, 100 ticks after the last
            // failure.
            if (player.failures >= 3 && tick < player.retryTick) {
                continue;
            }
            // Grows once per active server tick even while a task is in flight; requestedTick
            // minus simulatedTick is the owner's tick debt.
            player.requestedTick++;
            player.clock.record(Math.max(1, manager.simulatedTick()));
            // Warns at a debt of 20 or more ticks, at most once per 200 ticks per owner.
            if (player.requestedTick - player.simulatedTick >= 20 && tick - player.warningTick >= 200) {
                player.warningTick = tick;
                Mekanism.logger.warn("Cloudworks Runtime backlog owner={} tickDebt={} pending={}", owner,
                      player.requestedTick - player.simulatedTick, executor.pendingCount());
            }
            // One task per owner at a time; the request above still counts toward the debt.
            if (player.task != null || executor.scheduled(owner)) {
                continue;
            }
            CloudworksPlayerRuntime world = executor.runtime(owner);
            List<CloudworksExternalEvent> ingress = manager.runtimeIngressAfter(owner, world.externalSequence());
            // An ingress event naming a resource the loaded projection does not know cannot be
            // delivered incrementally, so it forces a rebuild like a null ingress list.
            boolean unknownResource = ingress != null
                  && ingress.stream().anyMatch(ingressEvent -> !world.knowsResource(ingressEvent.resource()));
            boolean rebuild = player.origin == null
                  || !manager.onlyRuntimeIngressSince(owner, player.managerRevision)
                  || !eligible.equals(player.lineIds)
                  || ingress == null
                  || unknownResource;
            // Counts in-flight tasks of owners with no checkpoint; this owner's own task is null
            // here, so it is not counted. With a limit of 2 and two cold tasks running, this owner
            // waits for a later tick.
            if (rebuild || player.checkpoint == null) {
                int coldCompilations = 0;
                for (Player candidate : players.values()) {
                    if (candidate.task != null && candidate.checkpoint == null) {
                        coldCompilations++;
                    }
                }
                if (coldCompilations >= coldCompilationLimit) {
                    continue;
                }
            }
            if (rebuild) {
                try {
                    // A fresh snapshot resets the checkpoint to null, which makes the worker
                    // compile; compiledSequence later resets the runtime mailbox to this
                    // snapshot's external sequence.
                    player.origin = manager.captureRuntimeSnapshot(owner, eligible);
                    player.capture = null;
                    player.environment = manager.generationContext(owner);
                    player.managerRevision = manager.revision(owner);
                    player.lineIds = eligible;
                    player.checkpoint = null;
                    player.compiledSequence = manager.runtimeExternalSequence(owner);
                    counters.compilations++;
                } catch (RuntimeException failure) {
                    player.origin = null;
                    player.failure = failure;
                    player.failures++;
                    player.retryTick = tick + 100;
                    counters.workerFailures++;
                    continue;
                }
            }
            // Ingress is forwarded only when continuing from a checkpoint; after a rebuild the
            // worker loads the new snapshot instead.
            if (player.checkpoint != null && ingress != null) {
                for (CloudworksExternalEvent event : ingress) {
                    externalBridge.submit(owner, this, event);
                }
            }
            // These locals freeze the submission's values for the worker, while selected lets the
            // worker store capture and coldData back on the Player.
            Player selected = player;
            CloudworksRuntimeCheckpoint previous = player.checkpoint;
            CloudworksResourceSymbols symbols = manager.symbols(owner);
            long startTick = player.simulatedTick;
            long targetTick = player.requestedTick;
            CloudworksRuntimeClock.Cursor clock = player.clock.snapshot();
            long previousVersion = player.stateVersion;
            // Lines are decoded once on the server thread, and only for a cold compile.
            List<ProductionLineData> decodedLines = previous == null ? player.origin.lines() : null;
            if (previous == null) {
                CloudworksNativeContracts.prime(symbols, player.origin, decodedLines);
            }
            // Heat-fuel and generation plans are frozen on the server thread before submission and
            // handed to the worker ready-made.
            CloudworksRuntimeHeatFuel preFrozenHeat = previous == null && player.origin.hasHeatFuel()
                  ? CloudworksRuntimeHeatFuel.freeze(symbols, player.environment)
                  : null;
            Map<UUID, CloudworksGenerationPlan> preFrozenGeneration = previous == null
                  ? CloudworksNativeContracts.generationPlans(player.origin, player.environment, decodedLines)
                  : Collections.emptyMap();
            if (previous == null) {
                CloudworksNativeContracts.primeGeneration(symbols, preFrozenGeneration);
            }
            FutureTask<Completion> task = new FutureTask<>(() -> CloudworksNativeContracts.worker(() -> {
                long started = System.nanoTime();
                if (previous == null) {
                    int compileAttempts = 0;
                    long catalogGeneration;
                    // Reloads when the symbol generation changes during a load, up to 3 passes in
                    // all; after the third pass the last load is kept.
                    do {
                        selected.capture = CloudworksDetachedState.captureRuntime(selected.origin, symbols,
                              selected.environment, decodedLines, preFrozenGeneration);
                        CloudworksRuntimeCatalog catalog = CloudworksRuntimeCatalog.prepare(selected.capture, symbols,
                              decodedLines, preFrozenHeat, preFrozenGeneration);
                        catalogGeneration = symbols.generation();
                        CloudworksRuntimeProjection.load(world, selected.capture, catalog, symbols);
                    } while (symbols.generation() != catalogGeneration && ++compileAttempts < 3);
                    world.resetMailbox(selected.compiledSequence);
                    selected.coldData = new CloudworksRuntimeColdData(selected.origin, decodedLines);
                }
                long completed = startTick;
                // Runs at least one tick even when startTick already reaches targetTick. From
                // start 100 to target 130, a slice ending after 12 ticks returns simulatedTick 112
                // and ticks 12, leaving a debt of 18.
                do {
                    world.tick(clock.next());
                    completed++;
                } while (completed < targetTick && System.nanoTime() - started < WORKER_SLICE_NANOS);
                long version = world.stateVersion();
                // An unchanged warm state skips checkpoint capture; a cold compile always
                // captures.
                if (previous != null && version == previousVersion) {
                    return new Completion(null, completed, completed - startTick, System.nanoTime() - started, version);
                }
                CloudworksRuntimeCheckpoint captured = CloudworksRuntimeCheckpoint.capture(world,
                      selected.coldData, selected.capture, previous);
                return new Completion(captured, completed, completed - startTick, System.nanoTime() - started, version);
            }));
            // On refusal task stays null, so the owner is tried again next tick.
            if (executor.submitWork(owner, task)) {
                player.task = task;
                player.lastSubmittedTick = tick;
                counters.submissions++;
            } else {
                counters.submitRefusals++;
            }
        }
    }

    /**
     * Leaves owners with work in flight alone, flushes pending data unless poisoned, and unloads
     * only when a Player or executor runtime exists; a busy RuntimeException from either step only
     * counts as a persistence wait.
     */
    private void evictIdleOwner(UUID owner, Player player, CloudworksPlayerDataManager manager, boolean poisoned) {
        if (player != null && (player.task != null || executor.scheduled(owner))) {
            return;
        }
        try {
            if (!poisoned) {
                manager.flushRuntimePending(owner);
            }
            if (player != null || executor.hasRuntime(owner)) {
                unload(owner);
            }
        } catch (RuntimeException busy) {
            counters.persistenceWaits++;
        }
    }

    /**
     * True when received energy flows into the cloud, or stored cloud energy flows out to senders.
     */
    private static boolean relayEnergyNeedsRuntime(CloudworksData cloud) {
        return cloud.receivingEnergy() > 0 && cloud.energyFlowReceivingToCloud()
              || cloud.energy() > 0 && cloud.energyFlowCloudToSending();
    }

    /**
     * Spreads owners over the interval by hash. With interval 20 and hashCode 45 the slot is 5,
     * due at ticks 5, 25, 45; floorMod maps a hashCode of -3 to slot 17.
     */
    static boolean checkpointDue(UUID owner, long tick, int interval) {
        return Math.floorMod(tick, interval) == Math.floorMod(owner.hashCode(), interval);
    }

    /**
     * READY means finished but not yet harvested; FAILED is reported only while no task is held
     * and three or more failures remain.
     */
    public Phase phase(UUID owner) {
        Player player = players.get(owner);
        if (player == null) {
            return Phase.IDLE;
        }
        if (player.task != null) {
            return player.task.isDone() ? Phase.READY : Phase.QUEUED;
        }
        return player.failures >= 3 ? Phase.FAILED : Phase.IDLE;
    }

    /**
     * Debt is summed per owner and clamped at zero, since a worker always runs at least one tick.
     */
    public Stats statsSnapshot() {
        long debt = 0;
        for (Player player : players.values()) {
            debt += Math.max(0L, player.requestedTick - player.simulatedTick);
        }
        return counters.snapshot(debt, executor.pendingCount());
    }

    public void clear() {
        // Refuses to drop state while the executor still reports pending work.
        if (executor.pendingCount() != 0) {
            throw new IllegalStateException("Runtime is still running");
        }
        players.clear();
        executor.clear();
    }

    @Override
    public void close() {
        executor.close(System.nanoTime() + SHUTDOWN_TIMEOUT_NANOS);
        closed = true;
        clear();
    }

    /** Stops scheduling, commits checkpoints that finish before the deadline and flushes pending runtime data. */
    public void close(CloudworksPlayerDataManager manager) {
        long deadlineNanos = System.nanoTime() + SHUTDOWN_TIMEOUT_NANOS;
        closed = true;
        executor.close(deadlineNanos);
        boolean interrupted = false;
        for (Player player : players.values()) {
            try {
                if (player.task != null) {
                    long remaining = deadlineNanos - System.nanoTime();
                    if (remaining <= 0) {
                        // Past the deadline the commit and the flush are both skipped for this
                        // owner.
                        throw new TimeoutException("Cloudworks Runtime shutdown deadline exceeded");
                    }
                    Completion completed = player.task.get(remaining, TimeUnit.NANOSECONDS);
                    if (completed.checkpoint != null) {
                        while (true) {
                            try {
                                // Retried only while the manager reports busy and the deadline
                                // allows another wait.
                                manager.commitRuntimeCheckpoint(player.origin, player.managerRevision, completed.checkpoint);
                                break;
                            } catch (RuntimeException failure) {
                                if (!persistenceBusy(failure) || !awaitShutdownPersistence(manager, deadlineNanos)) {
                                    throw failure;
                                }
                            }
                        }
                    }
                }
                while (true) {
                    try {
                        manager.flushRuntimePending(player.owner);
                        break;
                    } catch (RuntimeException failure) {
                        if (!persistenceBusy(failure) || !awaitShutdownPersistence(manager, deadlineNanos)) {
                            throw failure;
                        }
                    }
                }
            } catch (InterruptedException interruption) {
                interrupted = true;
            } catch (TimeoutException timeout) {
                Mekanism.logger.warn("Cloudworks Runtime shutdown skipped a late checkpoint for owner={}", player.owner);
            } catch (ExecutionException | RuntimeException failure) {
                Mekanism.logger.warn("Cloudworks Runtime shutdown failed for owner {}", player.owner, failure);
            }
        }
        clear();
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits in chunks of at least 1 ms and at most 1 s, for example 1000 ms when 2.5 s remain, and
     * returns false once the deadline has passed so the caller rethrows.
     */
    private static boolean awaitShutdownPersistence(CloudworksPlayerDataManager manager, long deadlineNanos) {
        long remaining = deadlineNanos - System.nanoTime();
        if (remaining <= 0) {
            return false;
        }
        try {
            manager.awaitPersistence(Math.max(1L, Math.min(1_000L, TimeUnit.NANOSECONDS.toMillis(remaining))));
            return deadlineNanos > System.nanoTime();
        } catch (RuntimeException failure) {
            throw failure;
        }
    }

    /**
     * Busy is detected only by this substring in the exception message.
     */
    private static boolean persistenceBusy(RuntimeException failure) {
        String message = failure.getMessage();
        return message != null && message.contains("cloudworks.error.busy");
    }

    public int pendingCount() {
        return executor.pendingCount();
    }

    public boolean compiled(UUID owner) {
        Player player = players.get(owner);
        // Compiled requires both a captured snapshot and a committed checkpoint.
        return player != null && player.origin != null && player.checkpoint != null;
    }

    public long tickDebt(UUID owner) {
        Player player = players.get(owner);
        return player == null ? 0L : Math.max(0L, player.requestedTick - player.simulatedTick);
    }

    public enum Phase {IDLE, QUEUED, READY, FAILED}

    /**
     * Per-owner scheduling state, read and written on the server thread except capture and
     * coldData, which the worker sets during a cold compile.
     */
    private static final class Player {
        final UUID owner;
        final CloudworksRuntimeClock clock = new CloudworksRuntimeClock();
        /**
         * Null means the next submission must rebuild from a fresh snapshot.
         */
        CloudworksPlayerDataManager.VirtualSnapshot origin;
        CloudworksDetachedState.Capture capture;
        long managerRevision;
        CloudworksGenerationContext environment;
        CloudworksRuntimeCheckpoint checkpoint;
        CloudworksRuntimeColdData coldData;
        FutureTask<Completion> task;
        List<UUID> lineIds;
        /**
         * Last tick the worker completed; compared with requestedTick for debt.
         */
        long simulatedTick;
        long requestedTick;
        long compiledSequence;
        long stateVersion;
        int failures;
        long retryTick;
        long warningTick;
        long lastSubmittedTick;
        Throwable failure;

        Player(UUID owner) {
            this.owner = owner;
        }
    }

    /**
     * A worker's result; a null checkpoint means the state version did not change.
     */
    private static final class Completion {
        final CloudworksRuntimeCheckpoint checkpoint;
        final long simulatedTick;
        final long ticks;
        final long nanos;
        final long stateVersion;

        Completion(CloudworksRuntimeCheckpoint checkpoint, long simulatedTick, long ticks, long nanos, long stateVersion) {
            this.checkpoint = checkpoint;
            this.simulatedTick = simulatedTick;
            this.ticks = ticks;
            this.nanos = nanos;
            this.stateVersion = stateVersion;
        }
    }

    /**
     * Counters updated by the service as it works; statsSnapshot copies them with debt and pending
     * computed at that moment.
     */
    public static final class Stats {
        private long serverTicks;
        private long compilations;
        private long submissions;
        private long commits;
        private long conflicts;
        private long workerFailures;
        private long submitRefusals;
        private long simulatedTicks;
        private long workerNanos;
        private long tickDebt;
        private long persistenceWaits;
        private long unchangedTicks;
        private long projectedLines;
        private long projectedNodes;
        private int pending;

        public long serverTicks() {
            return serverTicks;
        }

        /**
         * Reports the number of snapshot rebuilds.
         */
        public long captures() {
            return compilations;
        }

        public long commits() {
            return commits;
        }

        public long conflicts() {
            return conflicts;
        }

        public long workerFailures() {
            return workerFailures;
        }

        public long submitRefusals() {
            return submitRefusals;
        }

        public long simulatedTicks() {
            return simulatedTicks;
        }

        public long workerNanos() {
            return workerNanos;
        }

        public long tickDebt() {
            return tickDebt;
        }

        public int pending() {
            return pending;
        }

        public long persistenceWaits() {
            return persistenceWaits;
        }

        public long unchangedTicks() {
            return unchangedTicks;
        }

        public long projectedLines() {
            return projectedLines;
        }

        public long projectedNodes() {
            return projectedNodes;
        }

        private Stats snapshot(long debt, int queued) {
            Stats copy = new Stats();
            copy.serverTicks = serverTicks;
            copy.compilations = compilations;
            copy.submissions = submissions;
            copy.commits = commits;
            copy.conflicts = conflicts;
            copy.workerFailures = workerFailures;
            copy.submitRefusals = submitRefusals;
            copy.simulatedTicks = simulatedTicks;
            copy.workerNanos = workerNanos;
            copy.tickDebt = debt;
            copy.pending = queued;
            copy.persistenceWaits = persistenceWaits;
            copy.unchangedTicks = unchangedTicks;
            copy.projectedLines = projectedLines;
            copy.projectedNodes = projectedNodes;
            return copy;
        }
    }
}
