/*
 * Converts between precomposed Hangul syllables and jamo strings using the Unicode syllable
 * arithmetic that starts at BASE, and tests which characters are syllables or compatibility jamo.
 * decompose and decomposeFlat split each syllable into initial, vowel and final indexes,
 * composeSimpleJamoSequence runs the same arithmetic backwards, and choseongKey keeps only the
 * initials. The three index tables are shared by every direction, so their order must not change.
 */
package aiko.rulecore;

public final class HangulUtil {
    private static final int BASE = 0xAC00;
    /**
     * Syllables per initial consonant: 21 vowels times 28 final slots, so x / CHO gives the
     * initial index.
     */
    private static final int CHO = 588;
    /**
     * Final slots per vowel, counting the empty slot 0, so x % JUNG gives the final index.
     */
    private static final int JUNG = 28;

    private static final String[] CHOS = {"ㄱ","ㄲ","ㄴ","ㄷ","ㄸ","ㄹ","ㅁ","ㅂ","ㅃ","ㅅ","ㅆ","ㅇ","ㅈ","ㅉ","ㅊ","ㅋ","ㅌ","ㅍ","ㅎ"};
    private static final String[] JUNGS = {"ㅏ","ㅐ","ㅑ","ㅒ","ㅓ","ㅔ","ㅕ","ㅖ","ㅗ","ㅘ","ㅙ","ㅚ","ㅛ","ㅜ","ㅝ","ㅞ","ㅟ","ㅠ","ㅡ","ㅢ","ㅣ"};
    /**
     * Index 0 is the empty string for a syllable with no final, and no single character equals it.
     */
    private static final String[] JONGS = {"","ㄱ","ㄲ","ㄳ","ㄴ","ㄵ","ㄶ","ㄷ","ㄹ","ㄺ","ㄻ","ㄼ","ㄽ","ㄾ","ㄿ","ㅀ","ㅁ","ㅂ","ㅄ","ㅅ","ㅆ","ㅇ","ㅈ","ㅊ","ㅋ","ㅌ","ㅍ","ㅎ"};

    private HangulUtil() {}

    public static boolean isHangulSyllable(char ch) {
        // Covers the 11172 precomposed syllables, 19 * 21 * 28.
        return ch >= BASE && ch <= 0xD7A3;
    }

    public static boolean isJamo(char ch) {
        // Compatibility jamo from ㄱ to ㅣ, consonants and vowels alike.
        return ch >= 0x3131 && ch <= 0x3163;
    }

