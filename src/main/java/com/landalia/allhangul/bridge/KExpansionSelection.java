/*
 * Pure helpers for the optional legacy-jamo choice on the ordinary Korean keyboard. They count
 * repeated taps on one key within GAP_MS, pick the character for a tap count, detect the fourth
 * tap on a group key, and remove certain jamo from displayed text.
 */
package com.landalia.allhangul.bridge;

/**
 * Explicit selection for the ordinary Korean keyboard's legacy-jamo choice.
 *
 * The four-tap shortcut applies only when this selection is on and neither
 * the English nor the symbol view is shown.
 */
public final class KExpansionSelection {
    public static final long GAP_MS = 240L;
    public static final int TAP_COUNT = 4;

    private KExpansionSelection() {}

    public static boolean enabled(boolean intentionallySelected,
            boolean englishView, boolean symbolView) {
        return intentionallySelected && !englishView && !symbolView;
    }

    /** Label for the install / on / off state of the K-확장 toggle. */
    public static String label(boolean installed, boolean selected) {
        if (!installed) return "확장자모 설치";
        return selected ? "K-확장 ON" : "K-확장 OFF";
    }

    public static String groupToken(String base, String compatibility) {
        String token = KJeongeumDoubleTapPolicy.token(base);
        // Falls back to the compatibility key's token when the base key has none; the result is
        // empty when neither key maps.
        return token.isEmpty() ? KJeongeumDoubleTapPolicy.token(compatibility) : token;
    }

    public static int nextCount(int current, int maximum,
            long gapMs, boolean sameKey) {
        // Example: current 2, maximum 4, same key, 240 ms gap gives 3. Reaching the maximum, a gap
        // above 240 ms, a negative gap or a different key resets the count to 1.
        return sameKey && gapMs >= 0L && gapMs <= GAP_MS && current >= 1 && current < maximum
                ? current + 1 : 1;
    }

    public static String ordinaryVariant(String base, String compatibility,
            String oldJamo, int count) {
        // A count of 1 or less gives base and 2 gives the compatibility form if there is one.
        // Higher counts give the old jamo, then compatibility, then base.
        if (count <= 1) return base;
        if (count == 2 && compatibility != null) return compatibility;
        if (oldJamo != null) return oldJamo;
        return compatibility != null ? compatibility : base;
    }

    public static boolean fourth(boolean selected, String token, int count) {
        return selected && token != null && !token.isEmpty() && count == TAP_COUNT;
    }

    public static String ordinarySurface(String displayed) {
        if (displayed == null) return "";
        // Removes U+318D, U+318E and U+119E through U+11A2.
        return displayed
                .replace("\u318d", "").replace("\u318e", "")
                .replace("\u119e", "").replace("\u119f", "")
                .replace("\u11a0", "").replace("\u11a1", "")
                .replace("\u11a2", "");
    }
}
