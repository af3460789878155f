/*
 * Turns a raw jamo buffer into display text, passing plain input to HangulComposer and otherwise
 * scanning the buffer left to right itself. composeInternal reads an onset, then readVowel chains
 * up to three vowel jamo through DTriVowelRules, then readFinal picks a coda without taking a jamo
 * the next syllable needs. composeSyllable emits a standard precomposed syllable when it can;
 * otherwise encodeAllHangul maps the triple to one code point in the plane-15 private-use area.
 * Marker tokens are the chars U+E000 to U+E004, and the onset and coda indexes handle the one at
 * U+E004 separately.
 */
package com.landalia.allhangul.watch3;

import com.evvodor.saehangulg1.handwritingpad2.HangulComposer;

import gartavel.d.common.DTriVowelRules;

public final class AllHangulRawComposer {
    /**
     * Onset jamo in Unicode precomposed order; the position in this string is the onset index, 0
     * to 18.
     */
    private static final String CHO =
            "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    /**
     * 21 vowels in Unicode order plus ㆍ at index 21; the standard path searches every entry but
     * the last, while encodeAllHangul uses all 22.
     */
    private static final String JUNG =
            "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣㆍ";

    /**
     * Coda jamo in Unicode order, with a space at index 0 for no coda, so the index equals the
     * trailing offset; isJong requires an index above 0, so the space is never taken as a coda.
     */
    private static final String JONG =
            " ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ";

    private AllHangulRawComposer() {}

