/*
 * Turns a raw string of separate Hangul jamo into composed syllables, scanning left to right. At
 * each consonant it takes one initial, asks DVowelAuthority for a vowel at the next position, then
 * tries an optional single or compound final with readFinal, and writes one precomposed syllable.
 * Anything that cannot form a syllable is copied through unchanged. The CHO, JUNG and JONG strings
 * serve both as membership tests and as index tables for the Unicode arithmetic in
 * composeSyllable.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import gartavel.d.common.DVowelAuthority;

public class HangulComposer
{
    public static String compose(String raw)
    {
        // Null or empty input yields an empty string rather than null.
        if (raw == null || raw.length() == 0)
            return "";

        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < raw.length())
        {
            String ch = one(raw, i);

            /* Try to start a syllable with a consonant */
            if (isConsonant(ch))
            {
                ChoResult cr = readInitial(raw, i);
                int pos = i + cr.consumed;

                // A consonant at the very end has no vowel to pair with, so it falls through and
                // is copied as a bare jamo.
                if (pos < raw.length())
                {
                    VowelResult vr = readVowel(raw, pos);
                    if (vr != null)
                    {
                        int consumed = cr.consumed + vr.consumed;
                        pos = i + consumed;

                        // An empty final maps to JONG index 0, the leading space, in
                        // composeSyllable, giving a syllable with no final.
                        String jong = "";
                        if (pos < raw.length())
                        {
                            FinalResult fr = readFinal(raw, pos);
                            if (fr != null)
                            {
                                jong = fr.jong;
                                consumed += fr.consumed;
                            }
                        }

                        out.append(composeSyllable(cr.cho, vr.vowel, jong));
                        // consumed covers the initial, vowel and final, so the next pass starts
                        // right after the whole syllable; for example "ㄷㅏㄹㄱ" consumes 4 and emits
                        // 닭.
                        i += consumed;
                        continue;
                    }
                }

                /* Consonant cannot form syllable — output as-is */
                out.append(cr.cho);
                // Advancing by the initial's length keeps the loop moving even when no syllable
                // forms.
                i += cr.consumed;
            }
            else if (isVowel(ch))
            {
                /* Standalone vowel (no preceding consonant) */
                VowelResult vr = readVowel(raw, i);
                if (vr != null)
                {
                    out.append(vr.vowel);
                    i += vr.consumed;
                }
                else
                {
                    // A vowel character that DVowelAuthority does not accept is copied alone.
                    out.append(ch);
                    i++;
                }
            }
            else
            {
                // Characters outside CHO and JUNG, including compound finals such as ㄳ typed
                // alone, are copied one at a time.
                out.append(ch);
                i++;
            }
        }
        return out.toString();
    }

    public static boolean hasOpenSyllableTailForFinal(String raw)
    {
        // At least two characters are needed to compare the last pair.
        if (raw == null || raw.length() < 2)
            return false;

        String last = one(raw, raw.length() - 1);
        String prev = one(raw, raw.length() - 2);
        // For example "ㄱㅏ" is true, while "ㄱㅏㄴ" and "ㅏ" are false.
        return isVowel(last) && isConsonant(prev);
    }

    /* ── Syllable parsing helpers ─────────────────────────────── */

    private static ChoResult readInitial(String raw, int pos)
    { return new ChoResult(one(raw, pos), 1); }

    private static VowelResult readVowel(String raw, int pos)
    {
        // A null result means no vowel starts at pos, and every caller treats it as "not a vowel
        // here".
        DVowelAuthority.Result result = DVowelAuthority.read(raw, pos);
        return result == null ? null : new VowelResult(result.vowel, result.consumed);
    }

    private static FinalResult readFinal(String raw, int pos)
    {
        if (pos >= raw.length()) return null;
        String c1 = one(raw, pos);
        // isJong rejects initials that cannot be finals, such as ㄸ, ㅃ and ㅉ, as well as the
        // placeholder space.
        if (!isJong(c1)) return null;

        /* If the next character is itself a vowel, this consonant is
         * an initial of the next syllable (open syllable, no final). */
        int next = pos + 1;
        // For example, in "ㄱㅏㄴㅏ" the ㄴ is followed by ㅏ, so this returns null and the text becomes
        // 가나.
        if (next < raw.length())
        {
            if (readVowel(raw, next) != null) return null;
        }

        /* Try consuming a second consonant (compound final) */
        if (next < raw.length())
        {
            String c2 = one(raw, next);
            // combineJong returns null for pairs that do not form a compound final, leaving c1 as
            // a single final.
            String combined = combineJong(c1, c2);
            if (combined != null)
            {
                // For "ㄷㅏㄹㄱㅏ" the ㄱ begins 가, so only ㄹ is kept as the final and the result is 달가.
                int pos2 = next + 1;
                /* If a vowel follows the second consonant, that consonant
                 * is the next syllable's initial, not part of a compound final */
                if (pos2 < raw.length() && readVowel(raw, pos2) != null)
                    return new FinalResult(c1, 1);
                /* A following ㅇ + vowel leaves the compound final intact */
                if (pos2 + 1 < raw.length())
                {
                    String c3 = one(raw, pos2);
                    if ("ㅇ".equals(c3) && readVowel(raw, pos2 + 1) != null)
                        return new FinalResult(combined, 2);
                }
                // For example "ㄷㅏㄹㄱ" yields ㄺ and consumes 2 characters.
                return new FinalResult(combined, 2);
            }
        }

        // This is also reached when c1 is the last character or the pair does not combine.
        return new FinalResult(c1, 1);
    }

    private static String combineJong(String a, String b)
    {
        // Concatenating both jamo gives a two-character key, which is matched against the eleven
        // compound finals found in JONG.
        String key = a + b;
        if ("ㄱㅅ".equals(key)) return "ㄳ";
        if ("ㄴㅈ".equals(key)) return "ㄵ";
        if ("ㄴㅎ".equals(key)) return "ㄶ";
        if ("ㄹㄱ".equals(key)) return "ㄺ";
        if ("ㄹㅁ".equals(key)) return "ㄻ";
        if ("ㄹㅂ".equals(key)) return "ㄼ";
        if ("ㄹㅅ".equals(key)) return "ㄽ";
        if ("ㄹㅌ".equals(key)) return "ㄾ";
        if ("ㄹㅍ".equals(key)) return "ㄿ";
        if ("ㄹㅎ".equals(key)) return "ㅀ";
        if ("ㅂㅅ".equals(key)) return "ㅄ";
        return null;
    }

    /**
     * Each Hangul compatibility jamo is a single UTF-16 char, so one call reads exactly one jamo.
     */
    private static String one(String s, int i)
    { return s.substring(i, i + 1); }

    /* ── Character classification ─────────────────────────────── */

    private static final String CHO = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    /**
     * JUNG holds the 21 vowels, and JONG holds a space at index 0 for "no final" followed by 27
     * finals; their positions are the indices used by composeSyllable.
     */
    private static final String JUNG = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ";
    private static final String JONG = " ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ";

    private static boolean isConsonant(String s)
    { return s != null && s.length() == 1 && CHO.indexOf(s) >= 0; }

    private static boolean isVowel(String s)
    { return s != null && s.length() == 1 && JUNG.indexOf(s) >= 0; }

    /**
     * The test uses > 0 rather than >= 0 so the placeholder space at index 0 never counts as a
     * final.
     */
    private static boolean isJong(String s)
    { return s != null && s.length() == 1 && JONG.indexOf(s) > 0; }

    /* ── Syllable composition helper ──────────────────────────── */

    private static char composeSyllable(String cho, String jung, String jong)
    {
        int ci = CHO.indexOf(cho);
        int vi = JUNG.indexOf(jung);
        int fi = JONG.indexOf(jong == null || jong.length() == 0 ? " " : jong);
        // '?' marks input outside the tables, such as a vowel from DVowelAuthority that is not in
        // JUNG.
        if (ci < 0 || vi < 0 || fi < 0) return '?';
        // 44032 is U+AC00, the first Hangul syllable; each initial spans 21*28 = 588 codes and
        // each vowel 28. For ㅎ(18), ㅏ(0) and ㄴ(4): 44032 + 10584 + 0 + 4 = 54620, which is 한.
        return (char)(44032 + ci * 21 * 28 + vi * 28 + fi);
    }

    /* ── Result holder classes ────────────────────────────────── */

    private static class ChoResult
    { String cho; int consumed; ChoResult(String a, int b){cho=a;consumed=b;} }

    /**
     * consumed is the raw character count added to the scan position.
     */
    private static class VowelResult
    { String vowel; int consumed; VowelResult(String a, int b){vowel=a;consumed=b;} }

    /**
     * consumed is 1 for a single final and 2 for a compound one.
     */
    private static class FinalResult
    { String jong; int consumed; FinalResult(String a, int b){jong=a;consumed=b;} }
}