    public static String decompose(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (isHangulSyllable(ch)) {
                // Worked example: 한 is 0xD55C, so x = 10588; 10588 / 588 = 18 gives ㅎ, 4 / 28 = 0
                // gives ㅏ, 4 % 28 = 4 gives ㄴ, and the output is ㅎㅏㄴ.
                int x = ch - BASE;
                int ci = x / CHO;
                int vi = (x % CHO) / JUNG;
                int fi = x % JUNG;
                b.append(CHOS[ci]).append(JUNGS[vi]);
                // A zero final index appends nothing, so 가 yields only two jamo.
                if (fi > 0) b.append(JONGS[fi]);
            } else {
                // Non-syllable characters, standalone jamo included, pass through unchanged.
                b.append(ch);
            }
        }
        return b.toString();
    }

    public static boolean containsHangulOrJamo(String s) {
        // Null and empty both count as containing nothing.
        if (s == null || s.isEmpty()) return false;
        for (char ch : s.toCharArray()) {
            if (isHangulSyllable(ch) || isJamo(ch)) return true;
        }
        return false;
    }

    public static boolean isHangulOrJamoOnly(String s) {
        // An empty string is not treated as Hangul-only.
        if (s == null || s.isEmpty()) return false;
        for (char ch : s.toCharArray()) {
            if (!isHangulSyllable(ch) && !isJamo(ch)) return false;
        }
        return true;
    }

    /**
     * Decomposes Hangul syllables and jamo into flat jamo, splitting compound jamo.
     * Example: 막  -> ㅁㅏㄱ, 닭 -> ㄷㅏㄹㄱ.
     */
    public static String decomposeFlat(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (isHangulSyllable(ch)) {
                int x = ch - BASE;
                int ci = x / CHO;
                int vi = (x % CHO) / JUNG;
                int fi = x % JUNG;
                b.append(expandJamo(CHOS[ci]));
                b.append(expandJamo(JUNGS[vi]));
                if (fi > 0) b.append(expandJamo(JONGS[fi]));
            } else if (isJamo(ch)) {
                // Standalone jamo are flattened too, so ㄳ typed alone becomes ㄱㅅ.
                b.append(expandJamo(String.valueOf(ch)));
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }

    /**
     * Extracts only the choseong from Hangul syllables and standalone initial jamo.
     * Example: 한글 -> ㅎㄱ.
     */
    public static String choseongKey(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (isHangulSyllable(ch)) {
                int x = ch - BASE;
                int ci = x / CHO;
                b.append(CHOS[ci]);
            } else if (isJamo(ch)) {
                String j = String.valueOf(ch);
                // Only standalone jamo found in CHOS survive; vowels, compound finals such as ㄳ
                // and all non-Hangul characters are dropped.
                if (index(CHOS, j) >= 0) b.append(j);
            }
        }
        return b.toString();
    }

    /**
     * Splits a compound final or compound vowel into its two parts; any other jamo comes back as
     * is.
     */
    private static String expandJamo(String j) {
        if ("ㄳ".equals(j)) return "ㄱㅅ";
        if ("ㄵ".equals(j)) return "ㄴㅈ";
        if ("ㄶ".equals(j)) return "ㄴㅎ";
        if ("ㄺ".equals(j)) return "ㄹㄱ";
        if ("ㄻ".equals(j)) return "ㄹㅁ";
        if ("ㄼ".equals(j)) return "ㄹㅂ";
        if ("ㄽ".equals(j)) return "ㄹㅅ";
        if ("ㄾ".equals(j)) return "ㄹㅌ";
        if ("ㄿ".equals(j)) return "ㄹㅍ";
        if ("ㅀ".equals(j)) return "ㄹㅎ";
        if ("ㅄ".equals(j)) return "ㅂㅅ";
        if ("ㅘ".equals(j)) return "ㅗㅏ";
        if ("ㅙ".equals(j)) return "ㅗㅐ";
        if ("ㅚ".equals(j)) return "ㅗㅣ";
        if ("ㅝ".equals(j)) return "ㅜㅓ";
        if ("ㅞ".equals(j)) return "ㅜㅔ";
        if ("ㅟ".equals(j)) return "ㅜㅣ";
        if ("ㅢ".equals(j)) return "ㅡㅣ";
        return j;
    }

    /**
     * Removes silent ieung before a vowel.
     * Example: ㅇㅏ -> ㅏ.
     */
    public static String removeSilentIeungBeforeVowel(String jamo) {
        // Each replace is one left-to-right pass over the whole string, so it acts on any ㅇ
        // followed by a listed simple vowel regardless of syllable position; ㅇ before a compound
        // vowel such as ㅘ stays unless the vowel was first split, as decomposeFlat does.
        return jamo
                .replace("ㅇㅏ", "ㅏ").replace("ㅇㅐ", "ㅐ").replace("ㅇㅑ", "ㅑ")
                .replace("ㅇㅒ", "ㅒ").replace("ㅇㅓ", "ㅓ").replace("ㅇㅔ", "ㅔ")
                .replace("ㅇㅕ", "ㅕ").replace("ㅇㅖ", "ㅖ").replace("ㅇㅗ", "ㅗ")
                .replace("ㅇㅛ", "ㅛ").replace("ㅇㅜ", "ㅜ").replace("ㅇㅠ", "ㅠ")
                .replace("ㅇㅡ", "ㅡ").replace("ㅇㅣ", "ㅣ");
    }

    public static boolean isPlainJamoSequence(String s) {
        // Empty input returns false, so JamoFlowGenerator skips an empty eojeol.
        if (s.isEmpty()) return false;
        for (char ch : s.toCharArray()) if (!isJamo(ch)) return false;
        return true;
    }

    /**
     * Composes a plain jamo sequence into Hangul syllables:
     * C V becomes a syllable, and a following final consonant is attached
     * only when no vowel comes right after it.
     */
    public static String composeSimpleJamoSequence(String j) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < j.length()) {
            int ci = index(CHOS, String.valueOf(j.charAt(i)));
            // A character that is not an initial consonant, or is the last character, is copied as
            // is.
            if (ci < 0 || i + 1 >= j.length()) {
                out.append(j.charAt(i++));
                continue;
            }
            int vi = index(JUNGS, String.valueOf(j.charAt(i + 1)));
            // An initial with no vowel after it is copied alone and scanning resumes at the next
            // character.
            if (vi < 0) {
                out.append(j.charAt(i++));
                continue;
            }
            int fi = 0;
            int next = i + 2;
            if (next < j.length()) {
                int possible = index(JONGS, String.valueOf(j.charAt(next)));
                // A consonant followed by a vowel starts the next syllable instead of closing this
                // one: ㅎㅏㄴㅏ gives 하나, while ㅎㅏㄴ gives 한.
                boolean followedByVowel = next + 1 < j.length() && index(JUNGS, String.valueOf(j.charAt(next + 1))) >= 0;
                // possible > 0 rejects vowels and consonants such as ㄸ that never appear as
                // finals.
                if (possible > 0 && !followedByVowel) {
                    fi = possible;
                    next++;
                }
            }
            // decompose reversed: ㅎ (18), ㅏ (0), ㄴ (4) gives 0xAC00 + (18 * 21 + 0) * 28 + 4 =
            // 0xAC00 + 10588, which is 한.
            out.append((char)(BASE + ((ci * 21 + vi) * JUNG) + fi));
            i = next;
        }
        return out.toString();
    }

    /**
     * Linear search returning the first matching position, or -1 when absent.
     */
    private static int index(String[] arr, String s) {
        for (int i = 0; i < arr.length; i++) if (arr[i].equals(s)) return i;
        return -1;
    }
}
