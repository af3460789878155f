/*
 * Tracks text around a punctuation boundary typed after composed text, so the pieces can be
 * rebuilt or normalized later. start records the raw and composed text before the boundary, plus
 * its first punctuation. More punctuation or whitespace may join the boundary until a continuation
 * token arrives; after that, boundary text goes to a trailing buffer. Deletion works backwards
 * through the trailing boundary, the continuation and then the boundary, stepping the state back.
 * Every successful change, and every clear, increments generation so callers can tell the content
 * has moved on.
 */
package gartavel.d.g2parity.boundary;

public final class G2PendingBoundaryController {
    public enum State { IDLE, PENDING_BOUNDARY, CONTINUATION }

    /**
     * Limits count code points, not chars; the boundary and the trailing boundary each get twelve.
     */
    private static final int MAX_BOUNDARY_CODE_POINTS = 12;
    private static final int MAX_CONTINUATION_CODE_POINTS = 96;

    private State state = State.IDLE;
    private String prefixRaw = "";
    private String prefixComposed = "";
    private final StringBuilder boundary = new StringBuilder();
    private final StringBuilder continuationRaw = new StringBuilder();
    private final StringBuilder trailingBoundary = new StringBuilder();
    private long generation = 0L;

    public boolean start(String rawBefore, String composedBefore, String punctuation) {
        if (isActive()) return false;
        final String r = safe(rawBefore);
        final String c = safe(composedBefore);
        final String p = safe(punctuation);
        // Fails when already active, when either prefix is empty, or when the punctuation holds
        // anything outside the punctuation set, whitespace included.
        if (r.length() == 0 || c.length() == 0 || !isPunctuationLiteral(p)) return false;
        prefixRaw = r;
        prefixComposed = c;
        boundary.setLength(0);
        continuationRaw.setLength(0);
        trailingBoundary.setLength(0);
        boundary.append(p);
        // Entering PENDING_BOUNDARY makes isActive true, so a second start is refused until clear
        // runs or the boundary is deleted away.
        state = State.PENDING_BOUNDARY;
        generation++;
        return true;
    }

    public boolean appendBoundary(String text) {
        // Once a continuation exists, boundary text must go through appendTrailingBoundary
        // instead.
        if (!isActive() || hasContinuation()) return false;
        final String t = safe(text);
        if (!isBoundaryClusterText(t)) return false;
        // Example: a boundary of three code points cannot take ten more, since 13 exceeds 12.
        if (codePointCount(boundary.toString()) + codePointCount(t) > MAX_BOUNDARY_CODE_POINTS) return false;
        boundary.append(t);
        state = State.PENDING_BOUNDARY;
        generation++;
        return true;
    }

    public boolean appendContinuationToken(String token) {
        if (!isActive()) return false;
        final String t = safe(token);
        // The token needs at least one code point in the tested ranges; its other code points are
        // not checked.
        if (t.length() == 0 || !containsHangulOrJamo(t)) return false;
        if (codePointCount(continuationRaw.toString()) + codePointCount(t) > MAX_CONTINUATION_CODE_POINTS) return false;
        continuationRaw.append(t);
        state = State.CONTINUATION;
        generation++;
        return true;
    }

    public boolean appendTrailingBoundary(String text) {
        // Relies on hasContinuation, which reads the buffer rather than the state.
        if (!hasContinuation()) return false;
        final String t = safe(text);
        if (!isBoundaryClusterText(t)) return false;
        if (codePointCount(trailingBoundary.toString()) + codePointCount(t) > MAX_BOUNDARY_CODE_POINTS) return false;
        trailingBoundary.append(t);
        generation++;
        return true;
    }

    public boolean replaceLastContinuationToken(String expected, String replacement) {
        if (!hasContinuation()) return false;
        final String e = safe(expected);
        final String r = safe(replacement);
        if (e.length() == 0 || r.length() == 0) return false;
        // Only a suffix that exactly matches expected is swapped, measured by its char length.
        if (!continuationRaw.toString().endsWith(e)) return false;
        continuationRaw.replace(continuationRaw.length() - e.length(), continuationRaw.length(), r);
        generation++;
        return true;
    }

