/*
 * Records timestamped key and delete events in a bounded deque and summarizes them into an
 * AikokTraceSnapshot of key and delete counts, gap timing, fast repeats and runs of "C" classes.
 * Events leave by capacity, by exceeding the maximum age, after an idle gap, or on boundary. Every
 * public method synchronizes on the instance, and drop counts are kept for health probes.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Rolling live keystroke trace.
 *
 * Persistence contract:
 * 1) fixed capacity
 * 2) rolling eviction only
 * 3) idle time expiry and boundary reset
 */
public final class AikokLiveTraceBuffer {
    public static final String BUILD_ID = "AIKOK_020_AIGAS_ENGINE_R1_RECOVERED_R1";
    /**
     * An idle gap of at least 4000 ms between events, or before a snapshot, discards the whole
     * trace.
     */
    private static final long IDLE_RESET_MS = 4_000L;
    /**
     * Events older than 8000 ms are pruned from the front. An event exactly 8000 ms old is kept.
     */
    private static final long MAX_EVENT_AGE_MS = 8_000L;

    private static final class Event {
        final long timeMs;
        final boolean delete;
        final String jamo;
        Event(long timeMs, boolean delete, String jamo) {
            // Negative times clamp to 0. prune stops at an event with time 0, so such events leave
            // only by capacity, idle reset or boundary.
            this.timeMs = Math.max(0L, timeMs);
            this.delete = delete;
            this.jamo = jamo == null ? "" : jamo;
        }
    }

    private final Deque<Event> events = new ArrayDeque<Event>();
    private final int capacity;
    private long lastEventAtMs;
    private long expiredEvents;
    private long boundaryClears;

    public AikokLiveTraceBuffer(int capacity) {
        // Clamped to the range 16–256; for example, 8 becomes 16 and 1000 becomes 256.
        this.capacity = Math.max(16, Math.min(256, capacity));
    }

    public synchronized void key(long timeMs, String jamo) {
        prepareForNewEvent(timeMs);
        add(new Event(timeMs, false, jamo));
    }

    public synchronized void delete(long timeMs) {
        prepareForNewEvent(timeMs);
        add(new Event(timeMs, true, ""));
    }

    public synchronized void boundary() {
        // Events cleared at a boundary are not added to expiredEvents, and empty clears are not
        // counted.
        if (!events.isEmpty()) boundaryClears++;
        events.clear();
        lastEventAtMs = 0L;
    }

    public synchronized AikokTraceSnapshot snapshot(String currentRawJamo) {
        // Uses the wall clock, so key and delete times must come from System.currentTimeMillis for
        // the age and idle checks here to make sense.
        long now = System.currentTimeMillis();
        prune(now);
        if (lastEventAtMs > 0L && now - lastEventAtMs >= IDLE_RESET_MS) {
            expiredEvents += events.size();
            events.clear();
            lastEventAtMs = 0L;
        }
        // Returns EMPTY only when there are no events and no raw jamo. Otherwise it builds a
        // snapshot even when all counts are zero.
        if (events.isEmpty() && (currentRawJamo == null || currentRawJamo.length() == 0)) return AikokTraceSnapshot.EMPTY;

        int keys = 0;
        int deletes = 0;
        long gapSum = 0L;
        long maxGap = 0L;
        int gapCount = 0;
        int repeat = 0;
        int burstRuns = 0;
        int burstRun = 0;
        boolean startsVowelThenConsonant = false;
        boolean seenConsonant = false;
        long prevTime = -1L;
        String prevJamo = "";
        for (Event e : events) {
            if (e.delete) {
                deletes++;
                // Deletes are counted but skipped, so gaps are measured between consecutive key
                // events only.
                continue;
            }
            keys++;
            if (prevTime >= 0L) {
                long gap = Math.max(0L, e.timeMs - prevTime);
                gapSum += gap;
                maxGap = Math.max(maxGap, gap);
                gapCount++;
                // A repeat is the same non-empty jamo within 260 ms of the previous key. For
                // example, "ㄱ" at 1000 ms followed by "ㄱ" at 1200 ms gives a 200 ms gap and counts
                // as one repeat.
                if (gap <= 260L && e.jamo.equals(prevJamo) && e.jamo.length() > 0) repeat++;
            }
            String cls = AikoInputProcessMemoryRuntime.classifyJamoForProfile(e.jamo);
            if ("C".equals(cls)) {
                seenConsonant = true;
                burstRun++;
                // Each consecutive "C" after the first in a run adds one, so C, C, C adds 2. Any
                // other class resets the run.
                if (burstRun >= 2) burstRuns++;
            } else {
                // Set as soon as a "V" appears before any "C" has been seen.
                if ("V".equals(cls) && !seenConsonant) startsVowelThenConsonant = true;
                burstRun = 0;
            }
            prevTime = e.timeMs;
            prevJamo = e.jamo;
        }
        return new AikokTraceSnapshot(
                currentRawJamo,
                keys,
                deletes,
                gapCount == 0 ? 0L : gapSum / gapCount,
                maxGap,
                repeat,
                burstRuns,
                startsVowelThenConsonant,
                now
        );
    }

    /** Health probe only. No user input is exposed. */
    public synchronized int sizeForHealthCheck() {
        return events.size();
    }

    /** 용량 상한, 경과 시간, 유휴 초기화로 밀려난 이벤트 개수만 노출한다. */
    public synchronized long expiredEventsForHealthCheck() {
        return expiredEvents;
    }

    /** 경계에서 비어 있지 않은 흐름을 초기화한 횟수만 노출한다. */
    public synchronized long boundaryClearsForHealthCheck() {
        return boundaryClears;
    }

    private void prepareForNewEvent(long timeMs) {
        long t = Math.max(0L, timeMs);
        // The idle reset applies only when time moves forward. An earlier timestamp skips it but
        // still becomes lastEventAtMs.
        if (lastEventAtMs > 0L && t >= lastEventAtMs && t - lastEventAtMs >= IDLE_RESET_MS) {
            expiredEvents += events.size();
            events.clear();
        }
        prune(t);
        lastEventAtMs = t;
    }

    private void prune(long nowMs) {
        // A zero time skips pruning entirely.
        if (nowMs <= 0L) return;
        while (!events.isEmpty()) {
            Event first = events.peekFirst();
            if (first == null || first.timeMs <= 0L) return;
            // Pruning stops at the first event that is in the future or young enough, so events
            // behind it are not checked.
            if (nowMs < first.timeMs) return;
            if (nowMs - first.timeMs <= MAX_EVENT_AGE_MS) return;
            events.removeFirst();
            expiredEvents++;
        }
        // Once the trace is empty and the last event is stale, the idle timer is cleared so it
        // cannot expire later events.
        if (events.isEmpty() && lastEventAtMs > 0L && nowMs >= lastEventAtMs && nowMs - lastEventAtMs > MAX_EVENT_AGE_MS) {
            lastEventAtMs = 0L;
        }
    }

    private void add(Event e) {
        // Evicts the oldest events to make room and counts each one as expired.
        while (events.size() >= capacity) {
            events.removeFirst();
            expiredEvents++;
        }
        events.addLast(e);
    }
}
