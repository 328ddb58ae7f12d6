/*
 * Runs one daemon worker thread that takes batches from a bounded FIFO and applies them to a Sink.
 * Callers on other threads hand batches off without blocking, or with a bounded wait, and are
 * refused when the queue is full. Each batch carries either one intent, given directly or through
 * a deferred supplier, or a list of file writes. Consecutive schema-2 intents of the same owner
 * are merged before they are applied. The monitor `idle` guards polling and the active and pending
 * counters, so that drain and close see a consistent state. A failed owned batch quarantines its
 * owner, while an ownerless failure or a simulated crash marks the whole store dead.
 */
package mekanism.cloudworks.common.service;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import mekanism.common.Mekanism;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.Constants;

/** Single-threaded durable storage store with a bounded hand-off boundary. */
public final class CloudworksPersistenceQueue implements AutoCloseable {
    /**
     * Capacity is fixed at construction and is at least one.
     */
    private final ArrayBlockingQueue<Batch> queue;
    private final Sink sink;
    private final Thread worker;
    /**
     * Fair lock held by the worker from before polling until the batch finishes; runBatch takes it
     * a second time, reentrantly.
     */
    private final java.util.concurrent.locks.ReentrantLock applyLock =
            new java.util.concurrent.locks.ReentrantLock(true);
    private final java.util.concurrent.atomic.AtomicLong busyRefusals =
            new java.util.concurrent.atomic.AtomicLong();

    /**
     * Monitor for wait and notifyAll. Queue polling and every change to activeBatches and
     * pendingSubmissions happen under it, so drain never sees work in neither place.
     */
    private final Object idle = new Object();
    /**
     * Owners whose batch threw a RuntimeException; new submissions for them are refused and their
     * already-queued batches are dropped unapplied.
     */
    private final java.util.Set<UUID> failedOwners =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.util.concurrent.atomic.AtomicLong droppedBatches =
            new java.util.concurrent.atomic.AtomicLong();
    private volatile boolean closed;
    /**
     * Set first by close to refuse new work while the backlog drains; closed follows after
     * draining, and dead follows a fatal failure. Either of those ends the worker loop.
     */
    private volatile boolean closing;
    private volatile boolean dead;
    private volatile Throwable lastIoFailure;
    /**
     * One-shot crash injection point, read and reset by the next runBatch.
     */
    private volatile AbortPoint armedAbort = AbortPoint.NONE;
    private volatile boolean debugFailNextApply;
    private volatile long debugWorkerPauseMillis;
    /**
     * Counts every polled batch, including merged members, until its apply attempt finishes.
     */
    private final java.util.concurrent.atomic.AtomicInteger activeBatches =
            new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Raised on enqueue and lowered after apply by the number of grouped batches; entries stay in
     * the map once created.
     */
    private final java.util.concurrent.ConcurrentMap<UUID, java.util.concurrent.atomic.AtomicInteger> ownerBacklogs =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Bounded submitters currently inside their timed offer, counted so drain does not return
     * while one could still enqueue.
     */
    private final java.util.concurrent.atomic.AtomicInteger pendingSubmissions =
            new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Starts the worker at once; a capacity of 0 or less becomes 1.
     */
    CloudworksPersistenceQueue(int capacity, Sink sink, String threadName) {
        this.queue = new ArrayBlockingQueue<>(Math.max(1, capacity));
        this.sink = sink;
        this.worker = new Thread(this::run, threadName);
        this.worker.setDaemon(true);
        this.worker.start();
    }

    /** Enqueue a self-contained single machine intent, refusing rather than blocking the game thread. */
    void submitIntent(UUID owner, NBTTagCompound intent) {
        submit(new Batch(owner, intent, Collections.emptyList()));
    }

    /**
     * The supplier runs later on the worker thread, inside the sink batch, so the intent reflects
     * state at apply time.
     */
    void submitDeferredIntent(UUID owner, java.util.function.Supplier<NBTTagCompound> intent) {
        submit(new Batch(owner, Objects.requireNonNull(intent)));
    }