    public boolean removeLastContinuationCodePoint() {
        // The trailing boundary is removed before any continuation, and offsetByCodePoints keeps a
        // surrogate pair whole.
        if (trailingBoundary.length() > 0) {
            int end = trailingBoundary.length();
            int start = trailingBoundary.offsetByCodePoints(end, -1);
            trailingBoundary.delete(start, end);
            generation++;
            return true;
        }
        if (!hasContinuation()) return false;
        final int end = continuationRaw.length();
        final int start = continuationRaw.offsetByCodePoints(end, -1);
        continuationRaw.delete(start, end);
        // An emptied continuation returns the state to PENDING_BOUNDARY, so the boundary can grow
        // again.
        if (continuationRaw.length() == 0) {
            state = State.PENDING_BOUNDARY;
        }
        generation++;
        return true;
    }

    /**
     * Removes exactly one code point from the boundary while no continuation exists.
     * When the boundary becomes empty the controller returns to idle. Returns false when
     * inactive, when a continuation exists, or when the boundary is already empty.
     */
    public boolean removeLastBoundaryCodePoint() {
        if (!isActive() || boundary.length() == 0 || hasContinuation()) return false;
        final int end = boundary.length();
        final int start = boundary.offsetByCodePoints(end, -1);
        boundary.delete(start, end);
        if (boundary.length() == 0) {
            state = State.IDLE;
            prefixRaw = "";
            prefixComposed = "";
        }
        generation++;
        return true;
    }

    /**
     * Increments generation even when already idle.
     */
    public void clear() {
        state = State.IDLE;
        prefixRaw = "";
        prefixComposed = "";
        boundary.setLength(0);
        continuationRaw.setLength(0);
        trailingBoundary.setLength(0);
        generation++;
    }

    public boolean isActive() { return state != State.IDLE; }
    public boolean hasContinuation() { return continuationRaw.length() > 0; }

    public State state() { return state; }
    public long generation() { return generation; }
    public String prefixRaw() { return prefixRaw; }
    public String prefixComposed() { return prefixComposed; }
    public String boundaryText() { return boundary.toString(); }
    public String continuationRaw() { return continuationRaw.toString(); }
    public String trailingBoundaryText() { return trailingBoundary.toString(); }
    public boolean hasTrailingBoundary() { return trailingBoundary.length() > 0; }
    /**
     * Leaves out both boundary buffers and joins only the raw prefix and the raw continuation.
     */
    public String normalizedRaw() { return prefixRaw + continuationRaw; }

    /**
     * Rebuilds the typed surface, putting the caller's composed continuation between the boundary
     * and the trailing boundary; when idle it returns empty.
     */
    public String originalSurface(String continuationComposed) {
        if (!isActive()) return "";
        return prefixComposed + boundary + safe(continuationComposed) + trailingBoundary;
    }

    /**
     * True only when every code point is in the punctuation set.
     */
    public static boolean isPunctuationLiteral(String text) {
        final String s = safe(text);
        if (s.length() == 0) return false;
        int count = 0;
        for (int i = 0; i < s.length(); ) {
            final int cp = s.codePointAt(i);
            if (!isPunctuationCodePoint(cp)) return false;
            i += Character.charCount(cp);
            count++;
        }
        return count > 0;
    }

    /**
     * Also admits whitespace, which start rejects.
     */
    public static boolean isBoundaryClusterText(String text) {
        final String s = safe(text);
        if (s.length() == 0) return false;
        for (int i = 0; i < s.length(); ) {
            final int cp = s.codePointAt(i);
            if (!Character.isWhitespace(cp) && !isPunctuationCodePoint(cp)) return false;
            i += Character.charCount(cp);
        }
        return true;
    }

    private static boolean containsHangulOrJamo(String text) {
        for (int i = 0; i < text.length(); ) {
            final int cp = text.codePointAt(i);
            if ((cp >= 0x3130 && cp <= 0x318F)
                    || (cp >= 0x1100 && cp <= 0x11FF)
                    || (cp >= 0xAC00 && cp <= 0xD7A3)) return true;
            i += Character.charCount(cp);
        }
        return false;
    }

    /**
     * Accepts six ASCII marks plus the ten listed code points.
     */
    private static boolean isPunctuationCodePoint(int cp) {
        return cp == '.' || cp == ',' || cp == ';' || cp == ':'
                || cp == '?' || cp == '!' || cp == 0x2026 || cp == 0x00B7
                || cp == 0xFF0C || cp == 0xFF0E || cp == 0x3001 || cp == 0x3002
                || cp == 0xFF01 || cp == 0xFF1F || cp == 0xFF1B || cp == 0xFF1A;
    }

    private static int codePointCount(String s) { return s.codePointCount(0, s.length()); }
    private static String safe(String s) { return s == null ? "" : s; }
}
