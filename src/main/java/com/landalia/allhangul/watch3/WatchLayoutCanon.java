/*
 * Holds fixed key tables for three watch keyboard layouts of four, six and eight keys, each key a
 * KeySpec of strings for tap counts and swipe directions. WatchGestureResolver.output reads these
 * slots, and withoutExtensions strips the ALL_ tokens so that a key gives modern jamo only. The
 * tables are unmodifiable lists shared by all callers.
 */
package com.landalia.allhangul.watch3;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class WatchLayoutCanon {
    public enum Layout { CLOCK4, CLOCK6, CLOCK8 }

    /**
     * Every slot is non-null after construction, with an empty string meaning unassigned, so
     * readers can call isEmpty directly.
     */
    public static final class KeySpec {
        public final String base;
        public final String tap2;
        public final String tap3;
        public final String left;
        public final String up;
        public final String leftThenUp;
        public final String upThenUp;

        public KeySpec(String base, String tap2, String tap3,
                       String left, String up, String leftThenUp, String upThenUp) {
            this.base = orEmpty(base);
            this.tap2 = orEmpty(tap2);
            this.tap3 = orEmpty(tap3);
            this.left = orEmpty(left);
            this.up = orEmpty(up);
            this.leftThenUp = orEmpty(leftThenUp);
            this.upThenUp = orEmpty(upThenUp);
        }

        private static String orEmpty(String s) { return s == null ? "" : s; }
    }

    private WatchLayoutCanon() {}

    /**
     * Blanks only a slot whose string begins with ALL_.
     */
    private static String modernOnly(String s) { return s.startsWith("ALL_") ? "" : s; }

    /**
     * Builds a new KeySpec, keeping base as is and clearing any ALL_ token from the other slots;
     * for example, the first CLOCK4 key keeps ㄱ, ㅋ, ㄲ and ㅁ, while its left and leftThenUp become
     * empty.
     */
    public static KeySpec withoutExtensions(KeySpec key) {
        return new KeySpec(key.base,
                modernOnly(key.tap2), modernOnly(key.tap3),
                modernOnly(key.left), modernOnly(key.up),
                modernOnly(key.leftThenUp), modernOnly(key.upThenUp));
    }

    /**
     * Each row lists base, tap2, tap3, left, up, leftThenUp and upThenUp in that order. upThenUp
     * is empty in every row of all three tables, so UP_THEN_UP resolves the same way UP does.
     */
    private static final List<KeySpec> clock4Keys = Collections.unmodifiableList(Arrays.asList(
            new KeySpec("ㄱ", "ㅋ", "ㄲ", "ALL_R", "ㅁ", "ALL_F", ""),
            new KeySpec("ㄷ", "ㅌ", "ㄸ", "ㄴ", "ㄹ", "ALL_TH", ""),
            new KeySpec("ㅂ", "ㅍ", "ㅃ", "ㅅ", "ㅆ", "ALL_V", ""),
            new KeySpec("ㅈ", "ㅊ", "ㅉ", "ㅇ", "ㅎ", "ALL_Z", "")
    ));

    private static final List<KeySpec> clock6Keys = Collections.unmodifiableList(Arrays.asList(
            new KeySpec("ㄱ", "ㅋ", "ㄲ", "ㅋ", "ㄲ", "ALL_F", ""),
            new KeySpec("ㄴ", "ㄹ", "ㅎ", "ㅁ", "ㄹ", "ALL_R", ""),
            new KeySpec("ㄷ", "ㅌ", "ㄸ", "ㅌ", "ㄸ", "ALL_TH", ""),
            new KeySpec("ㅂ", "ㅍ", "ㅃ", "ㅍ", "ㅃ", "ALL_V", ""),
            new KeySpec("ㅇ", "ㅅ", "ㅆ", "ㅅ", "ㅎ", "ㅆ", ""),
            new KeySpec("ㅈ", "ㅊ", "ㅉ", "ㅊ", "ㅉ", "ALL_Z", "")
    ));

    /**
     * Here ㄴ has only a base, and ㄹ, ㅅ and ㅇ have no left string, so a LEFT swipe on them resolves
     * by tap count.
     */
    private static final List<KeySpec> clock8Keys = Collections.unmodifiableList(Arrays.asList(
            new KeySpec("ㄱ", "ㅋ", "ㄲ", "ㅋ", "ㄲ", "ALL_F", ""),
            new KeySpec("ㄴ", "", "", "", "", "", ""),
            new KeySpec("ㄹ", "ㅁ", "", "", "ㅁ", "ALL_R", ""),
            new KeySpec("ㄷ", "ㅌ", "ㄸ", "ㅌ", "ㄸ", "ALL_TH", ""),
            new KeySpec("ㅂ", "ㅍ", "ㅃ", "ㅍ", "ㅃ", "ALL_V", ""),
            new KeySpec("ㅅ", "ㅆ", "", "", "ㅆ", "", ""),
            new KeySpec("ㅇ", "ㅎ", "", "", "ㅎ", "", ""),
            new KeySpec("ㅈ", "ㅊ", "ㅉ", "ㅊ", "ㅉ", "ALL_Z", "")
    ));

    /**
     * Any layout other than CLOCK4 and CLOCK6, null included, gets the eight-key table.
     */
    public static List<KeySpec> keys(Layout layout) {
        if (layout == Layout.CLOCK4) return clock4Keys;
        if (layout == Layout.CLOCK6) return clock6Keys;
        return clock8Keys;
    }

    /**
     * Columns are half of each layout's key count: 2 for four keys, 3 for six and 4 for eight;
     * null gives 4.
     */
    public static int columns(Layout layout) {
        return layout == Layout.CLOCK4 ? 2 : layout == Layout.CLOCK6 ? 3 : 4;
    }

    /**
     * Labels follow the same fallback, so null gets the eight-key name.
     */
    public static String displayName(Layout layout) {
        return layout == Layout.CLOCK4 ? "스마트시계4"
                : layout == Layout.CLOCK6 ? "스마트시계6" : "스마트시계8";
    }
}
