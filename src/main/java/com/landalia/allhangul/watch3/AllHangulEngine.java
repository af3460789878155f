/*
 * Builds Korean syllables one keystroke at a time from Hangul jamo and five extra consonant ids
 * (ALL_R, ALL_F, ALL_V, ALL_Z, ALL_TH). The syllable being typed is held as onset, medial vowel
 * and coda. Each input method changes them and returns an Action holding the text to commit and
 * the text still being composed. render() shows the syllable as a standard Hangul syllable where
 * it can, else as one private-use code point, else as its separate pieces.
 */
package com.landalia.allhangul.watch3;

import java.util.HashMap;
import java.util.Map;

/**
 * 한글 + 올한글 혼합 글리프를 PUA codepoint로 조합한다.
 * 키값은 ALL_R/ALL_F/ALL_V/ALL_Z/ALL_TH만 사용한다.
 */
public final class AllHangulEngine {
    /**
     * The position of a jamo in CHO, in the first 21 chars of JUNG, and in JONG plus one, gives
     * its onset, vowel and coda index for the Unicode syllable formula. JUNG's extra 22nd vowel ㆍ
     * is used only by the private-use encoding.
     */
    private static final String CHO = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    private static final String JUNG = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣㆍ";
    private static final String JONG = "ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ";

    public static final String ALL_R = "ALL_R";
    public static final String ALL_F = "ALL_F";
    public static final String ALL_V = "ALL_V";
    public static final String ALL_Z = "ALL_Z";
    public static final String ALL_TH = "ALL_TH";
    /**
     * Array order sets each id's index 0 to 4; encodeAllHangul treats index 4 (ALL_TH) in its own
     * code-point ranges.
     */
    private static final String[] ALL = new String[]{ALL_R, ALL_F, ALL_V, ALL_Z, ALL_TH};

    /**
     * The combine maps take two jamo joined by '\0' as key. The DECOMP and SPLIT maps go the other
     * way, for backspace and for moving a compound coda.
     */
    private static final Map<String, String> VOWEL_COMBINE = new HashMap<>();
    private static final Map<String, String> VOWEL_DECOMP = new HashMap<>();
    private static final Map<String, String> FINAL_COMBINE = new HashMap<>();
    private static final Map<String, String[]> FINAL_SPLIT = new HashMap<>();

    public enum Kind { NONE, HANGUL, ALL }
    private enum ReplaceSlot { NONE, ONSET, CODA }

    /**
     * value is never null, and kind NONE marks an empty slot.
     */
    public static final class Unit {
        final Kind kind;
        final String value;
        Unit(Kind k, String v) { kind = k; value = v == null ? "" : v; }
        static Unit none() { return new Unit(Kind.NONE, ""); }
        boolean empty() { return kind == Kind.NONE; }
    }

    /**
     * handled false means the input was ignored. Otherwise commitText is final text and
     * composingText replaces the text being composed.
     */
    public static final class Action {
        public final boolean handled;
        public final String commitText;
        public final String composingText;
        Action(boolean h, String c, String p) { handled = h; commitText = c == null ? "" : c; composingText = p == null ? "" : p; }
        static Action no() { return new Action(false, "", ""); }
    }

    /**
     * A later put on the same result overwrites the reverse entry, so ㅙ and ㅞ decompose to ㅗ and
     * ㅜ, their second registrations.
     */
    private static void putV(String a, String b, String r) { VOWEL_COMBINE.put(a + '\0' + b, r); VOWEL_DECOMP.put(r, a); }
    private static void putF(String a, String b, String r) { FINAL_COMBINE.put(a + '\0' + b, r); FINAL_SPLIT.put(r, new String[]{a, b}); }

