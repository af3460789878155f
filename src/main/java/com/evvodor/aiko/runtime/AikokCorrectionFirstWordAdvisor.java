/*
 * Suggests corrections for a single unknown word, first by splitting it with a space into two
 * known words, then by changing one part of one Hangul syllable so the result is a protected
 * normal word. Output stops growing at the larger of three and limit, and a shared seen set keeps
 * suggestions distinct.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class AikokCorrectionFirstWordAdvisor {
    private AikokCorrectionFirstWordAdvisor() {}

    public static List<AikoRuntimeCandidate> advise(String input, int limit) {
        String s = input == null ? "" : input.trim();
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        // Only words of 1 to 16 characters without a space are considered.
        if (s.length() < 1 || s.length() > 16 || s.indexOf(' ') >= 0) return out;
        // A word the lexicon already knows needs no correction.
        if (AikokLemmaLexiconBase.containsSurface(s)) return out;
        LinkedHashSet<String> seen = new LinkedHashSet<String>();
        for (int cut = 1; cut < s.length(); cut++) {
            String left = s.substring(0, cut);
            String right = s.substring(cut);
            if (left.length() < 2 || right.length() < 2) continue;
            if (AikokLemmaLexiconBase.containsSurface(left) && AikokLemmaLexiconBase.containsSurface(right)) {
                String cand = left + " " + right;
                // Spacing suggestions carry 2800, above the 2600 used for syllable edits.
                if (seen.add(cand)) out.add(new AikoRuntimeCandidate(cand, cand, "STAGE3_22018_CORRECTION_FIRST_SOURCE_BACKED_SPACING_HOLD", true, 2800));
                if (out.size() >= Math.max(3, limit)) return out;
            }
        }
        if (AikokLemmaLexiconBase.isProtectedNormalSurface(s)) return out;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '가' || c > '힣') continue;
            // Decompose the Hangul syllable into onset, vowel and final indices.
            int code = c - 0xAC00;
            // 588 is 21 vowels times 28 finals; offset 617 gives lead 1 and remainder 29, so vowel
            // 1 and tail 1, and syllable(1, 1, 1) rebuilds (22 * 28) + 1 = 617.
            int lead = code / 588;
            int vowel = (code % 588) / 28;
            int tail = code % 28;
            for (int nl = 0; nl < 19; nl++) if (nl != lead) add(s, i, syllable(nl, vowel, tail), "ONSET", seen, out, limit);
            for (int nv = 0; nv < 21; nv++) if (nv != vowel) add(s, i, syllable(lead, nv, tail), "VOWEL", seen, out, limit);
            for (int nt = 0; nt < 28; nt++) if (nt != tail) add(s, i, syllable(lead, vowel, nt), "FINAL", seen, out, limit);
            if (out.size() >= Math.max(3, limit)) return out;
        }
        return out;
    }

    private static char syllable(int l, int v, int t) {
        return (char) (0xAC00 + ((l * 21) + v) * 28 + t);
    }

    private static void add(String s, int i, char r, String kind, LinkedHashSet<String> seen, ArrayList<AikoRuntimeCandidate> out, int limit) {
        if (out.size() >= Math.max(3, limit)) return;
        String cand = s.substring(0, i) + r + s.substring(i + 1);
        // A variant is marked seen before the lexicon check, so a rejected variant is not tested
        // again.
        if (cand.equals(s) || !seen.add(cand)) return;
        if (!AikokLemmaLexiconBase.isProtectedNormalSurface(cand)) return;
        out.add(new AikoRuntimeCandidate(cand, cand, "STAGE3_22018_CORRECTION_FIRST_ONE_SYLLABLE_" + kind + "_HOLD", true, 2600));
    }
}
