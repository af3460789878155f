/*
 * Keeps at most 96 events in arrival order, with every method synchronized on the buffer.
 * Recording into a full deque drops the oldest event and counts the drop; a trigger event records
 * itself, then the whole deque is returned and emptied under the same lock.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bounded post-analysis buffer. Events accumulate during typing; the buffer is
 * drained only by a sentence or idle boundary trigger.
 */
public final class AikoPostAnalysisBuffer {
    public static final String BUILD_LINE = "AIKOK_020_AIGAS_ENGINE_R1_RECOVERED_R1_POST_ANALYSIS_BUFFER";
    private static final int MAX_EVENTS = 96;

    private final ArrayDeque<AikoPostAnalysisEvent> events = new ArrayDeque<>(MAX_EVENTS);
    private long evicted;

    public synchronized void record(AikoPostAnalysisEvent event) {
        if (event == null) return;
        // Removes from the front until there is room; evicted is never reset, not even by clear.
        while (events.size() >= MAX_EVENTS) {
            events.removeFirst();
            evicted++;
        }
        events.addLast(event);
    }

    public synchronized List<AikoPostAnalysisEvent> snapshot() {
        // Returns a copy, so callers can iterate without holding the lock.
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    /**
     * A non-trigger returns an empty list and leaves the buffer untouched; a trigger is recorded
     * first, so the returned list ends with it, possibly after evicting the oldest event.
     */
    public synchronized List<AikoPostAnalysisEvent> drainIfTriggered(AikoPostAnalysisEvent trigger) {
        if (trigger == null || !trigger.isAnalysisTrigger()) return Collections.emptyList();
        record(trigger);
        ArrayList<AikoPostAnalysisEvent> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    public synchronized int size() { return events.size(); }
    public synchronized long evictedForHealthCheck() { return evicted; }
    public synchronized void clear() { events.clear(); }
}
