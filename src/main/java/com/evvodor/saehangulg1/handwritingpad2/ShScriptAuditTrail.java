package com.evvodor.saehangulg1.handwritingpad2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Small ring buffer for per-gesture diagnostics. Active sessions are updated by id; completed sessions
 * are kept up to the given capacity and rendered as log lines.
 */
public final class ShScriptAuditTrail {
    /**
     * Points beyond this count in one session are dropped and only flagged through
     * pointsTruncated.
     */
    private static final int MAX_POINTS_PER_SESSION = 512;
    /**
     * Points per POINTS log line, which keeps each line bounded in length.
     */
    private static final int POINTS_PER_LOG_CHUNK = 32;

    /**
     * At least 8, enforced by the constructor; the ring never holds more completed sessions than
     * this.
     */
    private final int capacity;
    private final Deque<Session> ring = new ArrayDeque<>();
    /**
     * Sessions still being recorded, keyed by id; a session leaves this map exactly when it enters
     * the ring.
     */
    private final Map<Long, Session> active = new LinkedHashMap<>();
    /**
     * Ids start at 1 and only increase, so one trail does not reuse an id.
     */
    private long nextId = 1L;

    /**
     * Capacities below 8, including zero or negative values, are raised to 8.
     */
    public ShScriptAuditTrail(int capacity) { this.capacity = Math.max(8, capacity); }

    public synchronized long begin(String source, float x, float y, float rawX, float rawY) {
        // The id is taken before anything else so the caller can address the session at once, and
        // the DOWN point becomes its first recorded point.
        long id = nextId++;
        Session s = new Session(id, source, System.currentTimeMillis());
        active.put(id, s);
        s.point("DOWN", x, y, rawX, rawY);
        return id;
    }

    public synchronized void point(long id, String action, float x, float y, float rawX, float rawY) {
        Session s = active.get(id);
        if (s != null) s.point(action, x, y, rawX, rawY);
    }

    public synchronized void geometry(long id, float unitStepPx, float keyboardWidthPx) {
        Session s = active.get(id);
        if (s != null) {
            s.unitStepPx = unitStepPx;
            s.keyboardWidthPx = keyboardWidthPx;
        }
    }


    public synchronized void recognizerSignals(long id, String signalLine, boolean ambiguous, String reason) {
        Session s = active.get(id);
        if (s != null) {
            s.signalLine = safe(signalLine);
            s.ambiguous = ambiguous;
            s.ambiguityReason = safe(reason);
        }
    }

    public synchronized void atomicMedial(long id, String medial) {
        Session s = active.get(id);
        if (s != null) s.atomicMedial = safe(medial);
    }

    public synchronized void finalRecognizer(long id, String finalSummary, boolean accepted, float score, String reason) {
        Session s = active.get(id);
        if (s == null) return;
        s.finalSummary = safe(finalSummary);
        s.finalAccepted = accepted;
        s.finalScore = score;
        s.finalReason = safe(reason);
    }

    public synchronized void composing(long id, String raw, String composed, String outcome) {
        Session s = active.get(id);
        if (s == null) return;
        s.raw = safe(raw);
        s.composed = safe(composed);
        s.outcome = safe(outcome);
    }

    public synchronized void cancel(long id, String reason) {
        Session s = active.get(id);
        if (s != null) {
            // The reason is prefixed with CANCEL: and replaces any outcome already set by
            // composing.
            s.outcome = "CANCEL:" + safe(reason);
            complete(id, s);
        }
    }

    public synchronized List<String> finish(long id) {
        Session s = active.get(id);
        // Returns a fresh empty list rather than null for ids never begun or already finished, so
        // a repeated finish yields no lines.
        if (s == null) return new ArrayList<>();
        return complete(id, s);
    }

    public synchronized List<String> snapshot() {
        ArrayList<String> out = new ArrayList<>();
        // Only completed sessions appear, oldest first; active ones are left out.
        for (Session s : ring) out.addAll(s.logLines());
        return out;
    }

    private List<String> complete(long id, Session s) {
        active.remove(id);
        // endedAt is set here so the HEADER line can report a duration.
        s.endedAt = System.currentTimeMillis();
        while (ring.size() >= capacity) ring.removeFirst();
        // The loop above drops the oldest completed sessions until there is room, so the ring
        // holds at most capacity entries.
        ring.addLast(s);
        return s.logLines();
    }

