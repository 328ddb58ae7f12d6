/*
 * Runs Runtime work on a fixed pool of daemon threads and keeps one CloudworksPlayerRuntime per
 * owner UUID, created on first request. submitWork admits at most one queued or running job per
 * owner by marking the owner in a shared set. That mark is cleared when the job ends or is
 * rejected. remove and clear refuse to drop runtimes while an owner is marked, while close shuts
 * the pool down, waits up to a deadline, and then drops all state.
 */
package mekanism.cloudworks.common.runtime;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mekanism.common.Mekanism;

/**
 * Bounded executor enforcing one active Runtime job per owner.
 */
public final class CloudworksRuntimeExecutor implements AutoCloseable {

   private static final long SHUTDOWN_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(120);

   private final ThreadPoolExecutor workers;
   private final Map<UUID, CloudworksPlayerRuntime> runtimes = new ConcurrentHashMap<>();
   private final Set<UUID> queued = ConcurrentHashMap.newKeySet();
   private final AtomicInteger workerIds = new AtomicInteger();

   public CloudworksRuntimeExecutor(int workerCount) {
      if (workerCount < 1) {
         throw new IllegalArgumentException("Invalid Runtime worker count");
      }
      // The queue holds max(128, workerCount * 8) jobs, e.g. 128 for 4 workers and 256 for 32;
      // when it is full, AbortPolicy throws RejectedExecutionException, which submitWork turns
      // into false.
      workers = new ThreadPoolExecutor(workerCount, workerCount, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(Math.max(128, workerCount * 8)),
            task -> {
               Thread thread =
                     new Thread(task, "Cloudworks-Runtime-" + workerIds.incrementAndGet());
               thread.setDaemon(true);
               return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
   }

   CloudworksPlayerRuntime runtime(UUID owner) {
      return runtimes.computeIfAbsent(owner, CloudworksPlayerRuntime::new);
   }

   boolean submitWork(UUID owner, Runnable work) {
      Objects.requireNonNull(work);
      // A false add means a job for this owner is already queued or running, so the new work is
      // refused rather than queued behind it.
      if (!queued.add(owner)) {
         return false;
      }
      try {
         workers.execute(() -> {
            try {
               work.run();
            } finally {
               // Dropping the mark in finally lets the owner submit again even when work throws.
               queued.remove(owner);
            }
         });
         return true;
      } catch (RejectedExecutionException rejected) {
         // The job never entered the queue, so the mark is undone here.
         queued.remove(owner);
         return false;
      }
   }

   public void remove(UUID owner) {
      if (queued.contains(owner)) {
         throw new IllegalStateException("Cannot unload queued Runtime");
      }
      runtimes.remove(owner);
   }

   boolean hasRuntime(UUID owner) {
      return runtimes.containsKey(owner);
   }

   public int size() {
      return runtimes.size();
   }

   public int pendingCount() {
      return queued.size();
   }

   public boolean scheduled(UUID owner) {
      return queued.contains(owner);
   }

   public void clear() {
      if (!queued.isEmpty()) {
         throw new IllegalStateException("Cannot clear running Runtime executor");
      }
      runtimes.clear();
   }

   @Override
   public void close() {
      close(System.nanoTime() + SHUTDOWN_TIMEOUT_NANOS);
   }

   void close(long deadlineNanos) {
      workers.shutdown();
      boolean interrupted = false;
      // Waits in slices of at most one second; an interruption is recorded and waiting resumes
      // until the pool ends or the deadline passes.
      while (!workers.isTerminated() && deadlineNanos > System.nanoTime()) {
         try {
            long remaining = deadlineNanos - System.nanoTime();
            if (workers.awaitTermination(
                  Math.max(1L, Math.min(TimeUnit.SECONDS.toNanos(1), remaining)),
                  TimeUnit.NANOSECONDS)) {
               break;
            }
         } catch (InterruptedException interruption) {
            interrupted = true;
         }
      }
      if (!workers.isTerminated()) {
         Mekanism.logger.warn(
               "Cloudworks Runtime workers exceeded shutdown deadline; interrupting outstanding tasks");
         workers.shutdownNow();
      }
      // State is dropped here without the queued check that clear performs.
      runtimes.clear();
      queued.clear();
      if (interrupted) {
         // Restores the interrupt flag that was swallowed while waiting.
         Thread.currentThread().interrupt();
      }
   }
}
