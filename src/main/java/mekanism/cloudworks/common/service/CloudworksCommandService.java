/*
 * Runs submitted commands on a fixed pool while keeping each owner's commands in FIFO order.
 * submit appends a command to that owner's deque under queueLock, and it schedules a drain task
 * only when the owner is not already in scheduledOwners. A drain task takes the head of its
 * owner's deque under the lock and runs it outside the lock. Once the deque is empty, it drops the
 * owner from both the map and the set, so the next submit starts a new task. queuedCommands caps
 * the backlog across all owners, and close refuses new work, waits for the pool to stop and then
 * discards leftover state.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import mekanism.common.Mekanism;

/**
 * Runs commands serially per owner on a shared worker pool, within a bounded global backlog. Commands of different owners may run concurrently, while
 * commands of one owner run in submission order.
 */
public final class CloudworksCommandService implements AutoCloseable {

    /**
     * Serves both as the size of the pool's task queue and as the limit on commands waiting across
     * all owners, so a submit is refused once 256 are queued.
     */
    private static final int CAPACITY = 256;
    // Owner lane used by submissions that do not name an owner.
    private static final UUID LEGACY_OWNER = new UUID(0L, 0L);

    /**
     * Each task this pool runs is one drain loop for a single owner.
     */
    private final ThreadPoolExecutor workers;
    private final Object queueLock = new Object();
    /**
     * Pending commands per owner in submission order; read and changed only while holding
     * queueLock.
     */
    private final Map<UUID, ArrayDeque<Runnable>> ownerQueues = new HashMap<>();
    /**
     * Owners with a drain task queued or running; this membership keeps one owner's commands from
     * running on two threads at once.
     */
    private final Set<UUID> scheduledOwners = new HashSet<>();
    /**
     * Commands sitting in any owner deque that have not started yet; changed only under queueLock.
     */
    private final AtomicInteger queuedCommands = new AtomicInteger();
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong applied = new AtomicLong();
    private final AtomicLong refused = new AtomicLong();
    /**
     * Written under queueLock and checked by submit under the same lock, so no command is accepted
     * after close has set it.
     */
    private volatile boolean closed;

    public CloudworksCommandService() {
        // Half the available processors, clamped to 2..8; for example 12 processors give 6 workers
        // and 2 processors give max(2, 1) = 2.
        this(Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors() / 2)));
    }

    public CloudworksCommandService(final int workerCount) {
        if (workerCount < 1) {
            throw new IllegalArgumentException("Invalid command worker count");
        }
        final AtomicInteger ids = new AtomicInteger();
        // Core and maximum sizes are equal, so the pool never grows. The daemon threads, numbered
        // from 1, do not keep the JVM alive. AbortPolicy makes a full queue or a shut-down pool
        // throw RejectedExecutionException.
        workers = new ThreadPoolExecutor(workerCount, workerCount, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(CAPACITY), task -> {
            final Thread thread = new Thread(task, "Cloudworks-Command-" + ids.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
    }

    public boolean submit(final Runnable command) {
        return submit(LEGACY_OWNER, command);
    }

    /**
     * Returns false for a null owner or command, after close, when the backlog is full, or when
     * the pool rejects the drain task; only the non-null refusals are counted.
     */
    public boolean submit(final UUID owner, final Runnable command) {
        if (owner == null || command == null) {
            return false;
        }
        synchronized (queueLock) {
            if (closed || queuedCommands.get() >= CAPACITY) {
                refused.incrementAndGet();
                return false;
            }
            ownerQueues.computeIfAbsent(owner, ignored -> new ArrayDeque<>()).addLast(command);
            queuedCommands.incrementAndGet();
            submitted.incrementAndGet();
            // An already scheduled drain task for this owner will reach the new command, so no
            // second task is submitted.
            if (!scheduledOwners.add(owner)) {
                return true;
            }
            try {
                workers.execute(() -> drainOwner(owner));
                return true;
            } catch (RejectedExecutionException fullOrClosed) {
                // The command just appended is still last because the lock has been held since it
                // was added, so removing it restores the deque to its state before this call.
                final ArrayDeque<Runnable> queue = ownerQueues.get(owner);
                if (queue != null) {
                    if (queue.peekLast() == command) {
                        queue.pollLast();
                    }
                    queuedCommands.decrementAndGet();
                    if (queue.isEmpty()) {
                        ownerQueues.remove(owner);
                    }
                }
                // Clearing the scheduled mark lets a later submit try again to start a task for
                // this owner.
                scheduledOwners.remove(owner);
                refused.incrementAndGet();
                return false;
            }
        }
    }

    /**
     * Runs one owner's commands one after another until its deque is empty.
     */
    private void drainOwner(final UUID owner) {
        while (true) {
            final Runnable command;
            synchronized (queueLock) {
                final ArrayDeque<Runnable> queue = ownerQueues.get(owner);
                // The owner leaves both structures in the same locked step that finds its deque
                // empty. A concurrent submit therefore either enqueued before this check and gets
                // drained, or finds the owner unscheduled and starts a new task.
                if (queue == null || queue.isEmpty()) {
                    ownerQueues.remove(owner);
                    scheduledOwners.remove(owner);
                    return;
                }
                command = queue.removeFirst();
                queuedCommands.decrementAndGet();
            }
            // The command runs outside the lock, so submits and drains for other owners are not
            // blocked while it executes.
            try {
                command.run();
            } catch (RuntimeException exception) {
                Mekanism.logger.error("Cloudworks command failed for owner {}", owner, exception);
            } catch (Throwable throwable) {
                Mekanism.logger.error("Cloudworks command worker failed for owner {}", owner, throwable);
                // A fatal error ends this task; any remaining commands are handed to a fresh one.
                synchronized (queueLock) {
                    final ArrayDeque<Runnable> remaining = ownerQueues.get(owner);
                    if (remaining == null || remaining.isEmpty()) {
                        ownerQueues.remove(owner);
                        scheduledOwners.remove(owner);
                        return;
                    }
                    try {
                        workers.execute(() -> drainOwner(owner));
                    } catch (RejectedExecutionException rejected) {
                        scheduledOwners.remove(owner);
                        return;
                    }
                }
                return;
            } finally {
                // Counted once for each command taken from the deque, whether it completed or
                // threw.
                applied.incrementAndGet();
            }
        }
    }

    public long submitted() {
        return submitted.get();
    }

    public long applied() {
        return applied.get();
    }

    public long refused() {
        return refused.get();
    }

    @Override
    public void close() {
        synchronized (queueLock) {
            closed = true;
        }
        // shutdown still lets already queued drain tasks run and empty their deques, while further
        // execute calls are rejected.
        workers.shutdown();
        boolean interrupted = false;
        // Keeps waiting until the pool terminates; an interrupt is remembered instead of ending
        // the wait and is restored on the thread at the end.
        while (!workers.isTerminated()) {
            try {
                workers.awaitTermination(1L, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
        }
        // Whatever is still queued after the pool has stopped is dropped.
        synchronized (queueLock) {
            ownerQueues.clear();
            scheduledOwners.clear();
            queuedCommands.set(0);
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
