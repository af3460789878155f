/*
 * Gives each thread an evaluation scope with an optional time budget and counts how scopes end.
 * enter installs a new thread-local state and remembers the one it replaces; work then polls
 * shouldStop, isLive or remainingMs; closing the returned Scope, for instance with
 * try-with-resources, tallies a live scope's outcome and restores the outer state, so scopes nest.
 * Counters are shared atomics, while the deadline state belongs to one thread.
 */
package com.evvodor.aiko.runtime;

import java.util.concurrent.atomic.AtomicLong;

public final class AikokEvaluationBudget {
    public static final String BUILD_ID = "AIKOK_020_AIGAS_ENGINE_R1_RECOVERED_R1";
    public static final long LIVE_BUDGET_MS = 80L;

    private static final ThreadLocal<State> LOCAL = new ThreadLocal<State>();
    private static final AtomicLong SCOPES = new AtomicLong();
    private static final AtomicLong DEADLINE_STOPS = new AtomicLong();
    private static final AtomicLong INTERRUPT_STOPS = new AtomicLong();
    private static final AtomicLong COMPLETED_WITHIN = new AtomicLong();

    private AikokEvaluationBudget() {
    }

    public static Scope enter(AikoRuntimeRequest request) {
        // Only requests whose predicateSurface equals LIVE_FAST_UI02 get a deadline, 80 ms after
        // entry; others get Long.MAX_VALUE and are never stopped by time.
        boolean live = request != null && "LIVE_FAST_UI02".equals(request.predicateSurface);
        long deadline = live ? (System.nanoTime() + LIVE_BUDGET_MS * 1_000_000L) : Long.MAX_VALUE;
        State previous = LOCAL.get();
        State current = new State(live, deadline);
        LOCAL.set(current);
        // Counts every scope, live or not, so scopes can exceed the sum of the three outcome
        // counters.
        SCOPES.incrementAndGet();
        return new Scope(previous, current);
    }

    /**
     * Cheap cooperative checkpoint.
     *
     * Returns true when the current thread is interrupted or when a live scope has
     * passed its deadline, recording which of the two happened.
     */
    public static boolean shouldStop() {
        State state = LOCAL.get();
        // Checked before the deadline and even with no scope; isInterrupted leaves the interrupt
        // flag set.
        if (Thread.currentThread().isInterrupted()) {
            if (state != null) state.interrupted = true;
            return true;
        }
        if (state == null || !state.live) return false;
        if (System.nanoTime() >= state.deadlineNs) {
            state.deadlineExceeded = true;
            return true;
        }
        return false;
    }

    public static boolean isLive() {
        State state = LOCAL.get();
        return state != null && state.live;
    }

    public static long remainingMs() {
        State state = LOCAL.get();
        if (state == null || !state.live) return Long.MAX_VALUE;
        // Integer division truncates, so 79.9 ms left reads as 79, and a passed deadline reads as
        // 0.
        return Math.max(0L, (state.deadlineNs - System.nanoTime()) / 1_000_000L);
    }

    public static Snapshot snapshot() {
        // The four counters are read one by one, so under concurrent closes they may reflect
        // slightly different moments.
        return new Snapshot(SCOPES.get(), DEADLINE_STOPS.get(), INTERRUPT_STOPS.get(), COMPLETED_WITHIN.get());
    }

    public static void resetStats() {
        SCOPES.set(0L);
        DEADLINE_STOPS.set(0L);
        INTERRUPT_STOPS.set(0L);
        COMPLETED_WITHIN.set(0L);
    }

    private static final class State {
        final boolean live;
        final long deadlineNs;
        boolean deadlineExceeded;
        boolean interrupted;

        State(boolean live, long deadlineNs) {
            this.live = live;
            this.deadlineNs = deadlineNs;
        }
    }

    public static final class Scope implements AutoCloseable {
        private final State previous;
        private final State current;
        private boolean closed;

        Scope(State previous, State current) {
            this.previous = previous;
            this.current = current;
        }

        @Override
        public void close() {
            // A second close does nothing, so each outcome is counted once.
            if (closed) return;
            closed = true;
            if (current.live) {
                // Interruption takes precedence over a missed deadline; a live scope that hit
                // neither counts as completed within budget.
                if (current.interrupted) INTERRUPT_STOPS.incrementAndGet();
                else if (current.deadlineExceeded) DEADLINE_STOPS.incrementAndGet();
                else COMPLETED_WITHIN.incrementAndGet();
            }
            // Restoring the previous state lets an inner scope end without dropping an enclosing
            // scope's budget.
            if (previous == null) LOCAL.remove();
            else LOCAL.set(previous);
        }
    }

    public static final class Snapshot {
        public final long scopes;
        public final long deadlineStops;
        public final long interruptStops;
        public final long completedWithinBudget;

        Snapshot(long scopes, long deadlineStops, long interruptStops, long completedWithinBudget) {
            this.scopes = scopes;
            this.deadlineStops = deadlineStops;
            this.interruptStops = interruptStops;
            this.completedWithinBudget = completedWithinBudget;
        }
    }
}
