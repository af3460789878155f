/*
 * Maps five compatibility consonant keys to ALL tokens. It recognises a quick second tap on the
 * same one, but only outside the watch, English and symbol views.
 */
package com.landalia.allhangul.bridge;

/**
 * Fast double tap on one of the five ALL group keys in the ordinary Korean
 * keyboard; not used on the watch or in the English and symbol views.
 */
public final class KJeongeumDoubleTapPolicy {
    public static final int MAX_GAP_MS = 240;
    private KJeongeumDoubleTapPolicy() {}

    public static boolean enabled(boolean isWatch468, boolean englishView, boolean symView) {
        return !isWatch468 && !englishView && !symView;
    }

    /**
     * Unknown or null keys give an empty string, which the callers shown here treat as no group.
     */
    public static String token(String baseKey) {
        if ("\u3139".equals(baseKey)) return "ALL_R";
        if ("\u314E".equals(baseKey)) return "ALL_F";
        if ("\u314D".equals(baseKey)) return "ALL_V";
        if ("\u314A".equals(baseKey)) return "ALL_Z";
        if ("\u314C".equals(baseKey)) return "ALL_TH";
        return "";
    }

    public static boolean isFastSecond(boolean isWatch468, boolean englishView, boolean symView,
            String previousKey, String currentKey, long intervalMs) {
        // Example: the same group key twice 240 ms apart passes; 241 ms or a negative interval
        // fails.
        return enabled(isWatch468, englishView, symView)
                && previousKey != null && previousKey.equals(currentKey)
                && token(previousKey).length() > 0
                && intervalMs >= 0 && intervalMs <= MAX_GAP_MS;
    }
}
