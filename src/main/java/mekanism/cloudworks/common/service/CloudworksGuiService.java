/*
 * Runs Cloudworks GUI snapshot builds and resource queries on a fixed-size pool of daemon worker
 * threads, handing each caller a FutureTask or null. Every task is placed in a shared pending set
 * that removes it again when it finishes, so close can cancel whatever is still queued or running.
 * A GUI build turns a request into data, its encoded form and ready-to-send packets. A failing
 * source falls back to an empty snapshot with an error status instead of failing the task.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mekanism.cloudworks.common.network.CloudworksGuiCodec;
import mekanism.cloudworks.common.network.PacketCloudworksData;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;

public final class CloudworksGuiService implements AutoCloseable {

    /**
     * Bundles one finished build: the data, its encoding and the packets made from that encoding;
     * the packets are copied into an unmodifiable list so later changes to the caller's list do
     * not show here.
     */
    public static final class Result {

        public final CloudworksGuiData data;
        public final byte[][] encoded;
        public final List<PacketCloudworksData.Message> packets;

        private Result(
                CloudworksGuiData data,
                byte[][] encoded,
                List<PacketCloudworksData.Message> packets
        ) {
            this.data = data;
            this.encoded = encoded;
            this.packets = Collections.unmodifiableList(new ArrayList<>(packets));
        }
    }

    private final ThreadPoolExecutor workers;
    /**
     * Tasks handed to the pool that have not finished yet; each task's done() removes itself.
     */
    private final Set<FutureTask<?>> pending = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so a close on one thread is seen by submissions made on other threads.
     */
    private volatile boolean closed;

    /**
     * Core and maximum sizes are equal, so the pool never grows or shrinks; with 4 threads, at
     * most 4 tasks run and 128 wait before AbortPolicy rejects the next one.
     */
    public CloudworksGuiService(int threads) {
        if (threads < 1) {
            throw new IllegalArgumentException("Invalid GUI worker count");
        }
        AtomicInteger ids = new AtomicInteger();
        this.workers = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(128),
                task -> {
                    Thread worker = new Thread(task, "Cloudworks-Gui-" + ids.incrementAndGet());
                    // Daemon threads do not keep the JVM alive if close is never called.
                    worker.setDaemon(true);
                    return worker;
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * The generation and the previous encoding are not used by the build itself; they are only
     * passed on to packet creation.
     */
    public FutureTask<Result> submit(CloudworksGuiRequest request, long generation, byte[][] previous) {
        return submit(() -> build(request, generation, previous));
    }

    public FutureTask<CloudworksResourceQuery.Result> submit(CloudworksResourceQuery request) {
        return submit(request::execute);
    }

    /**
     * Returns null in two cases: the service is already closed, or the pool rejects the task
     * because its queue is full or it has shut down.
     */
    private <T> FutureTask<T> submit(Callable<T> computation) {
        if (this.closed) {
            return null;
        }
        FutureTask<T> task = new FutureTask<T>(computation) {
            @Override
            protected void done() {
                // FutureTask calls done() after a normal result, an exception or a cancel, so
                // every outcome clears the pending entry.
                CloudworksGuiService.this.pending.remove(this);
            }
        };
        // The task is added before execute; if it were added afterwards, a task that finishes very
        // fast could run done() first and leave a stale entry behind.
        this.pending.add(task);
        try {
            this.workers.execute(task);
        } catch (RejectedExecutionException fullOrClosed) {
            // Leave no stale pending entry if shutdown or backpressure rejected the task.
            task.cancel(false);
            return null;
        }
        return task;
    }

    private static Result build(CloudworksGuiRequest request, long generation, byte[][] previous) {
        CloudworksGuiData data;
        byte[][] encoded;
        // Keeps the request's own status unless the build fails.
        String status = request.status;
        // A missing or failing source yields an empty snapshot with a storage error status
        // instead of failing the task.
        try {
            if (request.source == null) {
                throw new IllegalStateException("GUI source unavailable");
            }
            data = CloudworksGuiDataBuilder.build(request.source,
                    request.offset, request.graphLine, request.cacheType,
                    request.warehouses, request.recycle, request.choices,
                    request.resourceOffset, request.resourceTotal, request.resourceContext,
                    request.catalog);
            // Encoding is inside the try, so a failure while encoding also falls back to the empty
            // snapshot.
            encoded = CloudworksGuiCodec.encode(data);
        } catch (RuntimeException failed) {
            data = CloudworksGuiData.EMPTY;
            // This fallback encoding is outside the try; if it throws, the task itself fails.
            encoded = CloudworksGuiCodec.encode(data);
            status = "cloudworks.error.storage";
        }
        List<PacketCloudworksData.Message> packets = PacketCloudworksData.Message.create(
                request.window, request.session, request.sequence, generation, encoded, previous, status);
        return new Result(data, encoded, packets);
    }

    @Override
    public void close() {
        // Set first, so submissions made during shutdown return null instead of adding new pending
        // entries.
        this.closed = true;
        for (FutureTask<?> task : this.pending) {
            // Passing true interrupts tasks that are already running; tasks still waiting in the
            // queue are cancelled before they start.
            task.cancel(true);
        }
        this.workers.shutdownNow();
        boolean interrupted = false;
        // Waits in one-second slices until every worker has stopped; an interrupt is remembered
        // instead of ending the wait early.
        while (!this.workers.isTerminated()) {
            try {
                if (this.workers.awaitTermination(1L, TimeUnit.SECONDS)) {
                    break;
                }
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
        }
        // Restores the caller's interrupt flag once the wait is over.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