    /**
     * Checks every char against the range U+E000 to U+E004; null and empty give false.
     */
    public static boolean containsAllMarker(String raw) {
        if (raw == null || raw.length() == 0) return false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c >= 0xE000 && c <= 0xE004) return true;
        }
        return false;
    }

    /**
     * True when the buffer holds a marker or ㆍ, and only then does the custom path run.
     */
    public static boolean requiresAllHangulComposition(String raw) {
        return containsAllMarker(raw) || (raw != null && raw.indexOf('ㆍ') >= 0);
    }

    public static String compose(String raw) {
        return composeInternal(raw, false);
    }

    /**
     * With partialAll set, a marker consonant that gets no vowel is left out of the result instead
     * of being shown as a raw char.
     */
    public static String composeForEditor(String raw) {
        return composeInternal(raw, true);
    }

    /**
     * Behaves the same as compose.
     */
    public static String composeForWatchEditor(String raw) {
        return composeInternal(raw, false);
    }

    private static String composeInternal(String raw, boolean partialAll) {
        // Buffers with neither a marker nor ㆍ, null included, go to HangulComposer unchanged.
        if (!requiresAllHangulComposition(raw)) {
            return HangulComposer.compose(raw);
        }
        if (raw == null || raw.length() == 0) return "";

        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < raw.length()) {
            // one reads a single UTF-16 unit, so each loop step looks at one char.
            String current = one(raw, i);

            // A consonant followed by a vowel starts a syllable; an optional coda may follow.
            if (isConsonant(current)) {
                // The vowel must start right after the onset; with no vowel there, no syllable is
                // formed at this position.
                VowelResult vowel = readVowel(raw, i + 1);
                if (vowel != null) {
                    int consumed = 1 + vowel.consumed;
                    String jongseong = "";
                    // Example: for "ㄷㅏㄹㄱㅣ" only ㄹ becomes the coda, not ㄺ, because ㄱ is followed
                    // by ㅣ; the next loop step then builds 기 from ㄱㅣ.
                    FinalResult fin = readFinal(raw, i + consumed);
                    if (fin != null) {
                        jongseong = fin.jong;
                        consumed += fin.consumed;
                    }
                    out.append(composeSyllable(current, vowel.vowel, jongseong));
                    i += consumed;
                    continue;
                }
                // Without partialAll the lone onset is copied as is; with it, only a marker onset
                // is dropped.
                if (!partialAll || !isAll(current)) out.append(current);
                i++;
                continue;
            }

            // A vowel run with no onset is emitted as the combined vowel string alone.
            VowelResult vowel = readVowel(raw, i);
            if (vowel != null) {
                out.append(vowel.vowel);
                i += vowel.consumed;
                continue;
            }

            // Other leading tokens are passed through unchanged.
            out.append(current);
            i++;
        }
        return out.toString();
    }

    private static final class VowelResult {
        final String vowel;
        final int consumed;
        VowelResult(String vowel, int consumed) {
            this.vowel = vowel;
            this.consumed = consumed;
        }
    }

    private static final class FinalResult {
        final String jong;
        final int consumed;
        FinalResult(String jong, int consumed) {
            this.jong = jong;
            this.consumed = consumed;
        }
    }

    /**
     * Returns null when pos is out of range or the char there is not a vowel. Otherwise it folds
     * the following vowels into the first with DTriVowelRules.combine, using at most three chars
     * in all and stopping at the first non-vowel or failed combine; consumed counts only the chars
     * actually folded in.
     */
    private static VowelResult readVowel(String raw, int pos) {
        if (raw == null || pos < 0 || pos >= raw.length()) return null;
        String first = one(raw, pos);
        if (!DTriVowelRules.isVowel(first)) return null;

        String composed = first;
        int consumed = 1;
        String current = first;
        for (int i = 1; i < 3 && pos + i < raw.length(); i++) {
            String next = one(raw, pos + i);
            if (!DTriVowelRules.isVowel(next)) break;
            String combined = DTriVowelRules.combine(current, next);
            if (combined == null) break;
            current = combined;
            composed = current;
            consumed = i + 1;
        }
        return new VowelResult(composed, consumed);
    }

    /**
     * Returns null when pos holds no coda candidate, or when the candidate is directly followed by
     * a vowel and so starts the next syllable. Two plain codas join through combineJong into one
     * compound coda that takes two chars.
     */
    private static FinalResult readFinal(String raw, int pos) {
        if (raw == null || pos < 0 || pos >= raw.length()) return null;
        String first = one(raw, pos);
        if (!isJong(first)) return null;

        // Avoid stealing a jamo that belongs to the next syllable onset.
        int next = pos + 1;
        if (next < raw.length() && readVowel(raw, next) != null) return null;

        // ALL codas never form compound codas.
        if (isAll(first) || next >= raw.length()) {
            return new FinalResult(first, 1);
        }
        String second = one(raw, next);
        if (isAll(second)) {
            return new FinalResult(first, 1);
        }
        String combined = combineJong(first, second);
        if (combined != null) {
            int afterSecond = next + 1;
            // If the second jamo starts the following syllable, keep only the
            // first one as the coda.
            if (afterSecond < raw.length() && readVowel(raw, afterSecond) != null) {
                return new FinalResult(first, 1);
            }
            return new FinalResult(combined, 2);
        }
        return new FinalResult(first, 1);
    }

    /**
     * Standard path example: ㄱ, ㅏ and ㄴ give indexes 0, 0 and 4, so 0xAC00 + (0*21+0)*28+4 =
     * 0xAC04, the syllable 간. A marker, the vowel ㆍ, or an index not found in the tables sends the
     * triple to encodeAllHangul instead.
     */
    private static String composeSyllable(String cho, String jung, String jong) {
        if (!isAll(cho) && !isAll(jong) && !"ㆍ".equals(jung)) {
            int li = CHO.indexOf(cho);
            int vi = JUNG.substring(0, JUNG.length() - 1).indexOf(jung);
            int ti = jong == null || jong.length() == 0 ? 0 : JONG.indexOf(jong);
            if (li >= 0 && vi >= 0 && ti >= 0) {
                return String.valueOf((char) (0xAC00 + (li * 21 + vi) * 28 + ti));
            }
        }
        return encodeAllHangul(cho, jung, jong == null ? "" : jong);
    }

    /**
     * Onset indexes run 0 to 48 (markers at 45 to 48), vowels 0 to 21 and codas 0 to 57 (markers
     * at 54 to 57), so the general block spans 49*22*58 = 62524 points, from 0xF0000 to 0xFF43B.
     * The U+E004 cases follow directly after it: 22*58 points from 0xFF43C, 49*22 points from
     * 0xFF938, and 22 points from 0xFFD6E, so no two ranges overlap. Any index out of range
     * returns the three parts joined without encoding.
     */
    private static String encodeAllHangul(String cho, String jung, String jong) {
        int li = onsetIndex(cho);
        int vi = JUNG.indexOf(jung);
        int ti = codaIndex(jong);
        boolean allCho = allIndex(cho) == 4;
        boolean allJong = allIndex(jong) == 4;
        if (vi < 0 || vi >= 22) return cho + jung + jong;

        int point;
        if (allCho || allJong) {
            if (allCho && !allJong) {
                if (ti < 0 || ti >= 58) return cho + jung + jong;
                point = 0xFF43C + vi * 58 + ti;
            } else if (!allCho) {
                if (li < 0 || li >= 49) return cho + jung + jong;
                point = 0xFF938 + li * 22 + vi;
            } else {
                point = 0xFFD6E + vi;
            }
        } else {
            if (li < 0 || li >= 49 || ti < 0 || ti >= 58) return cho + jung + jong;
            point = 0x0F0000 + (li * 22 + vi) * 58 + ti;
        }
        // Character.toChars yields a surrogate pair here, since every point lies above 0xFFFF.
        return new String(Character.toChars(point));
    }

    /**
     * Returns -1 for the U+E004 marker, so that marker cannot fill the general block;
     * encodeAllHangul handles it through allCho instead.
     */
    private static int onsetIndex(String t) {
        if (isAll(t)) {
            int ai = allIndex(t);
            return ai == 4 ? -1 : 45 + ai;
        }
        return CHO.indexOf(t);
    }

    /**
     * Null or empty means no coda and maps to 0, matching the space slot in JONG.
     */
    private static int codaIndex(String t) {
        if (t == null || t.length() == 0) return 0;
        if (isAll(t)) {
            int ai = allIndex(t);
            return ai == 4 ? -1 : 54 + ai;
        }
        int idx = JONG.indexOf(t);
        return idx >= 0 ? idx : -1;
    }

    private static boolean isConsonant(String t) {
        return isAll(t) || (t != null && t.length() == 1 && CHO.indexOf(t) >= 0);
    }

    private static boolean isJong(String t) {
        return isAll(t) || (t != null && t.length() == 1 && JONG.indexOf(t) > 0);
    }

    private static boolean isAll(String t) {
        return allIndex(t) >= 0;
    }

    /**
     * Gives 0 to 4 for a one-char marker string, and -1 for anything else, null included.
     */
    private static int allIndex(String t) {
        if (t == null || t.length() != 1) return -1;
        int c = t.charAt(0);
        return c >= 0xE000 && c <= 0xE004 ? c - 0xE000 : -1;
    }

    private static String one(String s, int i) {
        return s.substring(i, i + 1);
    }

    /**
     * Maps the eleven two-jamo sequences to their compound coda; any other pair gives null.
     */
    private static String combineJong(String a, String b) {
        String p = a + b;
        if ("ㄱㅅ".equals(p)) return "ㄳ";
        if ("ㄴㅈ".equals(p)) return "ㄵ";
        if ("ㄴㅎ".equals(p)) return "ㄶ";
        if ("ㄹㄱ".equals(p)) return "ㄺ";
        if ("ㄹㅁ".equals(p)) return "ㄻ";
        if ("ㄹㅂ".equals(p)) return "ㄼ";
        if ("ㄹㅅ".equals(p)) return "ㄽ";
        if ("ㄹㅌ".equals(p)) return "ㄾ";
        if ("ㄹㅍ".equals(p)) return "ㄿ";
        if ("ㄹㅎ".equals(p)) return "ㅀ";
        if ("ㅂㅅ".equals(p)) return "ㅄ";
        return null;
    }
}
