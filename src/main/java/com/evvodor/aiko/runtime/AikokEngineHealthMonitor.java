/*
 * Keeps process-wide running totals for engine evaluations (count, summed and peak latency, slow
 * runs, runs with no output, output count) plus the latest 128 latencies for a percentile. record
 * feeds the totals, snapshot copies them with a 95th percentile into an immutable Snapshot,
 * maintenanceRecommended judges a snapshot, and reset zeroes all of it. Every static method
 * synchronizes on the class, so readers never see a half-applied record.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Locale;

/**
 * Small in-memory health meter for engine evaluations.
 *
 * Keeps only latency and candidate counters plus a short window of recent timings;
 * it never stores user text.
 */
public final class AikokEngineHealthMonitor {
    private static final int RECENT_LIMIT = 128;
    /**
     * 120 ms in nanoseconds; a run at or above it counts as slow.
     */
    private static final long SLOW_NS = 120L * 1000L * 1000L;

    public static final class Snapshot {
        public final long evaluations;
        public final long totalNs;
        public final long maxNs;
        public final long slowEvaluations;
        public final long recentP95Ns;
        public final long keepCount;
        public final long candidateCount;
        public final int recentSamples;

        Snapshot(long evaluations, long totalNs, long maxNs, long slowEvaluations, long recentP95Ns, long keepCount, long candidateCount, int recentSamples) {
            this.evaluations = evaluations;
            this.totalNs = totalNs;
            this.maxNs = maxNs;
            this.slowEvaluations = slowEvaluations;
            this.recentP95Ns = recentP95Ns;
            this.keepCount = keepCount;
            this.candidateCount = candidateCount;
            this.recentSamples = recentSamples;
        }

        public double averageMs() {
            // Gives 0 before any evaluation instead of dividing by zero.
            return evaluations == 0L ? 0.0d : ((totalNs / 1_000_000.0d) / evaluations);
        }

        public double maxMs() {
            return maxNs / 1_000_000.0d;
        }

        public double recentP95Ms() {
            return recentP95Ns / 1_000_000.0d;
        }

        public String compactReport() {
            // Locale.ROOT keeps the decimal separator a dot whatever the default locale.
            return "eval=" + evaluations
                    + ",avgMs=" + String.format(Locale.ROOT, "%.2f", averageMs())
                    + ",p95Ms=" + String.format(Locale.ROOT, "%.2f", recentP95Ms())
                    + ",maxMs=" + String.format(Locale.ROOT, "%.2f", maxMs())
                    + ",slow=" + slowEvaluations
                    + ",keep=" + keepCount
                    + ",cands=" + candidateCount
                    + ",recent=" + recentSamples;
        }
    }

    private static final Deque<Long> RECENT = new ArrayDeque<Long>();
    private static long evaluations;
    private static long totalNs;
    private static long maxNs;
    private static long slowEvaluations;
    private static long keepCount;
    private static long candidateCount;

    private AikokEngineHealthMonitor() {}

    public static synchronized void record(long elapsedNs, int generatedCandidates, int outputCandidates) {
        // Negative elapsed times are clamped to 0 so they cannot lower the totals.
        long safe = Math.max(0L, elapsedNs);
        evaluations++;
        totalNs += safe;
        maxNs = Math.max(maxNs, safe);
        if (safe >= SLOW_NS) slowEvaluations++;
        // A call with zero or negative output counts as a keep and adds nothing to candidateCount.
        if (outputCandidates <= 0) keepCount++;
        candidateCount += Math.max(0, outputCandidates);
        while (RECENT.size() >= RECENT_LIMIT) RECENT.removeFirst();
        // The loop above has already dropped the oldest samples, so the window holds at most 128
        // latencies.
        RECENT.addLast(safe);
    }

    public static synchronized Snapshot snapshot() {
        ArrayList<Long> sorted = new ArrayList<Long>(RECENT);
        Collections.sort(sorted);
        long p95 = 0L;
        if (!sorted.isEmpty()) {
            // Nearest-rank index: 128 samples give ceil(121.6) - 1 = 121, and one sample gives 0.
            int at = (int) Math.ceil(sorted.size() * 0.95d) - 1;
            p95 = sorted.get(Math.max(0, Math.min(sorted.size() - 1, at)));
        }
        return new Snapshot(evaluations, totalNs, maxNs, slowEvaluations, p95, keepCount, candidateCount, RECENT.size());
    }

    public static synchronized boolean maintenanceRecommended() {
        Snapshot s = snapshot();
        // Below 256 evaluations nothing is recommended; after that any slow run, a p95 of 80 ms or
        // more, or 2048 evaluations triggers it. Calling snapshot under the lock works because
        // Java monitors are reentrant.
        if (s.evaluations < 256L) return false;
        return s.slowEvaluations > 0L || s.recentP95Ms() >= 80.0d || s.evaluations >= 2048L;
    }

    public static synchronized void reset() {
        RECENT.clear();
        evaluations = 0L;
        totalNs = 0L;
        maxNs = 0L;
        slowEvaluations = 0L;
        keepCount = 0L;
        candidateCount = 0L;
    }
}
