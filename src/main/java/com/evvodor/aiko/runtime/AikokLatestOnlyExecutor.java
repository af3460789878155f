/*
 * Coalesces submitted Runnables into one slot that holds only the newest task, which a single
 * worker thread runs through a drain loop. Submitting swaps the slot, can interrupt the thread
 * running a task, and queues a drain only if none is queued. The drain takes and runs tasks until
 * the slot is empty, then queues itself again if a task slipped in. Counters feed Snapshot, and
 * after shutdownNow every submit is ignored.
 */
package com.evvodor.aiko.runtime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Latest-only executor for background work.
 *
 * Stale background work is collapsed into the newest task. By default old
 * pending tasks are discarded. A path can explicitly interrupt obsolete running
 * work and keep only the newest task alive.
 */
public final class AikokLatestOnlyExecutor {
    public static final String BUILD_ID = "AIKOK_020_AIGAS_ENGINE_R1_RECOVERED_R1";

    /**
     * The pending slot, where null means nothing is waiting. Every reader and writer uses
     * getAndSet, so a task is taken at most once.
     */
    private final AtomicReference<Runnable> latest = new AtomicReference<>();
    /**
     * Non-null only while a task body runs, so interrupts reach task code and not the idle loop.
     */
    private final AtomicReference<Thread> runningThread = new AtomicReference<>();
    /**
     * Set while a drain runnable is queued or running, which keeps at most one drain in the
     * worker.
     */
    private final AtomicBoolean drainScheduled = new AtomicBoolean(false);
    private final AtomicBoolean shutdown = new AtomicBoolean(false);
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong executed = new AtomicLong();
    private final AtomicLong superseded = new AtomicLong();
    private final AtomicLong cleared = new AtomicLong();
    private final AtomicLong interruptedRunning = new AtomicLong();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Default policy: keep the latest pending task; if a worker is already running,
     * do not interrupt it. This prevents stale work from accumulating.
     */
    public void submitLatest(Runnable task) {
        submit(task, false);
    }

    /**
     * Replace any stale pending task, and if a worker is currently running an
     * obsolete task, interrupt it.
     */
    public void submitLatestInterrupting(Runnable task) {
        submit(task, true);
    }

    private void submit(Runnable task, boolean interruptObsoleteRunning) {
        // Null tasks and tasks submitted after shutdown are dropped without being counted.
        if (task == null || shutdown.get()) return;
        submitted.incrementAndGet();
        // A waiting task that never ran is replaced and counted. For example, while the worker is
        // busy, submitting A, B and C leaves superseded at 2 and only C runs next.
        Runnable old = latest.getAndSet(task);
        if (old != null) superseded.incrementAndGet();
        // This interrupts the task running now, never the new one, which is still waiting in the
        // slot.
        if (interruptObsoleteRunning) interruptRunningWorker();
        scheduleDrain();
    }

    /**
     * Drops only the waiting task; a task already running continues.
     */
    public void clearPending() {
        Runnable old = latest.getAndSet(null);
        if (old != null) cleared.incrementAndGet();
    }

    public void clearPendingAndInterruptRunning() {
        clearPending();
        interruptRunningWorker();
    }

    public Snapshot snapshot() {
        return new Snapshot(
                submitted.get(),
                executed.get(),
                superseded.get(),
                cleared.get(),
                interruptedRunning.get(),
                drainScheduled.get(),
                latest.get() != null
        );
    }

    /** Lifecycle-only shutdown. Safe to call more than once. */
    public void shutdownNow() {
        // compareAndSet lets only the first call proceed, so later calls return at once.
        if (!shutdown.compareAndSet(false, true)) return;
        clearPendingAndInterruptRunning();
        worker.shutdownNow();
    }

    private void interruptRunningWorker() {
        Thread t = runningThread.get();
        // Skips the calling thread, so a task that submits from inside the worker does not
        // interrupt itself. It also skips a thread already interrupted, which keeps
        // interruptedRunning from double counting.
        if (t != null && t != Thread.currentThread() && !t.isInterrupted()) {
            interruptedRunning.incrementAndGet();
            t.interrupt();
        }
    }

    private void scheduleDrain() {
        if (shutdown.get()) return;
        // A second submit while a drain is queued relies on that drain to pick up its task.
        if (!drainScheduled.compareAndSet(false, true)) return;
        try {
            worker.execute(new Runnable() {
                @Override public void run() { drainLoop(); }
            });
        } catch (RejectedExecutionException rejected) {
            // If the worker rejects the runnable, the flag is cleared so a later submit can try
            // again.
            drainScheduled.set(false);
        }
    }

    private void drainLoop() {
        Thread me = Thread.currentThread();
        try {
            while (!shutdown.get()) {
                // Clear any stale interrupt flag before the next task.
                Thread.interrupted();
                Runnable task = latest.getAndSet(null);
                if (task == null) return;
                executed.incrementAndGet();
                // Published just before run and cleared in finally, which bounds the window in
                // which interrupts land.
                runningThread.set(me);
                try {
                    task.run();
                } catch (RuntimeException ignored) {
                    // The executor must not die from one bad task.
                } finally {
                    runningThread.compareAndSet(me, null);
                    // Clears any interrupt raised during the task so it does not leak into the
                    // next task.
                    Thread.interrupted();
                }
            }
        } finally {
            runningThread.compareAndSet(me, null);
            drainScheduled.set(false);
            // Closes a race in which a submit ran after the slot read null but before the flag was
            // cleared. That submit saw the flag set and queued nothing, so this check requeues the
            // drain.
            if (!shutdown.get() && latest.get() != null) scheduleDrain();
        }
    }

    /**
     * Immutable counters read one by one, so the values are not taken at a single instant.
     * workerActive mirrors drainScheduled, not runningThread.
     */
    public static final class Snapshot {
        public final long submitted;
        public final long executed;
        public final long superseded;
        public final long cleared;
        public final long interruptedRunning;
        public final boolean workerActive;
        public final boolean pending;

        Snapshot(long submitted, long executed, long superseded, long cleared,
                 long interruptedRunning, boolean workerActive, boolean pending) {
            this.submitted = submitted;
            this.executed = executed;
            this.superseded = superseded;
            this.cleared = cleared;
            this.interruptedRunning = interruptedRunning;
            this.workerActive = workerActive;
            this.pending = pending;
        }
    }
}
