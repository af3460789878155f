/*
 * Tracks one pending boundary window through a small state machine: start opens it with a prefix
 * and a punctuation run, then boundary text, continuation tokens and trailing boundary text are
 * appended in that order, and removals step back through the same order. Each successful mutation
 * and every clear increments generation, so a caller holding an older value can tell the window
 * has changed. All length caps are counted in code points. Null arguments are treated as empty
 * strings.
 */
package com.evvodor.aiko.runtime;

/**
 * Controller for the post-boundary continuation window.
 *
 * It stores exactly the state delta needed to prove that text after whitespace/
 * punctuation still belongs to the previous Hangul segment:
 *   prefixRaw + boundary + syncedContinuationRaw.
 *
 * It does not read text fields, does not update indexes, and does not mutate
 * candidate memory.
 */
public final class AikokPendingBoundaryController {

    /**
     * Cap on continuationRaw, enforced by appendContinuationToken and syncContinuationRaw.
     */
    private static final int MAX_CONTINUATION_CODE_POINTS = 96;

    /**
     * Applied separately to boundary and to trailingBoundary, so each may hold up to this many
     * code points.
     */
    private static final int MAX_BOUNDARY_CODE_POINTS = 12;

    public enum State {
        IDLE,
        PENDING_BOUNDARY,
        CONTINUATION
    }

    /**
     * IDLE means no window; prefixRaw and prefixComposed are empty whenever the state is IDLE.
     */
    private State state = State.IDLE;
    private String prefixRaw = "";
    private String prefixComposed = "";
    private final StringBuilder boundary = new StringBuilder();
    private final StringBuilder continuationRaw = new StringBuilder();
    /**
     * Text typed after the continuation. originalSurface appends it, but normalizedRaw leaves it
     * out.
     */
    private final StringBuilder trailingBoundary = new StringBuilder();
    /**
     * Never reset, only incremented, so its value keeps rising across clear and start.
     */
    private long generation = 0L;

    /**
     * Refuses while a window is open, so callers must clear first. The punctuation must be
     * punctuation only: "." opens a window, but " " or ". " is rejected because whitespace fails
     * isPunctuationLiteral.
     */
    public boolean start(String rawBefore, String composedBefore, String punctuation) {
        if (isActive()) return false;
        String r = safe(rawBefore);
        String c = safe(composedBefore);
        String p = safe(punctuation);
        if (r.length() == 0 || c.length() == 0 || !isPunctuationLiteral(p)) return false;
        prefixRaw = r;
        prefixComposed = c;
        // Drops anything left from an earlier window before recording the new boundary.
        boundary.setLength(0);
        continuationRaw.setLength(0);
        trailingBoundary.setLength(0);
        boundary.append(p);
        state = State.PENDING_BOUNDARY;
        generation += 1L;
        return true;
    }

    /**
     * Accepted only before any continuation exists. For example, boundary "." plus eleven spaces
     * reaches the cap of 12, and one more space is refused.
     */
    public boolean appendBoundary(String text) {
        if (!isActive() || hasContinuation()) return false;
        String t = safe(text);
        if (!isBoundaryClusterText(t)) return false;
        if (codePointCount(boundary.toString()) + codePointCount(t) > MAX_BOUNDARY_CODE_POINTS) return false;
        boundary.append(t);
        state = State.PENDING_BOUNDARY;
        generation += 1L;
        return true;
    }

    /**
     * A token passes if at least one code point is in the Hangul ranges, so a mixed token such as
     * one Hangul syllable followed by "a" is accepted. This works from PENDING_BOUNDARY or
     * CONTINUATION.
     */
    public boolean appendContinuationToken(String token) {
        if (!isActive()) return false;
        String t = safe(token);
        if (t.length() == 0 || !containsHangulOrJamo(t)) return false;
        if (codePointCount(continuationRaw.toString()) + codePointCount(t) > MAX_CONTINUATION_CODE_POINTS) return false;
        continuationRaw.append(t);
        state = State.CONTINUATION;
        generation += 1L;
        return true;
    }

    /**
     * Appends lossless text that may follow a committed boundary. It is stored
     * separately so it can be committed after the syllable result; it never
     * participates in raw lemma chaining.
     */
    public boolean appendTrailingBoundary(String text) {
        // Needs a non-empty continuation and leaves state unchanged.
        if (!hasContinuation()) return false;
        String t = safe(text);
        if (!isBoundaryClusterText(t)) return false;
        if (codePointCount(trailingBoundary.toString()) + codePointCount(t) > MAX_BOUNDARY_CODE_POINTS) return false;
        trailingBoundary.append(t);
        generation += 1L;
        return true;
    }

    /** Applies a candidate-preserving raw replacement without committing text. */
    public boolean replaceLastContinuationToken(String expected, String replacement) {
        if (!hasContinuation()) return false;
        String e = safe(expected);
        String r = safe(replacement);
        if (e.length() == 0 || r.length() == 0) return false;
        // Matches a literal suffix only: with continuation "abc", expected "bc" and replacement
        // "x", the result is "ax".
        if (!continuationRaw.toString().endsWith(e)) return false;
        continuationRaw.replace(continuationRaw.length() - e.length(), continuationRaw.length(), r);
        generation += 1L;
        return true;
    }

