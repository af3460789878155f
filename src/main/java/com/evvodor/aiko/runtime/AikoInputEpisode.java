/*
 * Holds the ordered events of one input episode in memory and derives summary numbers from them.
 * Timing figures look only at KEY events in list order and measure the gap between each key and
 * the one before it, with negative gaps counted as zero. The source queries return the first
 * non-empty candidate source of one event type.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An in-memory IME episode. No raw mapping is persisted by this object. */
public final class AikoInputEpisode {
    public final long startMs;
    private long endMs;
    private final ArrayList<AikoInputEvent> events = new ArrayList<AikoInputEvent>();

    public AikoInputEpisode(long startMs) {
        // A negative start time is clamped to zero, and the end starts equal to the start, so an
        // empty episode lasts zero.
        this.startMs = Math.max(0L, startMs);
        this.endMs = this.startMs;
    }

    public void add(AikoInputEvent event) {
        if (event == null) return;
        events.add(event);
        // The end only moves forward, so an event stamped earlier than a previous one cannot
        // shrink the duration.
        endMs = Math.max(endMs, event.timeMs);
    }

    public long durationMs() { return Math.max(0L, endMs - startMs); }
    /**
     * Returns a read-only view, so callers see later additions but cannot change the list.
     */
    public List<AikoInputEvent> events() { return Collections.unmodifiableList(events); }

    public int deleteCount() {
        int n = 0;
        for (AikoInputEvent e : events) if (e.type == AikoInputEvent.Type.DELETE) n++;
        return n;
    }

    public int keyCount() {
        int n = 0;
        for (AikoInputEvent e : events) if (e.type == AikoInputEvent.Type.KEY) n++;
        return n;
    }

    public int interKeyGapSamples() {
        int n = 0;
        long prev = -1L;
        for (AikoInputEvent e : events) {
            if (e.type != AikoInputEvent.Type.KEY) continue;
            // The first key has no predecessor, so n keys give n-1 samples; keys at 100, 400 and
            // 1200 ms give 2 samples, a total of 1100, a maximum of 800 and one gap of at least
            // 650.
            if (prev >= 0L) n++;
            prev = e.timeMs;
        }
        return n;
    }

    public long totalInterKeyGapMs() {
        long total = 0L;
        long prev = -1L;
        for (AikoInputEvent e : events) {
            if (e.type != AikoInputEvent.Type.KEY) continue;
            if (prev >= 0L) total += Math.max(0L, e.timeMs - prev);
            prev = e.timeMs;
        }
        return total;
    }

    public long maxInterKeyGapMs() {
        long max = 0L;
        long prev = -1L;
        for (AikoInputEvent e : events) {
            if (e.type != AikoInputEvent.Type.KEY) continue;
            if (prev >= 0L) max = Math.max(max, Math.max(0L, e.timeMs - prev));
            prev = e.timeMs;
        }
        return max;
    }

    public int interKeyGapCountAtLeast(long thresholdMs) {
        int n = 0;
        long prev = -1L;
        long threshold = Math.max(0L, thresholdMs);
        for (AikoInputEvent e : events) {
            if (e.type != AikoInputEvent.Type.KEY) continue;
            if (prev >= 0L && Math.max(0L, e.timeMs - prev) >= threshold) n++;
            prev = e.timeMs;
        }
        return n;
    }

    public int fastRepeatCount(long thresholdMs) {
        int n = 0;
        long prevTime = -1L;
        String prevJamo = "";
        long threshold = Math.max(0L, thresholdMs);
        for (AikoInputEvent e : events) {
            if (e.type != AikoInputEvent.Type.KEY) continue;
            // A repeat needs the same non-empty jamo as the previous key within the threshold;
            // with 260 ms, the same jamo at 0, 200 and 600 ms counts once.
            if (prevTime >= 0L && e.jamo.length() > 0 && e.jamo.equals(prevJamo)
                    && Math.max(0L, e.timeMs - prevTime) <= threshold) n++;
            prevTime = e.timeMs;
            prevJamo = e.jamo;
        }
        return n;
    }

    public String jamoShapeSignature() {
        StringBuilder sb = new StringBuilder();
        for (AikoInputEvent e : events) {
            if (e.type != AikoInputEvent.Type.KEY) continue;
            String j = e.jamo;
            if (j == null || j.length() == 0) continue;
            // Each key's jamo maps to one class letter and the letters are joined with hyphens, so
            // three consonant keys give C-C-C.
            String cls = AikoInputProcessMemoryRuntime.classifyJamoForProfile(j);
            if (cls.length() == 0) continue;
            if (sb.length() > 0) sb.append('-');
            sb.append(cls);
        }
        return sb.toString();
    }

    public String firstShownSource() {
        // Returns the first non-empty source of a shown event, or an empty string when there is
        // none; the selected and ignored queries work the same way.
        for (AikoInputEvent e : events) if (e.type == AikoInputEvent.Type.CANDIDATES_SHOWN && e.candidateSource.length() > 0) return e.candidateSource;
        return "";
    }

    public String selectedSource() {
        for (AikoInputEvent e : events) if (e.type == AikoInputEvent.Type.CANDIDATE_SELECTED && e.candidateSource.length() > 0) return e.candidateSource;
        return "";
    }

    public String ignoredSource() {
        for (AikoInputEvent e : events) if (e.type == AikoInputEvent.Type.CANDIDATES_IGNORED && e.candidateSource.length() > 0) return e.candidateSource;
        return "";
    }

    public int maxCandidateCountShown() {
        int max = 0;
        for (AikoInputEvent e : events) if (e.type == AikoInputEvent.Type.CANDIDATES_SHOWN) max = Math.max(max, e.candidateCount);
        return max;
    }
}
