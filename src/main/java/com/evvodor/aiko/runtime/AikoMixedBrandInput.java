/*
 * Replaces a Hangul-spelled brand name with its Latin brand spelling when the word ends at a
 * space. One static table maps each Hangul alias to its brand; a second, built from each brand of
 * three or more letters, maps a jamo string made by taking, for each letter, the JAMO character at
 * that letter's LATIN index. choose tries the aliases first, then the jamo table if dubeol is set.
 */
package com.evvodor.aiko.runtime;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class AikoMixedBrandInput {
    private static final String JAMO = "ㅂㅈㄷㄱㅅㅛㅕㅑㅐㅔㅁㄴㅇㄹㅎㅗㅓㅏㅣㅋㅌㅊㅍㅠㅜㅡ";
    private static final String LATIN = "qwertyuiopasdfghjklzxcvbnm";
    private static final Map<String, String> ALIASES = new LinkedHashMap<String, String>();
    private static final Map<String, String> KEY_SEQUENCES = new LinkedHashMap<String, String>();
    static {
        add("아이콕", "AIKOK");
        add("아이코", "AIKO");
        add("에이아이", "AI");
        add("유엔아이", "LandaLia");
        add("옴니글", "OmniGl");
        add("메타글", "MetaGl");
        add("오픈에이아이", "OpenAI");
        add("챗지피티", "ChatGPT");
    }
    private AikoMixedBrandInput() {}
    private static void add(String alias, String output) {
        ALIASES.put(alias, output);
        // Two-letter outputs such as AI get no key sequence, and a non-letter abandons the
        // sequence. Example: 'a' is index 10 in LATIN, so it maps to ㅁ, index 10 in JAMO.
        if (output.length() < 3) return;
        final StringBuilder b = new StringBuilder();
        for (char c : output.toLowerCase(Locale.ROOT).toCharArray()) {
            final int p = LATIN.indexOf(c); if (p < 0) return; b.append(JAMO.charAt(p));
        }
        KEY_SEQUENCES.put(b.toString(), output);
    }
    public static String choose(String original, String raw, String boundary, boolean enabled, boolean safe, boolean dubeol, boolean protectedWord) {
        if (original == null) return "";
        // Any gate failing, or a boundary other than exactly one space, returns the input
        // unchanged.
        if (!enabled || !safe || protectedWord || !" ".equals(boundary)) return original;
        String spelling = ALIASES.get(original);
        if (spelling != null) return spelling;
        if (dubeol && raw != null) {
            spelling = KEY_SEQUENCES.get(raw);
            if (spelling != null) return spelling;
        }
        return original;
    }
}
