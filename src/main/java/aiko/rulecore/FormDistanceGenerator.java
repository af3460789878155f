/*
 * Proposes up to three dictionary words whose flat jamo form is close to an unknown all-Hangul or
 * jamo input. Each length-prefiltered entry is filtered by entry kind, length window and
 * consonant-skeleton distance. It is then scored by edit distance, plain or with silent ㅇ removed,
 * and by jamo multiset difference. A fence drops loose neighbors, bonuses and penalties are
 * clamped to 0.45–0.92, and an object-particle context may add 0.14, up to 0.94.
 */
package aiko.rulecore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RULE_050: form-distance rescue for unknown Hangul/jamo input.
 *
 * - returns up to three near dictionary entries, best score first;
 * - only entries pre-filtered by flat length are compared; script, protection and part of speech filter further.
 */
public final class FormDistanceGenerator implements AikoRuleGenerator {
    @Override public AikoRuleId ruleId() { return AikoRuleId.RULE_050_JAMO_FLOW_REORDER; }

    @Override public List<AikoCandidate> generate(AikoInputFrame input, AikoMiniLexView view) {
        if (!(view instanceof AikoMiniLex)) return Collections.emptyList();
        AikoMiniLex lex = (AikoMiniLex) view;
        String raw = input.activeEojeol;
        // Null, empty or non-Hangul input and words already in the lexicon yield nothing, so only
        // unknown forms are rescued.
        if (raw == null || raw.isEmpty()) return Collections.emptyList();
        if (!HangulUtil.isHangulOrJamoOnly(raw)) return Collections.emptyList();
        if (lex.containsSurface(raw)) return Collections.emptyList();

        String rawFlat = HangulUtil.decomposeFlat(raw);
        String rawNoIeung = HangulUtil.removeSilentIeungBeforeVowel(rawFlat);
        ArrayList<AikoCandidate> out = new ArrayList<AikoCandidate>();

        for (AikoMiniLex.Entry e : lex.candidateEntriesByFlatLength(rawFlat)) {
            if (!isAllowedEntry(e)) continue;
            String target = e.surface;
            if (target.equals(raw)) continue;
            String targetFlat = HangulUtil.decomposeFlat(target);
            if (!lengthWindow(rawFlat, targetFlat)) continue;

            String rawConsonants = consonantSkeleton(rawFlat);
            String targetConsonants = consonantSkeleton(targetFlat);
            // A negative result is treated as beyond the bound of 2, and the entry is dropped.
            int consonantDistance = UnknownRescueGenerator.boundedEditDistance(rawConsonants, targetConsonants, 2);
            if (consonantDistance < 0) continue;

            boolean rawHasLooseJamo = hasLooseJamo(raw);
            EvidenceScore ev = score(rawFlat, rawNoIeung, targetFlat, consonantDistance, rawHasLooseJamo);
            if (ev == null) continue;

            // Role boost after an object particle, capped at 0.94.
            double finalScore = Math.min(0.94, ev.score + contextBoost(input, e));
            out.add(new AikoCandidate(target, ruleId(), finalScore, "¡",
                    Arrays.asList(
                            new AikoEvidence(ruleId(), "FORM_DISTANCE", rawFlat + "->" + targetFlat + ":d=" + ev.editDistance, finalScore),
                            new AikoEvidence(ruleId(), ev.evidenceType, ev.detail, finalScore)
                    ), false));
        }

        // Five matches, for example, keep only the three highest.
        out.sort((a, b) -> Double.compare(b.score, a.score));
        if (out.size() > 3) return new ArrayList<AikoCandidate>(out.subList(0, 3));
        return out;
    }

    /**
     * Only Hangul nouns, verbs, adjectives and adverbs qualify; entries marked ABSOLUTE or
     * RAW_PRESERVE are never offered.
     */
    private boolean isAllowedEntry(AikoMiniLex.Entry e) {
        if (e == null) return false;
        if (!"HANGUL".equals(e.scriptType)) return false;
        if ("ABSOLUTE".equals(e.protectLevel)) return false;
        if ("RAW_PRESERVE".equals(e.restoreHints)) return false;
        return "NOUN".equals(e.pos) || "VERB".equals(e.pos) || "ADJ".equals(e.pos) || "ADV".equals(e.pos);
    }

    /**
     * The allowed difference grows with the longer flat form, e.g. flat lengths 5 and 9 differ by
     * 4 with a maximum of 9, so they pass.
     */
    private boolean lengthWindow(String rawFlat, String targetFlat) {
        int diff = Math.abs(rawFlat.length() - targetFlat.length());
        int max = Math.max(rawFlat.length(), targetFlat.length());
        if (max <= 4) return diff <= 2;
        if (max <= 8) return diff <= 3;
        return diff <= 4;
    }

