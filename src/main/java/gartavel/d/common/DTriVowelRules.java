/*
 * Turns taps of three primitive keys (ㅣ, ㅡ, ㆍ) into Hangul vowels by exact lookup in two parallel
 * arrays. Two prefix checks tell a caller whether a partial sequence can still grow. combine joins
 * two vowels, trying tap-specific pairs first and then deferring to DVowelAuthority.combine. fold
 * reduces a list of vowels left to right through combine and yields an empty string on any
 * failure.
 */
package gartavel.d.common;

public final class DTriVowelRules {
    /**
     * Index i here pairs with index i in TAP_VOWELS, so both arrays must keep the same length and
     * order; for example "ㆍㅡㅣ" at index 15 yields ㅚ.
     */
    private static final String[] TAP_SEQUENCES = {
            "ㅣ",
            "ㅡ",
            "ㆍ",
            "ㅣㆍ",
            "ㅣㆍㆍ",
            "ㅣㆍㅣ",
            "ㅣㆍㆍㅣ",
            "ㆍㅣ",
            "ㆍㆍㅣ",
            "ㆍㅣㅣ",
            "ㆍㆍㅣㅣ",
            "ㆍㅡ",
            "ㆍㆍㅡ",
            "ㅡㆍ",
            "ㅡㆍㆍ",
            "ㆍㅡㅣ",
            "ㆍㅡㅣㆍ",
            "ㆍㅡㅣㆍㅣ",
            "ㅡㆍㅣ",
            "ㅡㆍㆍㅣ",
            "ㅡㆍㆍㅣㅣ",
            "ㅡㅣ"
    };

    // Vowel produced by the tap sequence at the same index in TAP_SEQUENCES.
    private static final String[] TAP_VOWELS = {
            "ㅣ", "ㅡ", "ㆍ", "ㅏ", "ㅑ", "ㅐ", "ㅒ", "ㅓ", "ㅕ", "ㅔ", "ㅖ", "ㅗ",
            "ㅛ", "ㅜ", "ㅠ", "ㅚ", "ㅘ", "ㅙ", "ㅟ", "ㅝ", "ㅞ", "ㅢ"
    };

    private DTriVowelRules() {
    }

    /**
     * Null becomes the empty string, which matches nothing, so it returns false; ㆍ counts as a
     * vowel here, unlike DVowelAuthority.isModernVowel.
     */
    public static boolean isVowel(String value) {
        if (value == null) {
            value = "";
        }
        return "ㅏ".equals(value)
                || "ㅐ".equals(value)
                || "ㅑ".equals(value)
                || "ㅒ".equals(value)
                || "ㅓ".equals(value)
                || "ㅔ".equals(value)
                || "ㅕ".equals(value)
                || "ㅖ".equals(value)
                || "ㅗ".equals(value)
                || "ㅘ".equals(value)
                || "ㅙ".equals(value)
                || "ㅚ".equals(value)
                || "ㅛ".equals(value)
                || "ㅜ".equals(value)
                || "ㅝ".equals(value)
                || "ㅞ".equals(value)
                || "ㅟ".equals(value)
                || "ㅠ".equals(value)
                || "ㅡ".equals(value)
                || "ㅢ".equals(value)
                || "ㅣ".equals(value)
                || "ㆍ".equals(value);
    }

    public static boolean isTapPrimitive(String value) {
        return "ㅣ".equals(value) || "ㆍ".equals(value) || "ㅡ".equals(value);
    }

    /**
     * Only an exact match counts, so a valid prefix such as "ㆍㆍ" or an unknown sequence returns
     * null; null input is searched as the empty string.
     */
    public static String fromTapSequence(String sequence) {
        if (sequence == null) {
            sequence = "";
        }
        for (int i = 0; i < TAP_SEQUENCES.length; i++) {
            if (TAP_SEQUENCES[i].equals(sequence)) {
                return TAP_VOWELS[i];
            }
        }
        return null;
    }

    /**
     * The empty sequence counts as a prefix, so any first tap is accepted; "ㅣㅣ" returns false
     * because no entry starts with it.
     */
    public static boolean isTapSequencePrefix(String sequence) {
        if (sequence == null) {
            sequence = "";
        }
        if (sequence.length() == 0) {
            return true;
        }
        for (String candidate : TAP_SEQUENCES) {
            if (candidate.startsWith(sequence)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only if some strictly longer entry extends the sequence: "ㅣㆍ" gives true through "ㅣㆍㆍ",
     * while "ㅡㅣ" gives false and ends its vowel.
     */
    public static boolean hasLongerTapSequencePrefix(String sequence) {
        if (sequence == null) {
            sequence = "";
        }
        if (sequence.length() == 0) {
            return false;
        }
        for (String candidate : TAP_SEQUENCES) {
            if (candidate.length() > sequence.length() && candidate.startsWith(sequence)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tap-specific pairs are tried first, so combine("ㆍ", "ㅓ") gives ㅕ. Other pairs fall through,
     * so combine("ㅏ", "ㅣ") gives ㅐ, and unmatched pairs return null.
     */
    public static String combine(String previous, String next) {
        if ("ㅣ".equals(previous) && "ㆍ".equals(next)) {
            return "ㅏ";
        }
        if ("ㆍ".equals(previous) && "ㅣ".equals(next)) {
            return "ㅓ";
        }
        if ("ㆍ".equals(previous) && "ㅡ".equals(next)) {
            return "ㅗ";
        }
        if ("ㅡ".equals(previous) && "ㆍ".equals(next)) {
            return "ㅜ";
        }
        if ("ㅏ".equals(previous) && "ㆍ".equals(next)) {
            return "ㅑ";
        }
        if ("ㆍ".equals(previous) && "ㅓ".equals(next)) {
            return "ㅕ";
        }
        if ("ㆍ".equals(previous) && "ㅗ".equals(next)) {
            return "ㅛ";
        }
        if ("ㅜ".equals(previous) && "ㆍ".equals(next)) {
            return "ㅠ";
        }
        return DVowelAuthority.combine(previous, next);
    }

    /**
     * Each element must pass isVowel and combine with the running result, or the whole fold
     * returns ""; null or empty input also gives "". Example: ㅗ, ㅏ, ㅣ gives ㅗ, then ㅘ, then ㅙ.
     */
    public static String fold(Iterable<String> signals) {
        String result = "";
        if (signals == null) {
            return result;
        }
        for (String signal : signals) {
            if (!isVowel(signal)) {
                return "";
            }
            if (result.length() == 0) {
                result = signal;
            } else {
                String combined = combine(result, signal);
                if (combined == null) {
                    return "";
                }
                result = combined;
            }
        }
        return result;
    }
}
