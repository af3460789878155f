/*
 * Maps a base consonant and a 1-based step to its plain, tense or aspirated form, and max gives
 * how many steps each base has: 3 for ㄱ, ㄷ, ㅂ and ㅈ, 2 for ㅅ and 1 otherwise.
 */
package com.evvodor.saehangulg1.handwritingpad2;

/** Rotary cycles for consonant variants (plain, tense, aspirated). */
public final class ShScriptConsonantCycle {
    private ShScriptConsonantCycle() {}
    public static int max(String base) {
        if ("ㄱ".equals(base) || "ㄷ".equals(base) || "ㅂ".equals(base) || "ㅈ".equals(base)) return 3;
        if ("ㅅ".equals(base)) return 2;
        return 1;
    }
    public static String variant(String base, int step) {
        // Steps past max do not wrap: ㄱ at step 4 still gives ㅋ, and for ㅅ any step of 2 or more
        // gives ㅆ.
        if (step <= 1) return base;
        if ("ㄱ".equals(base)) return step == 2 ? "ㄲ" : "ㅋ";
        if ("ㄷ".equals(base)) return step == 2 ? "ㄸ" : "ㅌ";
        if ("ㅂ".equals(base)) return step == 2 ? "ㅃ" : "ㅍ";
        if ("ㅈ".equals(base)) return step == 2 ? "ㅉ" : "ㅊ";
        if ("ㅅ".equals(base)) return "ㅆ";
        return base;
    }
}