    /**
     * Ownerless batches: a failure while writing them halts the entire store.
     */
    void submitFiles(FileWrite... writes) {
        submit(new Batch(null, null, java.util.Arrays.asList(writes)));
    }

    /** Owner-aware variant: a failed owner never enters the store, while other owners remain independent. */
    void submitFiles(UUID owner, FileWrite... writes) {
        submit(new Batch(owner, null, java.util.Arrays.asList(writes)));
    }

    /**
     * Bounded-wait variant of the owner file submission. The owner backlog and pending count are
     * raised before the bounded wait; the owner backlog is restored if the batch could not be
     * queued in time, which is then counted as a busy refusal.
     */
    void submitFilesBounded(UUID owner, long timeoutMillis,
            FileWrite... writes) {
        Batch batch = new Batch(owner, null, java.util.Arrays.asList(writes));
        java.util.concurrent.atomic.AtomicInteger ownerCount;
        boolean offered;
        // The state checks and counter increments happen under the monitor, so drain already sees
        // a pending submission before the batch can reach the queue.
        synchronized (idle) {
            if (closed || closing || dead) {
                throw new IllegalStateException("Cloudworks persistence queue is closed");
            }
            if (batch.owner != null && failedOwners.contains(batch.owner)) {
                throw new IllegalStateException("cloudworks.error.storage");
            }
            ownerCount = batch.owner == null ? null
                    : ownerBacklogs.computeIfAbsent(batch.owner,
                            ignored -> new java.util.concurrent.atomic.AtomicInteger());
            if (ownerCount != null) {
                ownerCount.incrementAndGet();
            }
            pendingSubmissions.incrementAndGet();
            offered = false;
        }
        // The timed offer runs outside the monitor so the worker can keep polling; an interrupt
        // leaves offered false, which ends as a busy refusal with the interrupt flag restored.
        try {
            offered = queue.offer(batch, timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // A batch that was queued keeps its owner count raised; the worker lowers it after
        // applying. notifyAll lets drain re-check the pending count.
        synchronized (idle) {
            pendingSubmissions.decrementAndGet();
            if (!offered && ownerCount != null) {
                ownerCount.decrementAndGet();
            }
            idle.notifyAll();
        }
        if (!offered) {
            busyRefusals.incrementAndGet();
            throw new IllegalStateException("cloudworks.error.busy");
        }
    }

    private void submit(Batch batch) {
        // Unlocked fast check; it is repeated under the monitor because close may set closing in
        // between.
        if (closed || closing || dead) {
            throw new IllegalStateException("Cloudworks persistence queue is closed");
        }
        if (batch.owner != null && failedOwners.contains(batch.owner)) {
            throw new IllegalStateException("cloudworks.error.storage");
        }
        synchronized (idle) {
            if (closed || closing || dead) {
                throw new IllegalStateException("Cloudworks persistence queue is closed");
            }
            // Non-blocking: a full queue is counted and reported through the busy message key.
            if (!queue.offer(batch)) {
                busyRefusals.incrementAndGet();
                throw new IllegalStateException("cloudworks.error.busy");
            }
            // The worker polls under the same monitor, so it cannot take this batch before the
            // owner count is raised.
            if (batch.owner != null) {
                ownerBacklogs.computeIfAbsent(batch.owner,
                        ignored -> new java.util.concurrent.atomic.AtomicInteger()).incrementAndGet();
            }
            idle.notifyAll();
        }
    }

    /** True while queued, actively applying or pending submissions remain. */
    boolean backlogged() {
        // Reports false once closed, even if work remains.
        return !closed && (!queue.isEmpty() || activeBatches.get() > 0
                || pendingSubmissions.get() > 0);
    }

    /** Advisory depth surfaced in diagnostics. */
    public int backlogDepth() {
        int queued = queue.size();
        // For example, 3 queued, 1 active and 2 pending submissions give 6; a closed or dead store
        // reports 0.
        return closed || dead ? 0 : queued + activeBatches.get()
                + pendingSubmissions.get();
    }

    /** Advisory count of queued or active work for one owner. */
    int ownerBacklog(UUID owner) {
        java.util.concurrent.atomic.AtomicInteger count =
                owner == null ? null : ownerBacklogs.get(owner);
        // Negative counts are clamped to 0.
        return count == null ? 0 : Math.max(0, count.get());
    }

    /** Diagnostic view of the queue state. */
    public String debugBacklogComponents() {
        return "closed=" + closed + " dead=" + dead + " queueSize=" + queue.size()
                + " activeBatches=" + activeBatches.get();
    }

    /**
     * Returns true only when queue, active and pending counts are all zero. It returns false on
     * timeout, once closed, or when dead with queued work left.
     */
    boolean drain(long timeoutMs) throws InterruptedException {
        long deadline = System.nanoTime()
                + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        synchronized (idle) {
            while (!queue.isEmpty() || activeBatches.get() > 0 || pendingSubmissions.get() > 0) {
                if (closed || (dead && !queue.isEmpty())) {
                    return false;
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return false;
                }
                // The wait is at least 1 ms, because wait(0) would block until notified; notifyAll
                // from the worker or submitters ends it early.
                idle.wait(Math.max(1L, java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(left)));
            }
            return true;
        }
    }

    void debugArmAbort(AbortPoint point) {
        // Consumed by the next batch that runBatch applies.
        this.armedAbort = point;
    }

    /** Force the next applied batch to throw before any durability work. */
    void debugFailNextApply() {
        this.debugFailNextApply = true;
    }

    /** Stall the worker before its next batch. */
    void debugPauseWorker(long millis) {
        debugWorkerPauseMillis = Math.max(0, millis);
    }

    /** Number of submissions rejected because the bounded producer boundary was full. */
    public long busyRefusals() {
        return busyRefusals.get();
    }

    /** True once an earlier durability failure quarantined this owner inside the still-live store. */
    public boolean ownerFailed(UUID owner) {
        return owner != null && failedOwners.contains(owner);
    }

    /** Batches rejected before touching I/O because their owner was already quarantined. */
    public long droppedBatches() {
        return droppedBatches.get();
    }

    boolean dead() {
        return dead;
    }

    public Throwable lastIoFailure() {
        return lastIoFailure;
    }

    private void run() {
        try {
            while (!closed && !dead) {
                // The pause is one-shot: it is cleared before sleeping, and an interrupt during it
                // ends the worker.
                long pause = debugWorkerPauseMillis;
                if (pause > 0) {
                    debugWorkerPauseMillis = 0;
                    try {
                        Thread.sleep(pause);
                    } catch (InterruptedException stopped) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                List<Batch> grouped = new ArrayList<>();
                Batch batch;
                // Taken before polling so that a batch is never applied outside the lock; it is
                // released below either when nothing was polled or after runBatch.
                applyLock.lock();
                synchronized (idle) {
                    // Increment before the batch becomes invisible to queue.poll(); otherwise drain
                    // could observe an empty queue and no active count while the worker owns the batch.
                    batch = queue.poll();
                    if (batch != null) {
                        grouped.add(batch);
                        activeBatches.incrementAndGet();
                    }
                }
                if (batch != null && batch.portIntent()) {
                    // Merge the consecutive port-intent batches of the same owner now waiting in
                    // FIFO order into a single intent.
                    synchronized (idle) {
                        Batch next;
                        // Only the run at the head of the queue merges. For example, with A, A, B
                        // queued as port intents, the first A is polled, the second A joins, and
                        // the loop stops at B, leaving grouped.size() at 2.
                        while ((next = queue.peek()) != null && next.portIntent()
                                && batch.owner.equals(next.owner)) {
                            grouped.add(queue.poll());
                        }
                        if (grouped.size() > 1) {
                            NBTTagCompound merged = new NBTTagCompound();
                            merged.func_74768_a("schema", 2);
                            merged.func_74778_a("owner", batch.owner.toString());
                            NBTTagList operations = new NBTTagList();
                            for (Batch member : grouped) {
                                // Operation entries are appended member by member in queue order,
                                // so the merged intent keeps FIFO order.
                                NBTTagList entries = member.intent.func_150295_c("operations",
                                        Constants.NBT.TAG_COMPOUND);
                                for (int index = 0; index < entries.func_74745_c(); index++) {
                                    operations.func_74742_a(entries.func_150305_b(index));
                                }
                            }
                            merged.func_74782_a("operations", operations);
                            // The first member's owner stays on the merged batch, and all members
                            // share that owner.
                            batch = new Batch(batch.owner, merged, Collections.emptyList());
                        }
                        // The one count added at poll time is raised to the full group size,
                        // matching the subtraction after apply.
                        activeBatches.addAndGet(grouped.size() - 1);
                    }
                }
                // Nothing was polled: release the lock, wait up to 10 ms, then re-check closed and
                // dead at the loop head.
                if (batch == null) {
                    applyLock.unlock();
                    synchronized (idle) {
                        if (!closed && queue.isEmpty()) {
                            idle.wait(10L);
                        }
                    }
                    continue;
                }
                // The active count only drops once the batch has been fully applied, so drain
                // cannot return while it is still in progress.
                try {
                    runBatch(batch);
                } finally {
                    applyLock.unlock();
                    synchronized (idle) {
                        // Runs even when runBatch throws, so drain and the owner counts never stay
                        // stuck on a failed batch.
                        activeBatches.addAndGet(-grouped.size());
                        if (batch.owner != null) {
                            java.util.concurrent.atomic.AtomicInteger count = ownerBacklogs.get(batch.owner);
                            if (count != null) {
                                count.addAndGet(-grouped.size());
                            }
                        }
                        idle.notifyAll();
                    }
                }
            }
        } catch (InterruptedException stopped) {
            // An interrupt, as sent by close, ends the worker quietly.
            Thread.currentThread().interrupt();
        } catch (Throwable fatal) {
            // Reached by a SimulatedCrash rethrown from runBatch or by any Error. The store is
            // marked dead, simulated crashes are not reported, and waiters are woken.
            dead = true;
            lastIoFailure = fatal;
            if (!(fatal instanceof SimulatedCrash)) {
                try {
                    sink.noteIoFailure(null, fatal);
                } catch (Throwable reportingFailure) {
                    Mekanism.logger.error("Cloudworks IO could not report fatal failure", reportingFailure);
                }
            }
            synchronized (idle) {
                idle.notifyAll();
            }
        }
    }

    private void runBatch(Batch batch) {
        // App-layer owner quarantine: a failure inside one owner's batch quarantines that owner
        // but does not kill the store for everyone else. Only ownerless failures, simulated
        // crashes and worker death halt the whole store.
        if (batch.owner != null && failedOwners.contains(batch.owner)) {
            droppedBatches.incrementAndGet();
            return;
        }
        // The lock is held across the whole sink batch, from beginBatch to endBatch.
        applyLock.lock();
        try {
            long batchStart = System.nanoTime();
            try {
                sink.beginBatch();
                // The forced failure takes the RuntimeException path below, so it quarantines an
                // owner or kills an ownerless store.
                if (debugFailNextApply) {
                    debugFailNextApply = false;
                    throw new RuntimeException("debug apply failure");
                }
                // The armed point is consumed before anything is written, so it fires at most
                // once.
                AbortPoint abort = armedAbort;
                armedAbort = AbortPoint.NONE;
                // A supplier that yields null, or a file batch, falls through to the plain-file
                // path below.
                NBTTagCompound intent = batch.deferredIntent == null ? batch.intent
                        : batch.deferredIntent.get();
                if (intent != null) {
                    sink.writeIntentFile(batch.owner, intent);
                    if (abort == AbortPoint.NONE) {
                        // If nothing was captured, armedAbort is read again, in case it was armed
                        // after the read above; only AFTER_INTENT matches here.
                        abort = armedAs(AbortPoint.AFTER_INTENT);
                    }
                    if (abort == AbortPoint.AFTER_INTENT) {
                        throw new SimulatedCrash(abort);
                    }
                    // Any other abort point is handed to the sink, which decides where to stop.
                    sink.applyIntentRelaxed(batch.owner, intent, abort);
                    sink.commitBatch();
                    long elapsedMs = (System.nanoTime() - batchStart) / 1_000_000L;
                    // Elapsed nanoseconds become whole milliseconds; for example 1_250_000_000 ns
                    // gives 1250 ms, which is above the 100 ms warning threshold.
                    if (elapsedMs > 100L) {
                        Mekanism.logger.warn("Cloudworks IO slow intent batch owner={} ms={} lineEntries={}",
                                batch.owner, elapsedMs,
                                intent.func_150295_c("lines", Constants.NBT.TAG_COMPOUND).func_74745_c());
                    }
                    return;
                }
                // Files are written and committed before an AFTER_INTENT crash fires here, so the
                // simulated death comes after they are durable.
                sink.writePlainFiles(batch.files);
                sink.commitBatch();
                if (abort == AbortPoint.AFTER_INTENT
                        || armedAs(AbortPoint.AFTER_INTENT) != AbortPoint.NONE) {
                    throw new SimulatedCrash(AbortPoint.AFTER_INTENT);
                }
            } catch (SimulatedCrash crash) {
                // Marks the store dead and rethrows so the worker loop ends through its fatal
                // handler.
                dead = true;
                lastIoFailure = crash;
                synchronized (idle) {
                    idle.notifyAll();
                }
                throw crash;
            } catch (RuntimeException failure) {
                lastIoFailure = failure;
                if (batch.owner == null) {
                    dead = true; // store-level failure: halt
                } else {
                    failedOwners.add(batch.owner); // app-layer quarantine: store lives on
                }
                sink.noteIoFailure(batch.owner, failure);
                synchronized (idle) {
                    idle.notifyAll();
                }
            }
        } finally {
            // The sink's endBatch is a no-op by default.
            sink.endBatch();
            applyLock.unlock();
        }
    }

    private AbortPoint armedAs(AbortPoint point) {
        // Returns NONE unless the currently armed point is exactly the one asked for.
        return armedAbort == point ? point : AbortPoint.NONE;
    }

    @Override
    public void close() {
        // Uses the default deadline of 120 seconds from now.
        close(System.nanoTime() + SHUTDOWN_TIMEOUT_NANOS);
    }

    private static final long SHUTDOWN_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(120L);

    /** Closes the queue, waiting for pending batches until the given System.nanoTime() deadline. */
    void close(long deadlineNanos) {
        boolean interrupted;
        synchronized (idle) {
            closing = true;
            idle.notifyAll();
            interrupted = false;
        }
        // Drains in slices of at most 30 s, logging between them; a 120 s deadline allows up to
        // four slices. An interrupt is remembered and waiting continues.
        while (!dead) {
            long remaining = deadlineNanos - System.nanoTime();
            if (remaining <= 0) {
                Mekanism.logger.warn("Cloudworks IO shutdown deadline exceeded; preserving pending durable batches: {}",
                        backlogDepth());
                break;
            }
            try {
                long waitMillis = Math.max(1L, Math.min(TimeUnit.SECONDS.toMillis(30L),
                        TimeUnit.NANOSECONDS.toMillis(remaining)));
                if (drain(waitMillis)) {
                    break;
                }
                Mekanism.logger.warn("Cloudworks IO shutdown waiting for {} durable batches", backlogDepth());
            } catch (InterruptedException interruption) {
                interrupted = true;
            }
        }
        // closed ends the worker loop and makes drain return false; the interrupt wakes the worker
        // from its wait or sleep.
        closed = true;
        worker.interrupt();
        // Joins in slices of at most 30 s until the worker exits or the deadline passes.
        while (worker.isAlive() && deadlineNanos > System.nanoTime()) {
            long remaining = deadlineNanos - System.nanoTime();
            long waitMillis = Math.max(1L, Math.min(TimeUnit.SECONDS.toMillis(30L),
                    TimeUnit.NANOSECONDS.toMillis(remaining)));
            try {
                worker.join(waitMillis);
            } catch (InterruptedException interruption) {
                interrupted = true;
            }
        }
        if (worker.isAlive()) {
            Mekanism.logger.warn("Cloudworks IO worker did not stop before shutdown deadline; durable residue was retained");
        }
        synchronized (idle) { idle.notifyAll(); }
        // Restores an interrupt that was swallowed while waiting.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The queue itself acts only on NONE and AFTER_INTENT; other values are passed to the sink's
     * apply step.
     */
    public enum AbortPoint {
        NONE,
        AFTER_INTENT,
        AFTER_FIRST_FILE,
        AFTER_MACHINE_CACHE,
        AFTER_INVENTORIES,
        AFTER_CLOUD,
        AFTER_LINE_DELETE,
        AFTER_DELETE
    }

    /**
     * Called only on the worker thread under applyLock. Per batch the order is beginBatch, the
     * writes or apply, commitBatch, then endBatch in a finally block.
     */
    interface Sink {
        default void beginBatch() {
        }

        default void commitBatch() {
        }

        default void endBatch() {
        }

        void writeIntentFile(UUID owner, NBTTagCompound intent);

        void applyIntentRelaxed(UUID owner, NBTTagCompound intent, AbortPoint abort);

        void writePlainFiles(List<FileWrite> files);

        /** Failure report; owner is null for store-level faults. */
        void noteIoFailure(UUID owner, Throwable failure);
    }

    /** A file to write, given either as a tag or as a snapshot supplier guarded by a monitor. */
    public static final class FileWrite {
        final Path path;
        final NBTTagCompound tag;
        final Object monitor;
        final java.util.function.Supplier<NBTTagCompound> snapshot;

        FileWrite(Path path, NBTTagCompound tag) {
            this.path = path;
            this.tag = tag;
            this.monitor = null;
            this.snapshot = null;
        }

        FileWrite(Path path, Object monitor, java.util.function.Supplier<NBTTagCompound> snapshot) {
            this.path = path;
            this.tag = null;
            this.monitor = Objects.requireNonNull(monitor);
            this.snapshot = Objects.requireNonNull(snapshot);
        }
    }

    /**
     * Simulated process death raised by the crash injector. Expected in tests and
     * must not be logged as a fault by the report hook.
     */
    static final class SimulatedCrash extends RuntimeException {
        SimulatedCrash(AbortPoint point) {
            super("simulated process death at " + point);
        }
    }

    /**
     * Holds one of three shapes: an intent, a deferred intent supplier, or a list of file writes;
     * owner may be null.
     */
    private static final class Batch {
        final UUID owner;
        final NBTTagCompound intent;
        final java.util.function.Supplier<NBTTagCompound> deferredIntent;
        final List<FileWrite> files;

        Batch(UUID owner, NBTTagCompound intent, List<FileWrite> files) {
            this.owner = owner;
            this.intent = intent;
            this.deferredIntent = null;
            this.files = files;
        }

        Batch(UUID owner, java.util.function.Supplier<NBTTagCompound> deferredIntent) {
            this.owner = owner;
            this.intent = null;
            this.deferredIntent = deferredIntent;
            this.files = Collections.emptyList();
        }

        boolean portIntent() {
            // Only direct intents whose schema entry reads 2 qualify, so deferred intents are
            // never merged.
            return intent != null && intent.func_74762_e("schema") == 2;
        }
    }
}