    static {
        putV("ㅗ", "ㅏ", "ㅘ"); putV("ㅘ", "ㅣ", "ㅙ"); putV("ㅗ", "ㅐ", "ㅙ"); putV("ㅗ", "ㅣ", "ㅚ");
        putV("ㅜ", "ㅓ", "ㅝ"); putV("ㅝ", "ㅣ", "ㅞ"); putV("ㅜ", "ㅔ", "ㅞ"); putV("ㅜ", "ㅣ", "ㅟ");
        // The ㆍ pairs build vowels stroke by stroke: ㅣ then ㆍ gives ㅏ, and another ㆍ gives ㅑ.
        putV("ㅡ", "ㅣ", "ㅢ"); putV("ㅣ", "ㆍ", "ㅏ"); putV("ㆍ", "ㅣ", "ㅓ"); putV("ㅡ", "ㆍ", "ㅜ");
        putV("ㆍ", "ㅡ", "ㅗ"); putV("ㅏ", "ㆍ", "ㅑ"); putV("ㅓ", "ㆍ", "ㅕ"); putV("ㅗ", "ㆍ", "ㅛ");
        putV("ㅜ", "ㆍ", "ㅠ"); putV("ㅏ", "ㅣ", "ㅐ"); putV("ㅓ", "ㅣ", "ㅔ"); putV("ㅑ", "ㅣ", "ㅒ");
        putV("ㅕ", "ㅣ", "ㅖ");
        putF("ㄱ", "ㅅ", "ㄳ"); putF("ㄴ", "ㅈ", "ㄵ"); putF("ㄴ", "ㅎ", "ㄶ"); putF("ㄹ", "ㄱ", "ㄺ");
        putF("ㄹ", "ㅁ", "ㄻ"); putF("ㄹ", "ㅂ", "ㄼ"); putF("ㄹ", "ㅅ", "ㄽ"); putF("ㄹ", "ㅌ", "ㄾ");
        putF("ㄹ", "ㅍ", "ㄿ"); putF("ㄹ", "ㅎ", "ㅀ"); putF("ㅂ", "ㅅ", "ㅄ");
    }

    public void reset() { onset = Unit.none(); coda = Unit.none(); medial = ""; medialBack = ""; replaceSlot = ReplaceSlot.NONE; replaceToken = ""; }
    public boolean hasState() { return !(onset.empty() && medial.isEmpty() && coda.empty()); }
    public String currentText() { return render(); }

    public Action inputHangulConsonant(String jamo) {
        if (jamo == null || jamo.length() != 1 || CHO.indexOf(jamo.charAt(0)) < 0) return Action.no();
        return inputConsonant(new Unit(Kind.HANGUL, jamo));
    }

    public Action inputAll(String allId) {
        if (allIndex(allId) < 0) return Action.no();
        return inputConsonant(new Unit(Kind.ALL, allId));
    }

    public Action inputVowel(String v) {
        // Any vowel ends the chance to swap the last consonant.
        replaceSlot = ReplaceSlot.NONE; replaceToken = "";
        if (v == null || v.length() != 1 || JUNG.indexOf(v.charAt(0)) < 0) return Action.no();
        // A vowel with no onset gets ㅇ as a silent onset.
        if (onset.empty()) {
            onset = new Unit(Kind.HANGUL, "ㅇ"); medial = v; medialBack = ""; return update();
        }
        if (medial.isEmpty()) { medial = v; medialBack = ""; return update(); }
        if (coda.empty()) {
            String cmb = VOWEL_COMBINE.get(medial + '\0' + v);
            // medialBack keeps the vowel from before the combination, so one backspace undoes
            // exactly this step.
            if (cmb != null) { medialBack = medial; medial = cmb; return update(); }
            // A vowel that does not combine commits the syllable and starts ㅇ plus the new vowel.
            String prev = render();
            onset = new Unit(Kind.HANGUL, "ㅇ"); coda = Unit.none(); medial = v; medialBack = "";
            return commitAndContinue(prev);
        }
        // The coda moves to the next syllable's onset, and only the second half of a compound
        // moves. 닭 then ㅏ commits 달 and composes 가.
        Unit moved = coda;
        Unit remain = Unit.none();
        if (coda.kind == Kind.HANGUL) {
            String[] split = FINAL_SPLIT.get(coda.value);
            if (split != null) { remain = new Unit(Kind.HANGUL, split[0]); moved = new Unit(Kind.HANGUL, split[1]); }
        }
        coda = remain;
        String prev = render();
        onset = moved; medial = v; medialBack = ""; coda = Unit.none();
        return commitAndContinue(prev);
    }

