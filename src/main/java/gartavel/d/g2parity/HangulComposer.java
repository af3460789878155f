/*
 * Turns a string of Hangul compatibility jamo into precomposed syllables in one left-to-right
 * pass. At each position a consonant is taken as an initial. If readVowel, which delegates to
 * DVowelAuthority, finds a vowel after it, a syllable is built, and readFinal may then claim one
 * or two more consonants as its final. A consonant or vowel that cannot join a syllable is emitted
 * as a bare jamo, and any other character passes through unchanged. composeSyllable applies the
 * Unicode syllable formula using the positions in the CHO, JUNG and JONG tables.
 */
package gartavel.d.g2parity;

import gartavel.d.common.DVowelAuthority;

/**
 * 한글 호환형 자모열(U+3131~U+3163)을 음절 문자열로 조합한다.
 * 모음 읽기는 {@link DVowelAuthority}에 위임한다.
 */
public class HangulComposer {

    /**
     * The 19 initials in the order the syllable formula indexes them, so a character's position in
     * this string is its initial index.
     */
    private static final String CHO = "\u3131\u3132\u3134\u3137\u3138\u3139\u3141\u3142\u3143\u3145\u3146\u3147\u3148\u3149\u314a\u314b\u314c\u314d\u314e";
    /**
     * Index 0 is a space meaning no final, so the 27 finals that follow take indexes 1 to 27.
     * isJong tests > 0, so the space is never read as a final.
     */
    private static final String JONG = " \u3131\u3132\u3133\u3134\u3135\u3136\u3137\u3139\u313a\u313b\u313c\u313d\u313e\u313f\u3140\u3141\u3142\u3144\u3145\u3146\u3147\u3148\u314a\u314b\u314c\u314d\u314e";
    /**
     * The 21 vowels U+314F to U+3163 in order, giving vowel indexes 0 to 20.
     */
    private static final String JUNG = "\u314f\u3150\u3151\u3152\u3153\u3154\u3155\u3156\u3157\u3158\u3159\u315a\u315b\u315c\u315d\u315e\u315f\u3160\u3161\u3162\u3163";

