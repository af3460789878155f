/*
 * Records, for each touch press, the delivered points, screen geometry, recognizer output, chosen
 * final consonant and the resulting raw and composed text, then renders them as single-line log
 * records. begin() opens a session under a new id in the active map. The setters update only a
 * session that is still active and ignore unknown or completed ids. cancel() or finish() moves the
 * session into a ring capped at capacity, dropping the oldest sessions, and snapshot() renders
 * every session in the ring. Every public method is synchronized on the instance, which guards the
 * active map, the ring and the id counter.
 */
package gartavel.d.g2parity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Per-press audit of touch points, recognizer signals, the selected final,
 * the raw stroke string and the composed result. Completed presses are kept
 * in a bounded ring.
 */
public final class ShScriptAuditTrail {
    /** Points kept per press; further points only set pointsTruncated. */
    private static final int MAX_POINTS_PER_SESSION = 512;
    /**
     * Points per POINTS log line, so a full 512-point session yields 16 such lines.
     */
    private static final int POINTS_PER_LOG_CHUNK = 32;

    private final int capacity;
    private final Deque<Session> ring = new ArrayDeque<>();
    /**
     * Sessions begun but not yet completed. Several presses may be open at once, each under its
     * own id.
     */
    private final Map<Long, Session> active = new LinkedHashMap<>();
    private long nextId = 1L;

    public ShScriptAuditTrail(int capacity) {
        // Capacities below 8 are raised to 8, so for example 3 gives a ring of 8 sessions.
        this.capacity = Math.max(8, capacity);
    }

    public synchronized long begin(String source, float x, float y, float rawX, float rawY) {
        long id = nextId++;
        Session session = new Session(id, source, System.currentTimeMillis());
        active.put(id, session);
        session.point("DOWN", x, y, rawX, rawY);
        return id;
    }

    public synchronized void point(long id, String action, float x, float y, float rawX, float rawY) {
        Session session = active.get(id);
        if (session != null) session.point(action, x, y, rawX, rawY);
    }

    public synchronized void geometry(long id, float unitPx, float keyboardWidthPx) {
        Session session = active.get(id);
        if (session == null) return;
        session.unitPx = unitPx;
        session.keyboardWidthPx = keyboardWidthPx;
    }

    public synchronized void recognizerSignals(long id,
                                               String compactSignals,
                                               boolean ambiguous,
                                               String ambiguityReason) {
        Session session = active.get(id);
        if (session == null) return;
        // Strings pass through safe(), so null becomes empty and line breaks cannot split a log
        // record.
        session.signals = safe(compactSignals);
        session.vowelAmbiguous = ambiguous;
        session.vowelReason = safe(ambiguityReason);
    }

    public synchronized void atomicMedial(long id, String vowel) {
        Session session = active.get(id);
        if (session != null) session.atomicMedial = safe(vowel);
    }

    public synchronized void finalRecognizer(long id,
                                             String consonant,
                                             boolean accepted,
                                             float score,
                                             String reason) {
        Session session = active.get(id);
        if (session == null) return;
        session.finalConsonant = safe(consonant);
        session.finalAccepted = accepted;
        session.finalScore = score;
        session.finalReason = safe(reason);
    }

    public synchronized void composing(long id, String raw, String composed, String outcome) {
        Session session = active.get(id);
        if (session == null) return;
        session.raw = safe(raw);
        session.composed = safe(composed);
        session.outcome = safe(outcome);
    }

    public synchronized void cancel(long id, String reason) {
        Session session = active.get(id);
        if (session == null) return;
        // cancel() returns no lines, so a cancelled press can be read back only through
        // snapshot().
        session.outcome = "CANCEL:" + safe(reason);
        complete(id, session);
    }

    /** Completes one press and returns its log lines. */
    public synchronized List<String> finish(long id) {
        Session session = active.get(id);
        // An unknown or already completed id gets an empty list rather than an error.
        if (session == null) return new ArrayList<>();
        // Completion runs first, so endedAt is stamped before the header computes the duration.
        complete(id, session);
        return session.logLines();
    }

    public synchronized List<String> snapshot() {
        ArrayList<String> out = new ArrayList<>();
        // Sessions appear oldest first, each as its HEADER, POINTS and RESULT lines.
        for (Session session : ring) out.addAll(session.logLines());
        return out;
    }

    private void complete(long id, Session session) {
        active.remove(id);
        session.endedAt = System.currentTimeMillis();
        while (ring.size() >= capacity) ring.removeFirst();
        ring.addLast(session);
    }

