/*
 * Proposes one respaced and particle-repaired version of a Hangul sentence, or nothing. Tokens are
 * split where a predicate follows an object particle or where a dependent noun follows an
 * adnominal ending. A token's final syllable is swapped when a movement verb follows, and then
 * AikoSentenceSlotDock rewrites the result. The result is returned only when it differs from the
 * normalized input.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runtime general full-text restore layer.
 *
 * <p>Applies structural spacing and contextual place-particle repair, then refines the
 * result through {@link AikoSentenceSlotDock}.</p>
 */
public final class AikoFullTextGeneralRestoreEngine {
    private AikoFullTextGeneralRestoreEngine() {}

    public static List<String> buildCandidates(String source) {
        String original = normalizeSpaces(source);
        if (original.length() == 0 || !containsHangul(original)) return Collections.emptyList();
        String repaired = repairStructuralSpacing(original);
        repaired = repairContextualPlaceParticle(repaired);
        // Refine through the sentence slot dock, at most three passes, until it stops changing.
        AikoSentenceSlotDock dock = new AikoSentenceSlotDock();
        for (int i = 0; i < 3; i++) {
            List<String> one = dock.buildSentenceSlotCandidates(repaired);
            if (one == null || one.isEmpty()) break;
            // Dock output is normalized before the comparison, so a result that differs only in
            // spacing ends the loop instead of taking another pass.
            String next = normalizeSpaces(one.get(0));
            if (next.length() == 0 || next.equals(repaired)) break;
            repaired = next;
        }
        if (repaired.equals(original)) return Collections.emptyList();
        ArrayList<String> out = new ArrayList<>();
        out.add(repaired);
        return out;
    }

    private static String repairStructuralSpacing(String source) {
        String[] tokens = normalizeSpaces(source).split("\\s+");
        ArrayList<String> out = new ArrayList<>();
        for (String token : tokens) {
            String[] splitObject = splitObjectParticlePredicate(token);
            // Each token is split at most once; the object-particle split is tried first, so a
            // token matching both rules never gets the dependent-noun split.
            if (splitObject != null) { out.add(splitObject[0]); out.add(splitObject[1]); continue; }
            String[] splitDependent = splitAdnominalDependentNoun(token);
            if (splitDependent != null) { out.add(splitDependent[0]); out.add(splitDependent[1]); continue; }
            out.add(token);
        }
        return join(out);
    }


    private static String[] splitObjectParticlePredicate(String token) {
        String t = token == null ? "" : token.trim();
        if (t.length() < 3) return null;
        // Scanning from the second-to-last character down to index 1 keeps the particle off both
        // ends, so the left part keeps a stem and the right part has at least one character; the
        // rightmost particle whose remainder starts a predicate wins.
        for (int i = t.length() - 2; i >= 1; i--) {
            char particle = t.charAt(i);
            if (particle != '\uc744' && particle != '\ub97c') continue;
            String left = t.substring(0, i + 1);
            String right = t.substring(i + 1);
            if (startsPredicate(right)) return new String[] { left, right };
        }
        return null;
    }

    private static String[] splitAdnominalDependentNoun(String token) {
        String t = token == null ? "" : token.trim();
        int at = t.indexOf("\uac83"); // dependent noun geot
        // Only the first occurrence is checked; a token without it, or starting with it, has no
        // syllable before it and is left whole.
        if (at <= 0) return null;
        char before = t.charAt(at - 1);
        if (!isAdnominalSurface(before)) return null;
        return new String[] { t.substring(0, at), t.substring(at) };
    }

    private static boolean isAdnominalSurface(char syllable) {
        if (syllable == '\ub294' || syllable == '\ub358') return true; // neun / deon
        if (syllable < 0xac00 || syllable > 0xd7a3) return false;
        // Precomposed Hangul syllables are laid out from 0xac00 in blocks of 28 final-consonant
        // slots, so the remainder mod 28 is the final-consonant index, with 0 meaning none.
        int jong = (syllable - 0xac00) % 28;
        return jong == 4 || jong == 8; // n / l
    }

    private static String repairContextualPlaceParticle(String source) {
        String[] w = normalizeSpaces(source).split("\\s+");
        boolean changed = false;
        for (int i = 0; i + 1 < w.length; i++) {
            String token = w[i];
            // Single-syllable tokens are skipped so a stem remains after the swap, and the last
            // token never changes because it has no following word.
            if (token.length() <= 1 || !token.endsWith("\uc560")) continue;
            if (!startsMovementPredicate(w[i + 1])) continue;
            w[i] = token.substring(0, token.length() - 1) + "\uc5d0"; // ae -> e
            changed = true;
        }
        return changed ? join(w) : source;
    }

    private static boolean startsPredicate(String s) {
        return startsAny(s, new String[] {"\uac00", "\uc624", "\uba39", "\ub9c8\uc2dc", "\uc77d", "\ubcf4", "\uc0ac", "\uc4f0", "\ucc3e", "\ub9cc\ub098", "\uce58", "\ub9d0\ud558", "\ud558\ub2e4", "\ud574", "\ub418", "\uc8fc", "\ubc1b", "\ub193", "\ub450", "\uc5f4", "\ub2eb", "\ub9cc\ub4e4", "\uc120\ud0dd"});
    }

    private static boolean startsMovementPredicate(String s) {
        return startsAny(s, new String[] {"\uac00", "\uac04", "\uac08", "\uac14", "\uc624", "\uc628", "\uc62c", "\uc654", "\ub2e4\ub2c8", "\ub3c4\ucc29", "\ucd9c\uadfc"});
    }

    private static boolean startsAny(String s, String[] prefixes) {
        String t = s == null ? "" : s.trim();
        // Matching is a plain prefix test on the trimmed text, so any one prefix in the list is
        // enough, whatever its position.
        for (String p : prefixes) if (t.startsWith(p)) return true;
        return false;
    }


    private static boolean containsHangul(String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch >= 0xac00 && ch <= 0xd7a3) || (ch >= 0x3131 && ch <= 0x3163)) return true;
        }
        return false;
    }

    private static String join(List<String> w) {
        return join(w.toArray(new String[0]));
    }

    private static String join(String[] w) {
        StringBuilder b = new StringBuilder();
        for (String x : w) {
            // Null and blank entries are dropped and each kept entry is trimmed, so ["a", " ", "b
            // "] joins to "a b".
            if (x == null || x.trim().length() == 0) continue;
            if (b.length() > 0) b.append(' ');
            b.append(x.trim());
        }
        return b.toString();
    }


    public static String normalizeSpaces(String source) {
        // Non-breaking spaces are replaced by hand because the default \s class does not match
        // them; line breaks become spaces before trimming.
        String s = source == null ? "" : source.replace('\u00a0',' ').replace('\n',' ').replace('\r',' ').trim();
        return s.replaceAll("\\s+", " ");
    }
}