    /** 초성+중성(+종성) 조합. */
    public static String compose(String raw) {
        if (raw == null || raw.length() == 0) return "";
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < raw.length()) {
            String ch = one(raw, i);
            // The private-use unit U+E000 is consumed and dropped. It is neither a vowel nor a
            // final, so when it directly follows a vowel it stops readFinal from attaching the
            // next consonant to that syllable.
            if ("\uE000".equals(ch)) { i++; continue; }
            if (isConsonant(ch)) {
                ChoResult ci = readInitial(raw, i);
                int pos = i + ci.consumed;
                // A consonant at the end of input, or one with no vowel reading after it, falls
                // through to be emitted alone as a bare jamo.
                if (pos < raw.length()) {
                    VowelResult vr = readVowel(raw, pos);
                    if (vr != null) {
                        int consumed = ci.consumed + vr.consumed;
                        String jong = "";
                        int next = i + consumed;
                        if (next < raw.length()) {
                            FinalResult jr = readFinal(raw, next);
                            // When nothing follows the vowel or readFinal declines, jong stays
                            // empty, and composeSyllable maps that to index 0.
                            if (jr != null) { jong = jr.jong; consumed += jr.consumed; }
                        }
                        out.append(composeSyllable(ci.cho, vr.vowel, jong));
                        i += consumed;
                        continue;
                    }
                }
                out.append(ci.cho);
                i += ci.consumed;
            } else if (isVowel(ch)) {
                VowelResult vr = readVowel(raw, i);
                // A vowel with no initial before it is emitted as a compatibility jamo, not as a
                // syllable.
                if (vr != null) { out.append(vr.vowel); i += vr.consumed; }
                else { out.append(ch); i += 1; }
            } else {
                out.append(ch);
                i += 1;
            }
        }
        return out.toString();
    }

    /**
     * Returns null when the consonant should open the next syllable instead. Example: for U+3139,
     * U+3131 followed by a vowel, the check after the pair sees the vowel, so only U+3139 becomes
     * the final and U+3131 starts the next syllable. With nothing after the pair, the compound
     * U+313A is taken and both units are consumed.
     */
    private static FinalResult readFinal(String raw, int pos) {
        int p = pos;
        if (p >= raw.length()) return null;
        String ch = one(raw, p);
        if (!isJong(ch)) return null;
        // 뒤에 모음이 오면 이 자음은 다음 음절의 초성이다.
        if (p + 1 < raw.length() && readVowel(raw, p + 1) != null) {
            return null;
        }
        if (p + 1 < raw.length()) {
            String second = one(raw, p + 1);
            String compound = combineJong(ch, second);
            if (compound != null) {
                int afterCompound = p + 2;
                if (afterCompound < raw.length() && readVowel(raw, afterCompound) != null) {
                    return new FinalResult(ch, 1);
                }
                if (afterCompound + 1 < raw.length()) {
                    String third = one(raw, afterCompound);
                    if ("\u3147".equals(third) && readVowel(raw, afterCompound + 1) != null) {
                        return new FinalResult(compound, 2);
                    }
                }
                return new FinalResult(compound, 2);
            }
        }
        return new FinalResult(ch, 1);
    }

    private static ChoResult readInitial(String raw, int pos) {
        String ch = one(raw, pos);
        return new ChoResult(ch, 1);
    }

    private static VowelResult readVowel(String raw, int pos) {
        DVowelAuthority.Result r = DVowelAuthority.read(raw, pos);
        return r == null ? null : new VowelResult(r.vowel, r.consumed);
    }

    /**
     * Maps each of the 11 listed consonant pairs to its double final. Any other pair gives null,
     * and readFinal then keeps a single consonant.
     */
    private static String combineJong(String a, String b) {
        String c = a + b;
        if ("\u3131\u3145".equals(c)) return "\u3133";
        if ("\u3134\u3148".equals(c)) return "\u3135";
        if ("\u3134\u314e".equals(c)) return "\u3136";
        if ("\u3139\u3131".equals(c)) return "\u313a";
        if ("\u3139\u3141".equals(c)) return "\u313b";
        if ("\u3139\u3142".equals(c)) return "\u313c";
        if ("\u3139\u3145".equals(c)) return "\u313d";
        if ("\u3139\u314c".equals(c)) return "\u313e";
        if ("\u3139\u314d".equals(c)) return "\u313f";
        if ("\u3139\u314e".equals(c)) return "\u3140";
        if ("\u3142\u3145".equals(c)) return "\u3144";
        return null;
    }

    /**
     * Reads one UTF-16 code unit, not a code point. The index must be below s.length().
     */
    private static String one(String s, int i) {
        return s.substring(i, i + 1);
    }

    private static boolean isConsonant(String s) { return s != null && s.length() == 1 && CHO.indexOf(s) >= 0; }
    private static boolean isVowel(String s) { return s != null && s.length() == 1 && JUNG.indexOf(s) >= 0; }
    private static boolean isJong(String s) { return s != null && s.length() == 1 && JONG.indexOf(s) > 0; }

    /** 초성/중성/종성(" "=없음)을 유니코드 한글 음절(U+AC00~)로 합성한다. */
    private static char composeSyllable(String cho, String jung, String jong) {
        int ci = CHO.indexOf(cho);
        int ji = JUNG.indexOf(jung);
        // A null or empty final selects index 0, the space entry.
        int gi = JONG.indexOf(jong == null || jong.length() == 0 ? " " : jong);
        // Any piece not found in its table, such as a vowel reading outside JUNG, yields '?' in
        // place of a syllable.
        if (ci < 0 || ji < 0 || gi < 0) return '?';
        // Example: initial index 1, vowel index 0 and no final give 0xAC00 + 1*21*28 + 0*28 + 0 =
        // 0xAE4C.
        return (char)(0xAC00 + (ci * 21 * 28) + (ji * 28) + gi);
    }

    /**
     * The result holders pair a piece that was read with the number of code units it consumed.
     * compose advances i by the sum of these counts.
     */
    private static class ChoResult {
        String cho; int consumed;
        ChoResult(String cho, int consumed) { this.cho = cho; this.consumed = consumed; }
    }
    private static class VowelResult {
        String vowel; int consumed;
        VowelResult(String vowel, int consumed) { this.vowel = vowel; this.consumed = consumed; }
    }
    private static class FinalResult {
        String jong; int consumed;
        FinalResult(String jong, int consumed) { this.jong = jong; this.consumed = consumed; }
    }

    private static boolean sameChars(String a, String b) {
        if (a == null || b == null || a.length() != b.length()) return false;
        boolean[] used = new boolean[b.length()];
        for (int i = 0; i < a.length(); i++) {
            String ca = a.substring(i, i + 1);
            boolean hit = false;
            for (int j = 0; j < b.length(); j++) {
                String cb = b.substring(j, j + 1);
                if (!used[j] && ca.equals(cb)) {
                    used[j] = true;
                    hit = true;
                    break;
                }
            }
            if (!hit) return false;
        }
        return true;
    }
}