    /**
     * Replaces the whole continuation. An empty string is allowed and returns the state to
     * PENDING_BOUNDARY, while trailingBoundary is kept.
     */
    public boolean syncContinuationRaw(String canonicalRaw) {
        if (!isActive()) return false;
        String r = safe(canonicalRaw);
        if (codePointCount(r) > MAX_CONTINUATION_CODE_POINTS) return false;
        if (r.length() > 0 && !containsHangulOrJamo(r)) return false;
        continuationRaw.setLength(0);
        continuationRaw.append(r);
        state = continuationRaw.length() == 0 ? State.PENDING_BOUNDARY : State.CONTINUATION;
        generation += 1L;
        return true;
    }

    /**
     * Backspace order: trailing boundary first, then continuation. offsetByCodePoints removes a
     * surrogate pair as a single unit.
     */
    public boolean removeLastContinuationCodePoint() {
        if (trailingBoundary.length() > 0) {
            int end = trailingBoundary.length();
            int start = trailingBoundary.offsetByCodePoints(end, -1);
            trailingBoundary.delete(start, end);
            generation += 1L;
            return true;
        }
        if (!hasContinuation()) return false;
        int end = continuationRaw.length();
        int start = continuationRaw.offsetByCodePoints(end, -1);
        continuationRaw.delete(start, end);
        // Going back to PENDING_BOUNDARY re-enables appendBoundary and
        // removeLastBoundaryCodePoint.
        if (continuationRaw.length() == 0) {
            state = State.PENDING_BOUNDARY;
        }
        generation += 1L;
        return true;
    }

    /**
     * Removing the final boundary code point closes the window, returning it to IDLE with empty
     * prefixes, so start can run again.
     */
    public boolean removeLastBoundaryCodePoint() {
        if (!isActive() || boundary.length() == 0 || hasContinuation()) return false;
        int end = boundary.length();
        int start = boundary.offsetByCodePoints(end, -1);
        boundary.delete(start, end);
        if (boundary.length() == 0) {
            state = State.IDLE;
            prefixRaw = "";
            prefixComposed = "";
        }
        generation += 1L;
        return true;
    }

    /**
     * Runs even when already IDLE, and still bumps generation.
     */
    public void clear() {
        state = State.IDLE;
        prefixRaw = "";
        prefixComposed = "";
        boundary.setLength(0);
        continuationRaw.setLength(0);
        trailingBoundary.setLength(0);
        generation += 1L;
    }

    public boolean isActive() {
        return state != State.IDLE;
    }

    /**
     * Depends only on the buffer, not on state.
     */
    public boolean hasContinuation() {
        return continuationRaw.length() > 0;
    }

    public State state() {
        return state;
    }

    public long generation() {
        return generation;
    }

    public String prefixRaw() {
        return prefixRaw;
    }

    public String prefixComposed() {
        return prefixComposed;
    }

    public String boundaryText() {
        return boundary.toString();
    }

    public String continuationRaw() {
        return continuationRaw.toString();
    }

    public String trailingBoundaryText() {
        return trailingBoundary.toString();
    }

    public boolean hasTrailingBoundary() {
        return trailingBoundary.length() > 0;
    }

    /**
     * Joins the raw prefix and continuation without the boundary: prefix "ab", boundary ".",
     * continuation "c" gives "abc".
     */
    public String normalizedRaw() {
        return prefixRaw + continuationRaw;
    }

    /**
     * Rebuilds the visible text including the boundary and trailing boundary. The composed
     * continuation comes from the caller because only raw continuation is stored.
     */
    public String originalSurface(String continuationComposed) {
        if (!isActive()) return "";
        return prefixComposed + boundary + safe(continuationComposed) + trailingBoundary;
    }

    /**
     * Unlike isBoundaryClusterText, this rejects whitespace.
     */
    public static boolean isPunctuationLiteral(String text) {
        String s = safe(text);
        if (s.length() == 0) return false;
        int count = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (!isPunctuationCodePoint(cp)) return false;
            count += 1;
            i += Character.charCount(cp);
        }
        return count > 0;
    }

    /**
     * Whitespace follows Character.isWhitespace, so tabs and newlines also pass.
     */
    public static boolean isBoundaryClusterText(String text) {
        String s = safe(text);
        if (s.length() == 0) return false;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (!Character.isWhitespace(cp) && !isPunctuationCodePoint(cp)) {
                return false;
            }
            i += Character.charCount(cp);
        }
        return true;
    }

    /**
     * Returns on the first code point inside any of the three ranges.
     */
    private static boolean containsHangulOrJamo(String text) {
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if ((cp >= 0x3130 && cp <= 0x318F)
                    || (cp >= 0x1100 && cp <= 0x11FF)
                    || (cp >= 0xAC00 && cp <= 0xD7A3)) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    private static boolean isPunctuationCodePoint(int cp) {
        return cp == '.' || cp == ',' || cp == ';' || cp == ':' || cp == '?' || cp == '!'
                || cp == 0x2026 || cp == 0x00B7
                || cp == 0xFF0C || cp == 0xFF0E || cp == 0x3001 || cp == 0x3002
                || cp == 0xFF01 || cp == 0xFF1F || cp == 0xFF1B || cp == 0xFF1A;
    }

    /**
     * Counts a supplementary character as one toward the caps.
     */
    private static int codePointCount(String s) {
        return s.codePointCount(0, s.length());
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
