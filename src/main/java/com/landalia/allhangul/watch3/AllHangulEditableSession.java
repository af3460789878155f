/*
 * Keeps typed watch text as a confirmed buffer plus a raw stack for the current syllable, with
 * AllHangulRawSafety rendering the raw stack for display and commit. Input appends to raw.
 * boundary moves raw's rendered form and a payload into confirmed. backspace trims raw before
 * confirmed. Private-use markers U+E000..U+E004 may live only in raw: committed payloads and
 * restored text carrying them are rejected before any state changes.
 */
package com.landalia.allhangul.watch3;

/**
 * Isolated model for Watch ALL typing:
 * confirmed UTF-16 text + one explicit current-set raw stack.
 */
public final class AllHangulEditableSession {
    private final StringBuilder confirmed = new StringBuilder();
    private final StringBuilder raw = new StringBuilder();

    public void inputAll(String glyph) {
        String marker = AllHangulEngine.standaloneAllGlyph(glyph);
        // Only a single-char marker in the private-use range is accepted; a null or other result
        // from the engine throws.
        if (marker == null || marker.length() != 1
                || marker.charAt(0) < '\uE000' || marker.charAt(0) > '\uE004') {
            throw new IllegalArgumentException("Unknown ALL consonant");
        }
        inputRaw(marker);
    }

    public void inputJamo(String jamo) {
        if (jamo == null || jamo.codePointCount(0, jamo.length()) != 1) {
            throw new IllegalArgumentException("Jamo must be one code point");
        }
        int code = jamo.codePointAt(0);
        if (code >= 0xE000 && code <= 0xE004) {
            throw new IllegalArgumentException("Raw marker requires inputAll");
        }
        inputRaw(jamo);
    }

    private void inputRaw(String token) {
        if (AllHangulRawSafety.isConsonantToken(token)) {
            // Before a consonant token is added, raw is cut to the length of the string returned
            // by removeInvisibleTailAll, keeping raw's own leading characters.
            String sealed = AllHangulRawSafety.removeInvisibleTailAll(raw.toString());
            if (sealed.length() != raw.length()) {
                raw.setLength(sealed.length());
            }
        }
        raw.append(token);
    }

    public String visible() {
        return confirmed.toString()
                + AllHangulRawSafety.visibleBoundary(raw.toString());
    }

    public void boundary(String payload) {
        String tail = payload == null ? "" : payload;
        for (int index = 0; index < tail.length(); index++) {
            if (tail.charAt(index) >= '\uE000' && tail.charAt(index) <= '\uE004') {
                throw new IllegalArgumentException("No internal marker may be committed");
            }
        }
        confirmed.append(AllHangulRawSafety.visibleBoundary(raw.toString()));
        confirmed.append(tail);
        raw.setLength(0);
    }

    public void backspace() {
        // Removes one code point, so a surrogate pair goes as a whole; raw is emptied first, and
        // only then does confirmed shrink.
        if (raw.length() > 0) {
            int last = raw.codePointBefore(raw.length());
            raw.delete(raw.length() - Character.charCount(last), raw.length());
        } else if (confirmed.length() > 0) {
            int last = confirmed.codePointBefore(confirmed.length());
            confirmed.delete(confirmed.length() - Character.charCount(last), confirmed.length());
        }
    }

    /**
     * Commits raw with an empty payload before returning, so saving changes state: afterwards raw
     * is empty and the result is just confirmed.
     */
    public String saveText() {
        boundary("");
        return visible();
    }

    public void restoreText(String value) {
        String text = value == null ? "" : value;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) >= '\uE000' && text.charAt(index) <= '\uE004') {
                throw new IllegalArgumentException("Stored text contains an internal marker");
            }
        }
        confirmed.setLength(0);
        confirmed.append(text);
        raw.setLength(0);
    }

    public void clear() {
        confirmed.setLength(0);
        raw.setLength(0);
    }

    public String rawForTest() {
        return raw.toString();
    }
}