    private Action inputConsonant(Unit t) {
        if (onset.empty()) { onset = t; markReplaceable(ReplaceSlot.ONSET, t); return update(); }
        if (medial.isEmpty()) {
            // An onset with no vowel yet is committed as it appears, and the new consonant starts
            // again.
            String prev = unitVisible(onset);
            onset = t; coda = Unit.none(); markReplaceable(ReplaceSlot.ONSET, t); return commitAndContinue(prev);
        }
        if (coda.empty()) { coda = t; markReplaceable(ReplaceSlot.CODA, t); return update(); }
        // Only two Hangul jamo listed in FINAL_COMBINE join, as in ㄹ then ㄱ giving ㄺ. The swap
        // mark is then cleared.
        if (coda.kind == Kind.HANGUL && t.kind == Kind.HANGUL) {
            String cmb = FINAL_COMBINE.get(coda.value + '\0' + t.value);
            if (cmb != null) { coda = new Unit(Kind.HANGUL, cmb); replaceSlot = ReplaceSlot.NONE; replaceToken = ""; return update(); }
        }
        // A consonant that cannot go in any slot commits the whole syllable and starts a new
        // onset.
        String prev = render();
        onset = t; medial = ""; medialBack = ""; coda = Unit.none(); markReplaceable(ReplaceSlot.ONSET, t);
        return commitAndContinue(prev);
    }

    private void markReplaceable(ReplaceSlot slot, Unit t) {
        replaceSlot = slot;
        replaceToken = t == null ? "" : t.value;
    }

    /**
     * Swaps the consonant just typed for another Hangul onset jamo or ALL id. This works only
     * while the marked slot still holds the exact token last marked, and any vowel, backspace or
     * coda compound clears that mark.
     */
    public Action replaceLastConsonant(String token) {
        Unit t;
        if (token != null && token.startsWith("ALL_")) {
            if (allIndex(token) < 0) return Action.no();
            t = new Unit(Kind.ALL, token);
        } else if (token != null && token.length() == 1 && CHO.indexOf(token.charAt(0)) >= 0) {
            t = new Unit(Kind.HANGUL, token);
        } else {
            return Action.no();
        }
        if (replaceSlot == ReplaceSlot.ONSET && !onset.empty() && onset.value.equals(replaceToken)) {
            onset = t; markReplaceable(ReplaceSlot.ONSET, t); return update();
        }
        if (replaceSlot == ReplaceSlot.CODA && !coda.empty() && coda.value.equals(replaceToken)) {
            coda = t; markReplaceable(ReplaceSlot.CODA, t); return update();
        }
        return Action.no();
    }

    /**
     * Undoes one step from the end: a compound coda drops back to its first half and a single coda
     * is removed. Then a combined vowel falls back to medialBack, or to its VOWEL_DECOMP entry, or
     * is cleared. Last of all the onset is removed.
     */
    public Action backspace() {
        replaceSlot = ReplaceSlot.NONE; replaceToken = "";
        if (!hasState()) return Action.no();
        if (!coda.empty()) {
            if (coda.kind == Kind.HANGUL) {
                String[] split = FINAL_SPLIT.get(coda.value);
                coda = split == null ? Unit.none() : new Unit(Kind.HANGUL, split[0]);
            } else coda = Unit.none();
        } else if (!medial.isEmpty()) {
            if (!medialBack.isEmpty()) { medial = medialBack; medialBack = ""; }
            else { String d = VOWEL_DECOMP.get(medial); medial = d == null ? "" : d; }
        } else onset = Unit.none();
        return update();
    }

    /**
     * Commits the syllable and the literal together, then empties the state. With nothing
     * composed, the literal passes straight through.
     */
    public Action boundary(String literal) {
        if (!hasState()) return new Action(true, literal == null ? "" : literal, "");
        String out = render() + (literal == null ? "" : literal);
        reset();
        return new Action(true, out, "");
    }

    private Action update() { return new Action(true, "", render()); }
    private Action commitAndContinue(String prev) { return new Action(true, prev, render()); }