    private EvidenceScore score(String rawFlat, String rawNoIeung, String targetFlat, int consonantDistance, boolean rawHasLooseJamo) {
        // The bound is target flat length / 3 + 1, kept within 2..4; e.g. a 6-jamo target gives 3,
        // and a 12-jamo target caps at 4.
        int maxDist = Math.max(2, Math.min(4, (targetFlat.length() / 3) + 1));
        int d1 = UnknownRescueGenerator.boundedEditDistance(rawFlat, targetFlat, maxDist);
        int d2 = UnknownRescueGenerator.boundedEditDistance(rawNoIeung, targetFlat, maxDist);
        int d = chooseDistance(d1, d2);
        int bag = multisetDelta(rawFlat, targetFlat);
        int bag2 = multisetDelta(rawNoIeung, targetFlat);
        int bestBag = Math.min(bag, bag2);
        // When both distances exceed the bound, a multiset delta of at most 2 still passes and is
        // scored with d set to the bound; a delta above 3 always rejects.
        if (d < 0 && bestBag > 2) return null;
        if (d < 0) d = maxDist;
        if (bestBag > 3) return null;

        // A raw with loose jamo whose flat form is a prefix of the target is an unfinished composition.
        boolean prefixTail = rawHasLooseJamo && targetFlat.startsWith(rawFlat);

        // Safety fence. Without loose jamo only very close neighbors pass; with loose jamo a short raw
        // ending in a consonant jamo must be a prefix of the target.
        if (!rawHasLooseJamo) {
            // A fully composed raw may therefore differ by at most one jamo edit, one multiset
            // unit and one skeleton consonant, with a target at most one jamo shorter.
            if (d > 1) return null;
            if (bestBag > 1) return null;
            if (consonantDistance > 1) return null;
            if (targetFlat.length() + 1 < rawFlat.length()) return null;
        } else if (isConsonantJamo(rawFlat.charAt(rawFlat.length() - 1)) && rawFlat.length() <= 4 && !prefixTail) {
            return null;
        }

        double base;
        // Example: d=1, bag 1, skeleton distance 0, no loose jamo and equal lengths give 0.70 +
        // 0.02 + 0.08 = 0.80.
        if (d == 0) base = 0.72;
        else if (d == 1) base = 0.70;
        else if (d == 2) base = 0.64;
        else if (d == 3) base = 0.58;
        else base = 0.52;

        if (bestBag == 0) base += 0.04;
        else if (bestBag == 1) base += 0.02;
        else if (bestBag >= 3) base -= 0.04;

        // Short raws with a larger distance are penalized.
        if (rawFlat.length() <= 3 && d >= 2) base -= 0.10;

        // A target shorter than a raw without loose jamo is penalized.
        if (!rawHasLooseJamo && targetFlat.length() < rawFlat.length()) base -= 0.12;

        // A direct prefix completion of an unfinished form gets a strong boost.
        if (prefixTail) {
            base += 0.18;
        }

        if (consonantDistance == 0) base += 0.08;
        else if (consonantDistance == 1) base += 0.03;
        else base -= 0.06;

        // Example: d=1, bag 1, a prefix tail and skeleton distance 0 sum to 0.70 + 0.02 + 0.18 +
        // 0.08 = 0.98, stored as 0.92.
        base = Math.max(0.45, Math.min(0.92, base));
        String type = bestBag <= 1 ? "JAMO_MULTISET_NEAR" : "SYLLABLE_FLOW_NEAR";
        return new EvidenceScore(base, d, type, "bagDelta=" + bestBag);
    }

    private static int chooseDistance(int a, int b) {
        if (a < 0) return b;
        if (b < 0) return a;
        return Math.min(a, b);
    }
    /**
     * Sums the absolute per-jamo count differences and halves them, rounding up, so one
     * substitution counts once: ㄱㅏ against ㄴㅏ gives 2, then (2+1)/2 = 1.
     */
    private static int multisetDelta(String a, String b) {
        Map<Character, Integer> m = new HashMap<Character, Integer>();
        for (char c : a.toCharArray()) m.put(c, m.getOrDefault(c, 0) + 1);
        for (char c : b.toCharArray()) m.put(c, m.getOrDefault(c, 0) - 1);
        int sum = 0;
        for (int v : m.values()) sum += Math.abs(v);
        return (sum + 1) / 2;
    }

    /**
     * Uses the last element of recentEojeols; a null or empty context, or an entry that is not a
     * verb and lacks both tags, gives 0.
     */
    private static double contextBoost(AikoInputFrame input, AikoMiniLex.Entry e) {
        if (input == null || input.recentEojeols == null || input.recentEojeols.isEmpty() || e == null) return 0.0;
        String last = input.recentEojeols.get(input.recentEojeols.size() - 1);
        if (last != null && (last.endsWith("을") || last.endsWith("를")) && (e.hasTag("ROLE_OBJECT") || e.hasTag("TRANSITIVE") || "VERB".equals(e.pos))) {
            return 0.14;
        }
        return 0.0;
    }

    private static boolean hasLooseJamo(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            if (HangulUtil.isJamo(s.charAt(i))) return true;
        }
        return false;
    }

    private static boolean isConsonantJamo(char c) {
        return "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".indexOf(c) >= 0;
    }

    /**
     * Drops vowels and keeps consonants in order, so consonant drift is checked before the full
     * scoring.
     */
    private static String consonantSkeleton(String flat) {
        String consonants = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
        StringBuilder b = new StringBuilder();
        for (char c : flat.toCharArray()) {
            if (consonants.indexOf(c) >= 0) b.append(c);
        }
        return b.toString();
    }

    private static final class EvidenceScore {
        final double score;
        final int editDistance;
        final String evidenceType;
        final String detail;
        EvidenceScore(double score, int editDistance, String evidenceType, String detail) {
            this.score = score;
            this.editDistance = editDistance;
            this.evidenceType = evidenceType;
            this.detail = detail;
        }
    }
}
