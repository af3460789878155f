/*
 * Holds the tap-sequence table and the vowel tests and combination rules used by the tap
 * transaction, the medial decoder and fold. Tap lookups scan two paired arrays in order. combine
 * applies eight fixed ㆍ rules and otherwise defers to DVowelAuthority.combine.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import gartavel.d.common.DVowelAuthority;

/** Vowel tables and combination rules for the sammoeum pad. */
public final class ShScriptVowelRules {
    private ShScriptVowelRules() {}

    /** Tap sequences, paired index by index with TAP_VOWELS. */
    private static final String[] TAP_SEQUENCES = {
            "ㅣ", "ㅡ", "ㆍ", "ㅣㆍ", "ㅣㆍㆍ",
            "ㅣㆍㅣ", "ㅣㆍㆍㅣ", "ㆍㅣ", "ㆍㆍㅣ",
            "ㆍㅣㅣ", "ㆍㆍㅣㅣ", "ㆍㅡ", "ㆍㆍㅡ", "ㅡㆍ",
            "ㅡㆍㆍ", "ㆍㅡㅣ", "ㆍㅡㅣㆍ", "ㆍㅡㅣㆍㅣ",
            "ㅡㆍㅣ", "ㅡㆍㆍㅣ", "ㅡㆍㆍㅣㅣ", "ㅡㅣ"
    };
    /**
     * Both arrays hold 22 entries. A new sequence needs its vowel at the same index; for example,
     * index 3 pairs "ㅣㆍ" with ㅏ.
     */
    private static final String[] TAP_VOWELS = {
            "ㅣ", "ㅡ", "ㆍ", "ㅏ", "ㅑ", "ㅐ", "ㅒ",
            "ㅓ", "ㅕ", "ㅔ", "ㅖ", "ㅗ", "ㅛ", "ㅜ", "ㅠ", "ㅚ", "ㅘ",
            "ㅙ", "ㅟ", "ㅝ", "ㅞ", "ㅢ"
    };

    public static boolean isVowel(String value) {
        // Accepts the 21 modern medial vowels plus ㆍ, and null counts as not a vowel.
        String v = value == null ? "" : value;
        return "ㅏ".equals(v) || "ㅐ".equals(v) || "ㅑ".equals(v) || "ㅒ".equals(v)
                || "ㅓ".equals(v) || "ㅔ".equals(v) || "ㅕ".equals(v) || "ㅖ".equals(v)
                || "ㅗ".equals(v) || "ㅘ".equals(v) || "ㅙ".equals(v) || "ㅚ".equals(v)
                || "ㅛ".equals(v) || "ㅜ".equals(v) || "ㅝ".equals(v) || "ㅞ".equals(v)
                || "ㅟ".equals(v) || "ㅠ".equals(v) || "ㅡ".equals(v) || "ㅢ".equals(v)
                || "ㅣ".equals(v) || "ㆍ".equals(v);
    }

    public static boolean isTapPrimitive(String value) {
        return "ㅣ".equals(value) || "ㆍ".equals(value) || "ㅡ".equals(value);
    }

    public static String fromTapSequence(String sequence) {
        // Returns null both for a sequence that is only a prefix, such as "ㆍㆍ", and for one that
        // matches nothing.
        String key = sequence == null ? "" : sequence;
        for (int i = 0; i < TAP_SEQUENCES.length; i++) {
            if (TAP_SEQUENCES[i].equals(key)) return TAP_VOWELS[i];
        }
        return null;
    }

    public static boolean isTapSequencePrefix(String sequence) {
        String key = sequence == null ? "" : sequence;
        // The empty sequence is a prefix of every entry, and a full entry also counts as its own
        // prefix.
        if (key.length() == 0) return true;
        for (String candidate : TAP_SEQUENCES) {
            if (candidate.startsWith(key)) return true;
        }
        return false;
    }

    public static boolean hasLongerTapSequencePrefix(String sequence) {
        String key = sequence == null ? "" : sequence;
        // Only strictly longer entries count: "ㅣㆍ" is true because of "ㅣㆍㆍ", while "ㅡㅣ" is false.
        // The transaction uses false to close a sequence.
        if (key.length() == 0) return false;
        for (String candidate : TAP_SEQUENCES) {
            if (candidate.length() > key.length() && candidate.startsWith(key)) return true;
        }
        return false;
    }

    public static String combine(String previous, String next) {
        // Cheonjiin-style ㆍ combinations first; everything else goes to DVowelAuthority.
        if ("ㅣ".equals(previous) && "ㆍ".equals(next)) return "ㅏ";
        if ("ㆍ".equals(previous) && "ㅣ".equals(next)) return "ㅓ";
        if ("ㆍ".equals(previous) && "ㅡ".equals(next)) return "ㅗ";
        if ("ㅡ".equals(previous) && "ㆍ".equals(next)) return "ㅜ";
        if ("ㅏ".equals(previous) && "ㆍ".equals(next)) return "ㅑ";
        if ("ㆍ".equals(previous) && "ㅓ".equals(next)) return "ㅕ";
        if ("ㆍ".equals(previous) && "ㅗ".equals(next)) return "ㅛ";
        if ("ㅜ".equals(previous) && "ㆍ".equals(next)) return "ㅠ";
        return DVowelAuthority.combine(previous, next);
    }

    /** Folds an already-completed gesture signal sequence into at most one vowel. */
    public static String fold(Iterable<String> signals) {
        // Returns the empty string, not null, on null input, on any non-vowel, or on a pair that
        // will not combine. For example, ㅣ, ㆍ, ㆍ folds to ㅏ and then ㅑ.
        String current = "";
        if (signals == null) return current;
        for (String signal : signals) {
            if (!isVowel(signal)) return "";
            if (current.length() == 0) {
                current = signal;
            } else {
                String combined = combine(current, signal);
                if (combined == null) return "";
                current = combined;
            }
        }
        return current;
    }
}
