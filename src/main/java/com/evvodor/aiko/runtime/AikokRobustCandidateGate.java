/*
 * Turns an engine response into a HOLD-only result and never marks anything for auto-commit. apply
 * first dedupes candidates against the active text. It then runs an ordered chain of early exits
 * based on the active text, reason-code substrings and score gaps. When none fires, it keeps up to
 * three candidates within a score window of the top one. hold renumbers the survivors from rank 1.
 */
package com.evvodor.aiko.runtime;

import aiko.rulecore.AikoDecision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Robust candidate gate.
 *
 * Runtime-safe filter only. It receives AikoRuntimeRequest/Response, filters and
 * ranks the candidates, and returns them as hold candidates without auto-commit.
 */
public final class AikokRobustCandidateGate {
    public static final String BUILD_ID = "AIKOK_020_AIGAS_ENGINE_R1_RECOVERED_R1";

    private AikokRobustCandidateGate() {}

    public static AikoRuntimeResponse apply(AikoRuntimeRequest request, AikoRuntimeResponse response) {
        // A missing response becomes a plain KEEP.
        if (response == null) return new AikoRuntimeResponse(AikoDecision.KEEP);
        // An empty candidate list is passed through with its decision, rebuilt with null as the
        // third constructor argument.
        if (response.candidates == null || response.candidates.isEmpty()) return noAutoCommit(response);

        // The active text is trimmed here because dedupe compares trimmed commit texts against it.
        final String active = request != null && request.activeText != null ? request.activeText.trim() : "";
        final ArrayList<AikoRuntimeCandidate> unique = dedupe(active, response.candidates);
        // If every candidate was blank, duplicated or equal to the active text, only the original
        // decision is kept.
        if (unique.isEmpty()) return new AikoRuntimeResponse(response.decision);
        final boolean relationCandidate = AikokRelationCandidateEngine.isRelationCandidate(unique.get(0));

        if (!relationCandidate && AikokLemmaLexiconBase.isProtectedNormalSurface(active)) {
            return new AikoRuntimeResponse(AikoDecision.KEEP);
        }

        // Incomplete-ending input holds with no candidates unless the top reason is direct
        // structural.
        if (!relationCandidate && AikokLemmaLexiconBase.isLikelyIncompleteEomiPrefix(active)
                && !isDirectStructural(unique.get(0).reasonCode)) {
            return new AikoRuntimeResponse(AikoDecision.HOLD);
        }

        final AikoRuntimeCandidate top = unique.get(0);
        final double topScore = score(top);
        // With one candidate, secondScore is negative infinity, so gap becomes positive infinity.
        final double secondScore = unique.size() > 1 ? score(unique.get(1)) : Double.NEGATIVE_INFINITY;
        final double gap = topScore - secondScore;
        final String topReason = top.reasonCode == null ? "" : top.reasonCode;

        if (relationCandidate || topReason.contains("PROTECTED_NATURAL_FLOW_FAST")) {
            return hold(Collections.singletonList(top));
        }

        // Returns every unique candidate, but hold trims the list to three.
        if (topReason.contains("AIKOK_021G3R_PREDICATE_GE_AUXILIARY_INSERTION_DELETE")) return hold(unique);

        if (containsLooseJamo(active) && !isStrongLooseJamoResolution(topReason, topScore, gap)) {
            return hold(unique);
        }

        final boolean directStructural = isDirectStructural(topReason);
        final boolean broadOnly = isBroadOnly(topReason);

        // Example: top 1050 and second 1020 give a gap of 30, so only the top is shown. Top 950
        // and second 900 give a gap of 50, which is below 55, so processing continues.
        if (unique.size() > 1 && directStructural && ((topScore >= 1040.0 && gap >= 24.0) || (topScore >= 920.0 && gap >= 55.0))) {
            return hold(Collections.singletonList(top));
        }

        // A weak broad-only top that sits close to the runner-up yields HOLD with no candidates.
        if (broadOnly && topScore < 780.0 && unique.size() > 1 && gap < 22.0) {
            return new AikoRuntimeResponse(AikoDecision.HOLD);
        }

        final ArrayList<AikoRuntimeCandidate> kept = new ArrayList<AikoRuntimeCandidate>();
        // Example with top 1000: the allowed drop is 135. A second candidate at 880 (drop 120) is
        // kept, while a third at 900 (drop 100, more than 85) is skipped. NaN scores bypass both
        // tests.
        for (int i = 0; i < unique.size() && kept.size() < 3; i++) {
            final AikoRuntimeCandidate c = unique.get(i);
            final double s = score(c);
            if (i > 0 && !Double.isNaN(topScore) && !Double.isNaN(s)) {
                final double allowedDrop = topScore >= 1100.0 ? 165.0 : 135.0;
                if (topScore - s > allowedDrop) continue;
                if (i >= 2 && topScore - s > 85.0) continue;
            }
            kept.add(c);
        }
        if (kept.isEmpty()) return new AikoRuntimeResponse(AikoDecision.HOLD);
        return hold(kept);
    }

