/*
 * Helpers over raw buffers that use AllHangulRawComposer's editor composition to decide whether a
 * trailing marker changes the text shown.
 */
package com.landalia.allhangul.watch3;

/**
 * Raw-buffer helpers for the private-use ALL_* marker tokens.
 */
public final class AllHangulRawSafety {
    private AllHangulRawSafety() {}

    /**
     * True for a one-char string that is a marker from U+E000 to U+E004 or one of the 19 onset
     * jamo, the same set AllHangulRawComposer treats as consonants.
     */
    public static boolean isConsonantToken(String token) {
        if (token == null || token.length() != 1) return false;
        char c = token.charAt(0);
        return (c >= 0xE000 && c <= 0xE004)
                || "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".indexOf(c) >= 0;
    }

    /**
     * Drops a trailing ALL marker when it has no visible effect on the
     * composed text; otherwise returns the raw buffer unchanged.
     */
    public static String removeInvisibleTailAll(String raw) {
        // Null becomes an empty string; an empty buffer is returned as is.
        if (raw == null || raw.length() == 0) return raw == null ? "" : raw;
        char last = raw.charAt(raw.length() - 1);
        if (last < 0xE000 || last > 0xE004) return raw;

        String before = raw.substring(0, raw.length() - 1);
        // The marker is invisible when both buffers compose to the same text.
        String afterRaw = AllHangulRawComposer.composeForEditor(raw);
        String afterDelete = AllHangulRawComposer.composeForEditor(before);
        // Example: for ㄱ followed by a marker, the editor composition drops the lone marker, both
        // sides compose to ㄱ, and the marker is removed.
        return afterRaw.equals(afterDelete) ? before : raw;
    }

    /**
     * Returns the editor composition of the buffer and does nothing more.
     */
    public static String visibleBoundary(String raw) {
        return AllHangulRawComposer.composeForEditor(raw);
    }
}