    private String render() {
        // The fallback order is standard syllable first, then private-use glyph, then the pieces
        // side by side.
        if (onset.empty() && medial.isEmpty() && coda.empty()) return "";
        if (!onset.empty() && medial.isEmpty()) return unitVisible(onset);
        if (onset.empty()) return medial;
        String modern = composeModern(onset, medial, coda);
        if (!modern.isEmpty()) return modern;
        String pua = encodeAllHangul(onset, medial, coda);
        if (!pua.isEmpty()) return pua;
        return unitVisible(onset) + medial + unitVisible(coda);
    }

    private static String composeModern(Unit o, String m, Unit c) {
        // Only a Hangul onset with an optional Hangul coda and no ㆍ qualifies. For example ㄱ, ㅏ, ㄱ
        // gives li 0, vi 0 and ti 1, so 44032 + 1 is 각.
        if (o.kind != Kind.HANGUL || m.equals("ㆍ") || !(c.kind == Kind.NONE || c.kind == Kind.HANGUL)) return "";
        int li = indexChar(CHO, o.value);
        int vi = indexChar(JUNG.substring(0, 21), m);
        int ti = 0;
        if (c.kind != Kind.NONE) {
            int jong = indexChar(JONG, c.value);
            ti = jong < 0 ? -1 : jong + 1;
        }
        if (li < 0 || vi < 0 || ti < 0) return "";
        return String.valueOf((char) (44032 + ((li * 21 + vi) * 28) + ti));
    }

    /**
     * Onset index 0 to 18 is Hangul and 45 to 48 is ALL. Coda index 0 means none, 1 to 27 is
     * Hangul and 54 to 57 is ALL. ALL_TH in either slot moves the glyph into its own range.
     */
    private static String encodeAllHangul(Unit o, String m, Unit c) {
        int oi = -1, mi = indexChar(JUNG, m), ci = -1;
        boolean onsetTH = false, codaTH = false;
        if (o.kind == Kind.HANGUL) oi = indexChar(CHO, o.value);
        else if (o.kind == Kind.ALL) {
            int ai = allIndex(o.value);
            if (ai == 4) onsetTH = true;
            else if (ai >= 0) oi = 45 + ai;
        }
        if (c.kind == Kind.NONE) ci = 0;
        else if (c.kind == Kind.HANGUL) {
            int jong = indexChar(JONG, c.value);
            ci = jong < 0 ? -1 : jong + 1;
        }
        else if (c.kind == Kind.ALL) {
            int ai = allIndex(c.value);
            if (ai == 4) codaTH = true;
            else if (ai >= 0) ci = 54 + ai;
        }
        if (mi < 0 || mi >= 22) return "";
        int cp;
        // The largest mixed value, (48*22+21)*58+57 = 62523, ends at 0xFF43B. The three ALL_TH
        // ranges follow on without gaps, up to 0xFFD6E + 21 = 0xFFD83.
        if (!onsetTH && !codaTH) { if (oi < 0 || oi >= 49 || ci < 0 || ci >= 58) return ""; cp = 0xF0000 + (((oi * 22 + mi) * 58) + ci); }
        else if (onsetTH && !codaTH) { if (ci < 0 || ci >= 58) return ""; cp = 0xFF43C + ((mi * 58) + ci); }
        else if (!onsetTH) { if (oi < 0 || oi >= 49) return ""; cp = 0xFF938 + ((oi * 22) + mi); }
        else cp = 0xFFD6E + mi;
        return new String(Character.toChars(cp));
    }

    /**
     * Maps ALL index 0 to 4 to 0xE000 through 0xE004, the glyph for an ALL id on its own.
     */
    public static String standaloneAllGlyph(String allId) { int i = allIndex(allId); return i < 0 ? "" : String.valueOf((char) (0xE000 + i)); }
    private static String unitVisible(Unit u) { if (u == null || u.kind == Kind.NONE) return ""; return u.kind == Kind.HANGUL ? u.value : standaloneAllGlyph(u.value); }
    private static int allIndex(String s) { for (int i = 0; i < ALL.length; i++) if (ALL[i].equals(s)) return i; return -1; }
    private static int indexChar(String set, String s) { return s == null || s.length() != 1 ? -1 : set.indexOf(s.charAt(0)); }

    private Unit onset = Unit.none(), coda = Unit.none();
    private String medial = "", medialBack = "";
    private ReplaceSlot replaceSlot = ReplaceSlot.NONE;
    private String replaceToken = "";
}