    /**
     * Keeps the first occurrence of each trimmed commit text in source order, skips null or blank
     * entries and any equal to the active text, and stops at eight.
     */
    private static ArrayList<AikoRuntimeCandidate> dedupe(String active, List<AikoRuntimeCandidate> source) {
        final LinkedHashSet<String> seen = new LinkedHashSet<String>();
        final ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        for (AikoRuntimeCandidate c : source) {
            if (c == null || c.commitText == null) continue;
            final String commit = c.commitText.trim();
            if (commit.length() == 0 || commit.equals(active)) continue;
            if (!seen.add(commit)) continue;
            out.add(c);
            if (out.size() >= 8) break;
        }
        return out;
    }

    private static boolean isStrongLooseJamoResolution(String reason, double topScore, double gap) {
        final String r = reason == null ? "" : reason;
        // Generated eomi candidates may resolve loose-jamo input only when they
        // score very high and are strongly separated from the runner-up.
        return r.startsWith("A17_EOMI_RULE_GENERATED") && topScore >= 1300.0 && gap >= 120.0;
    }

    private static boolean containsLooseJamo(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            // Compares single chars, so only BMP jamo are detected.
            if ((c >= '\u3131' && c <= '\u318e') || (c >= '\u1100' && c <= '\u11ff')) return true;
        }
        return false;
    }

    private static boolean isDirectStructural(String reason) {
        final String r = reason == null ? "" : reason;
        // Substring matches, so a marker counts anywhere within a compound reason code.
        return r.contains("DIRECT_LEMMA")
                || r.contains("ALLOMORPH_REPAIR")
                || r.contains("EOMI_RULE_GENERATED")
                || r.contains("FLOW_NOISE_SLOT")
                || r.contains("SLOT_RESPLIT")
                || r.contains("TRAILING_EU_ONSET_TO_CODA")
                || r.contains("PAST_CONTRACTED")
                || r.contains("NOMINALIZER_")
                || r.contains("DEPENDENT_NOUN_BOUNDARY")
                || r.contains("RECOVERY_SINGLE_JAMO")
                || r.contains("DETERMINISTIC_AUX_TRY")
                || r.contains("EU_PARTICLE_RESEGMENT_PLUS_NOUN_VOWEL")
                || r.contains("RECOVERY_BOUNDED_TWO_CONFUSION")
                || r.contains("AIKOK_021A_ADJACENT_DUPLICATE_SYLLABLE_DELETE")
                || r.contains("AIKOK_021A_ADJACENT_SYLLABLE_TRANSPOSE")
                || r.contains("AIKOK_021R2_COMPOUND_COMPONENT_REPAIR")
                || r.contains("AIKOK_021R2_PRODUCTIVE_AUX_GIVE_FORMAL")
                || r.contains("AIKOK_021R2_PRODUCTIVE_FORMAL_TAIL_REPAIR")
                || r.contains("AIKOK_021R2_EMBEDDED_PUNCTUATION_DELETE")
                || r.contains("AIKOK_021R2_AMBIGUOUS_MULTI_SYLLABLE_FLOW")
                || r.contains("AIKOK_021R5_U1_TAIL_PRESERVE_MORPH")
                || r.contains("AIKOK_021R5_U2_FORMAL_INTERROGATIVE_FINAL_ONSET_REPAIR")
                || r.contains("AIKOK_021G3R_PREDICATE_GE_AUXILIARY_INSERTION_DELETE")
                || r.contains("R4_QUERY_PAST_CONJECTURAL_HOLD")
                || r.contains("R4_QUERY_RETROSPECTIVE_CONNECTIVE_HOLD")
                || r.contains("R4_FINAL_DECLARATIVE_TENSE_ONSET_HOLD")
                || r.contains("R4_NOMINAL_JOSA_ONSET_DETENSE_HOLD");
    }

    private static boolean isBroadOnly(String reason) {
        final String r = reason == null ? "" : reason;
        // A direct-structural marker overrides the broad markers.
        return (r.contains("SEVERE_RESEGMENT") || r.contains("INDEXED_KRDIC") || r.contains("BOUNDED_STEM_BROAD")) && !isDirectStructural(r);
    }

    private static AikoRuntimeResponse noAutoCommit(AikoRuntimeResponse response) {
        return new AikoRuntimeResponse(response.decision, response.candidates, null);
    }

    private static AikoRuntimeResponse hold(List<AikoRuntimeCandidate> source) {
        final ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        int rank = 1;
        for (AikoRuntimeCandidate c : source) {
            if (c == null || c.commitText == null || c.commitText.trim().length() == 0) continue;
            // Copies each candidate with the fourth argument set to true and ranks numbered 1, 2,
            // 3 with no gaps over skipped entries.
            out.add(new AikoRuntimeCandidate(c.displayText, c.commitText, c.reasonCode, true, rank++, c.generationScore, c.evidence));
            if (out.size() >= 3) break;
        }
        if (out.isEmpty()) return new AikoRuntimeResponse(AikoDecision.HOLD);
        return new AikoRuntimeResponse(AikoDecision.HOLD, out, null);
    }

    private static double score(AikoRuntimeCandidate c) {
        // A null candidate scores NaN, which the keep loop treats as always within range.
        return c == null ? Double.NaN : c.generationScore;
    }
}