    private static String safe(String s) {
        // Backslashes are doubled before newline and carriage return become backslash-n and
        // backslash-r, so the escapes added here are not doubled again.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String ascii(String s) {
        // Stored fields went through safe() already, so they are not escaped a second time.
        String clean = s == null ? "" : s;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            // Printable ASCII passes through unchanged. Every other UTF-16 unit is written as a
            // backslash, the letter u and four uppercase hex digits, so each record stays 7-bit.
            if (c >= 0x20 && c <= 0x7e) out.append(c);
            else out.append(String.format(Locale.US, "\\u%04X", (int) c));
        }
        return out.toString();
    }

    private static final class Session {
        final long id;
        final String source;
        final long startedAt;
        final ArrayList<String> points = new ArrayList<>();
        long endedAt;
        boolean pointsTruncated = false;
        String signals = "";
        boolean vowelAmbiguous = false;
        String vowelReason = "";
        String atomicMedial = "";
        String finalConsonant = "";
        boolean finalAccepted = false;
        float finalScore = 0f;
        String finalReason = "";
        String raw = "";
        String composed = "";
        String outcome = "";
        /**
         * NaN until geometry() is called, and fmt prints NaN as N/A.
         */
        float unitPx = Float.NaN;
        float keyboardWidthPx = Float.NaN;

        Session(long id, String source, long startedAt) {
            this.id = id;
            this.source = safe(source);
            this.startedAt = startedAt;
        }

        void point(String action, float x, float y, float rawX, float rawY) {
            // Beyond 512 points a press keeps its first points and only records that more were
            // dropped.
            if (points.size() >= MAX_POINTS_PER_SESSION) {
                pointsTruncated = true;
                return;
            }
            // Locale.US keeps the decimal separator a dot whatever the device locale is.
            points.add(String.format(Locale.US,
                    "%s(%.1f,%.1f|%.1f,%.1f)", action, x, y, rawX, rawY));
        }

        String fmt(float v) {
            return Float.isFinite(v) ? String.format(Locale.US, "%.3f", v) : "N/A";
        }

        List<String> logLines() {
            ArrayList<String> out = new ArrayList<>();
            // Ceiling division with a floor of one. Example: 70 points give (70 + 31) / 32 = 3
            // chunks covering 0-31, 32-63 and 64-69. Zero points still give one POINTS line with
            // data=[].
            int chunks = Math.max(1, (points.size() + POINTS_PER_LOG_CHUNK - 1) / POINTS_PER_LOG_CHUNK);
            // ms stays 0 while endedAt is unset. pointCount counts only stored points, not those
            // dropped past the cap.
            out.add("SID=" + id
                    + " PART=HEADER source=" + ascii(source)
                    + " ms=" + (endedAt > 0L ? (endedAt - startedAt) : 0L)
                    + " unitPx=" + fmt(unitPx)
                    + " keyboardWidthPx=" + fmt(keyboardWidthPx)
                    + " pointOrder=RECOGNIZER_DELIVERY pointCount=" + points.size()
                    + " pointChunks=" + chunks
                    + " pointsTruncated=" + pointsTruncated);
            for (int c = 0; c < chunks; c++) {
                int from = c * POINTS_PER_LOG_CHUNK;
                int to = Math.min(points.size(), from + POINTS_PER_LOG_CHUNK);
                StringBuilder data = new StringBuilder();
                data.append("SID=").append(id)
                        .append(" PART=POINTS seq=").append(c + 1)
                        .append('/').append(chunks)
                        .append(" data=[");
                for (int i = from; i < to; i++) {
                    if (i > from) data.append(", ");
                    data.append(points.get(i));
                }
                data.append(']');
                out.add(data.toString());
            }
            // The score is printed only for an accepted final whose score is finite and below the
            // 1.7014117E38f cut-off. Otherwise it prints N/A.
            String finalScoreText = finalAccepted
                    && Float.isFinite(finalScore)
                    && !(finalScore >= 1.7014117E38f)
                    ? String.format(Locale.US, "%.4f", finalScore)
                    : "N/A";
            out.add("SID=" + id
                    + " PART=RESULT"
                    + " signals=" + ascii(signals)
                    + " ambiguous=" + vowelAmbiguous
                    + " vowelReason=" + ascii(vowelReason)
                    + " atomicMedial=" + ascii(atomicMedial)
                    + " final={c=" + ascii(finalConsonant)
                    + ",accepted=" + finalAccepted
                    + ",score=" + finalScoreText
                    + ",reason=" + ascii(finalReason) + '}'
                    + " raw=" + ascii(raw)
                    + " composing=" + ascii(composed)
                    + " outcome=" + ascii(outcome));
            return out;
        }
    }
}
