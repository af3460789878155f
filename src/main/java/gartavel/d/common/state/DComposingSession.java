/*
 * Keeps the raw token stream of the current composition and derives the composed text from it each
 * time it is asked. Edits act on the last code point. restoreDelta takes a length and a last
 * token, such as rawLength() and lastRawCodePoint() return, and rolls the stream back to that
 * checkpoint.
 */
package gartavel.d.common.state;

import gartavel.d.g2parity.HangulComposer;

/**
 * Holds the raw stroke token stream; the composing text is derived from it
 * through {@link HangulComposer}.
 */
public final class DComposingSession {
    private final StringBuilder raw = new StringBuilder();

    public DComposingSession appendRaw(String token) {
        if (token != null) raw.append(token);
        return this;
    }

    /** Replace only the final raw token; appends when the stream is empty. */
    public void replaceLastRawCodePoint(String token) {
        if (raw.length() == 0) {
            appendRaw(token);
            return;
        }
        // offsetByCodePoints steps back one code point, so a surrogate pair is cut as a unit. A
        // null token leaves the stream one code point shorter.
        int start = raw.offsetByCodePoints(raw.length(), -1);
        raw.delete(start, raw.length());
        if (token != null) raw.append(token);
    }

    /** Remove the final raw token, never the composed result. */
    public boolean backspaceRaw() {
        if (raw.length() == 0) return false;
        int start = raw.offsetByCodePoints(raw.length(), -1);
        raw.delete(start, raw.length());
        return true;
    }

    public int rawLength() { return raw.length(); }

    /** Last raw token in code-point units. */
    public String lastRawCodePoint() {
        if (raw.length() == 0) return "";
        int start = raw.offsetByCodePoints(raw.length(), -1);
        return raw.substring(start);
    }

    public void truncateRaw(int len) {
        // A negative length clamps to zero and clears the stream. A length at or beyond the
        // current size changes nothing.
        if (len < 0) len = 0;
        if (len < raw.length()) raw.delete(len, raw.length());
    }

    /**
     * Restore a checkpoint: cut anything appended after previousLength, then
     * put back the previous last token if the length matches.
     */
    public void restoreDelta(int previousLength, String previousTail) {
        if (raw.length() > previousLength) {
            truncateRaw(previousLength);
        }
        // Example: with raw "abc", the checkpoint (2, "x") cuts the stream to "ab" and then swaps
        // its last code point, giving "ax". A stream already shorter than the checkpoint is left
        // as is.
        if (raw.length() == previousLength && previousLength > 0 && previousTail != null && !previousTail.isEmpty()) {
            replaceLastRawCodePoint(previousTail);
        }
    }

    public void clear() { raw.setLength(0); }

    public String composing() {
        // Recomposed from the whole stream on every call, since no composed text is cached.
        return HangulComposer.compose(raw.toString());
    }

    public boolean hasRaw() { return raw.length() > 0; }

    public String raw() { return raw.toString(); }
}