    private static String safe(String value) {
        if (value == null) return "";
        // Backslashes are doubled first so the backslashes added for newline and carriage return
        // are not doubled again; a line break becomes the two characters backslash and n.
        return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String ascii(String value) {
        // Stored fields went through safe() already, so they are not escaped a second time.
        String s = value == null ? "" : value;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x20 && c <= 0x7e) out.append(c);
            else out.append(String.format(Locale.US, "\\u%04X", (int) c));
        }
        return out.toString();
    }

    private static final class Session {
        final long id;
        final String source;
        final long startedAt;
        long endedAt;
        final ArrayList<String> points = new ArrayList<>();
        boolean pointsTruncated = false;
        String signalLine = "";
        boolean ambiguous = false;
        String ambiguityReason = "";
        String atomicMedial = "";
        String finalSummary = "";
        boolean finalAccepted = false;
        float finalScore = 0f;
        String finalReason = "";
        String raw = "";
        String composed = "";
        String outcome = "";
        /**
         * NaN until geometry is called, which fmt prints as N/A.
         */
        float unitStepPx = Float.NaN;
        float keyboardWidthPx = Float.NaN;

        Session(long id, String source, long startedAt) {
            this.id = id; this.source = safe(source); this.startedAt = startedAt;
        }

        void point(String action, float x, float y, float rawX, float rawY) {
            // Points after the cap are discarded, so the log keeps the first 512 in delivery
            // order.
            if (points.size() >= MAX_POINTS_PER_SESSION) {
                pointsTruncated = true;
                return;
            }
            points.add(String.format(Locale.US, "%s(%.1f,%.1f|%.1f,%.1f)", action, x, y, rawX, rawY));
        }

        private static String fmt(float value) {
            if (!Float.isFinite(value)) return "N/A";
            return String.format(Locale.US, "%.3f", value);
        }

        List<String> logLines() {
            ArrayList<String> out = new ArrayList<>();
            // Ceiling division with a minimum of one: 70 points give 3 chunks covering 0-31, 32-63
            // and 64-69, and 0 points still give one POINTS line with empty data.
            int pointChunks = Math.max(1, (points.size() + POINTS_PER_LOG_CHUNK - 1) / POINTS_PER_LOG_CHUNK);
            // ms stays 0 while endedAt is unset, that is, before the session completes.
            out.add("SID=" + id + " PART=HEADER source=" + ascii(source)
                + " ms=" + (endedAt > 0L ? (endedAt - startedAt) : 0L)
                + " unitPx=" + fmt(unitStepPx)
                + " keyboardWidthPx=" + fmt(keyboardWidthPx)
                + " pointOrder=RECOGNIZER_DELIVERY pointCount=" + points.size()
                + " pointChunks=" + pointChunks
                + " pointsTruncated=" + pointsTruncated);
            for (int chunk = 0; chunk < pointChunks; chunk++) {
                int begin = chunk * POINTS_PER_LOG_CHUNK;
                int end = Math.min(points.size(), begin + POINTS_PER_LOG_CHUNK);
                StringBuilder data = new StringBuilder();
                data.append("SID=").append(id).append(" PART=POINTS seq=").append(chunk + 1).append('/').append(pointChunks).append(" data=[");
                for (int i = begin; i < end; i++) {
                    if (i > begin) data.append(", ");
                    data.append(points.get(i));
                }
                data.append(']');
                out.add(data.toString());
            }
            // The score is printed only for an accepted result whose value is finite and below
            // this fixed limit; otherwise it shows N/A.
            String scoreText = (finalAccepted && Float.isFinite(finalScore) && finalScore < 1.7014117E38f)
                ? String.format(Locale.US, "%.4f", finalScore)
                : "N/A";
            out.add("SID=" + id + " PART=RESULT signals=" + ascii(signalLine)
                + " ambiguous=" + ambiguous
                + " vowelReason=" + ascii(ambiguityReason)
                + " atomicMedial=" + ascii(atomicMedial)
                + " final={c=" + ascii(finalSummary) + ",accepted=" + finalAccepted
                + ",score=" + scoreText + ",reason=" + ascii(finalReason) + '}'
                + " raw=" + ascii(raw)
                + " composing=" + ascii(composed)
                + " outcome=" + ascii(outcome));
            return out;
        }
    }
}
