/*
 * Decides whether a runtime response for the active text ends as KEEP or HOLD, and which
 * candidates survive. apply runs an ordered chain of checks on the trimmed active text and the
 * candidate list. Protected surfaces and mixed-script text give KEEP with no candidates, while
 * incomplete endings and expressive jamo runs give HOLD with none. Exact punctuation or fragment
 * repairs, relation candidates and loose jamo give HOLD with up to three re-ranked candidates.
 * Otherwise isStrongStructuralEvidence weighs the top candidate's reason code, score and margin
 * over the runner-up for all-syllable tokens of three or more characters. The class keeps no state
 * and all its methods are static.
 */
package com.evvodor.aiko.runtime;

import aiko.rulecore.AikoDecision;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Deterministic hold gate. */
public final class AikokHoldSafetyGate {
    public static final String BUILD_ID = "AIKOK_020_AIGAS_ENGINE_R1_RECOVERED_R1";

    /**
     * Only static methods are offered, so no instance can be created.
     */
    private AikokHoldSafetyGate() {
    }

    /**
     * A null response becomes a bare HOLD. A null request or null active text is treated as the
     * empty string, so every later check runs on a non-null, trimmed value.
     */
    public static AikoRuntimeResponse apply(AikoRuntimeRequest request, AikoRuntimeResponse response) {
        if (response == null) return new AikoRuntimeResponse(AikoDecision.HOLD);
        String active = request == null || request.activeText == null ? "" : request.activeText.trim();

        // Any relation candidate cancels the protected-surface KEEP, and the flow goes on to the
        // later checks.
        if (AikokLemmaLexiconBase.isProtectedNormalSurface(active) && !containsRelation(response.candidates)) {
            return new AikoRuntimeResponse(AikoDecision.KEEP);
        }
        if (AikokLemmaLexiconBase.isLikelyIncompleteEomiPrefix(active)) {
            return new AikoRuntimeResponse(AikoDecision.HOLD);
        }
        // Single punctuation-only deletion is allowed only as exact closed candidate evidence.
        if (containsReason(response.candidates, "AIKOK_021R2_EMBEDDED_PUNCTUATION_DELETE")
                || containsExactEmbeddedPunctuationRepair(active, response.candidates)) {
            // This branch holds the whole deduplicated list, not only the punctuation repair, so
            // any other distinct candidates are offered with it.
            return hold(dedupe(active, response.candidates));
        }
        // Unlike the punctuation branch, only the matching fragment-repair candidates are held
        // here; the rest of the list is dropped.
        ArrayList<AikoRuntimeCandidate> u4fFragmentRepairs = exactEmbeddedFragmentRepairsU4F(active, response.candidates);
        if (!u4fFragmentRepairs.isEmpty()) {
            return hold(u4fFragmentRepairs);
        }
        // The repair branches run before this check because punctuation, digits or symbols beside
        // syllables count as mixed script. A token such as "가.나다" would otherwise be kept before
        // its exact repair could be found.
        if (hasProtectedMixedScript(active)) {
            return new AikoRuntimeResponse(AikoDecision.KEEP);
        }
        if (hasExpressiveRepeatedJamo(active)) {
            return new AikoRuntimeResponse(AikoDecision.HOLD);
        }

        ArrayList<AikoRuntimeCandidate> deduped = dedupe(active, response.candidates);
        // If nothing is left after deduplication, the incoming decision is passed through with an
        // empty list.
        if (deduped.isEmpty()) return new AikoRuntimeResponse(response.decision, deduped, null);

        // Relation evidence and loose jamo remain HOLD with their candidates
        // rather than going through the structural evidence check.
        if (containsRelation(deduped) || containsLooseJamo(active)) {
            return hold(deduped);
        }

        // A complete Hangul token with no structural morpheme/action/collision
        // evidence is not made actionable: it is held without candidates.
        AikoRuntimeCandidate best = deduped.get(0);
        double bestScore = score(best);
        // With a single candidate the runner-up score is negative infinity, so margin becomes
        // positive infinity and every margin threshold below passes.
        double secondScore = deduped.size() > 1 ? score(deduped.get(1)) : Double.NEGATIVE_INFINITY;
        double margin = bestScore - secondScore;
        String reason = best.reasonCode == null ? "" : best.reasonCode;
        // Tokens shorter than three characters, or holding any non-syllable character, skip the
        // evidence test and keep their candidates.
        if (isCompleteHangulToken(active) && active.length() >= 3
                && !isStrongStructuralEvidence(active, best, reason, bestScore, margin)) {
            return new AikoRuntimeResponse(AikoDecision.HOLD);
        }
        return hold(deduped);
    }

    /**
     * The reason-code allow-list is checked first and wins outright. Only when no listed substring
     * matches do the numeric rules apply, each pairing a score floor with either a shared suffix
     * or a margin over the second candidate.
     */
    private static boolean isStrongStructuralEvidence(String active, AikoRuntimeCandidate best,
                                                      String reason, double bestScore, double margin) {
        if (reason.contains("PROTECTED_NATURAL_FLOW_FAST")
                || reason.contains("ALLOMORPH_REPAIR")
                || reason.contains("NEAR_JOSA") || reason.contains("JOSA_INITIAL_FUSION")
                || reason.contains("PLURAL_PARTICLE_FLOW")
                || reason.contains("FLOW_NOISE")
                || reason.contains("SLOT_RESPLIT")
                || reason.contains("TRAILING_EU_ONSET_TO_CODA")
                || reason.contains("PAST_CONTRACTED")
                || reason.contains("PERF3_GENERATED_FINAL_LOSS_INDEX")
                || reason.contains("PERF3_GENERATED_NEAR_VOWEL_INDEX")
                || reason.contains("NOMINALIZER_")
                || reason.contains("DEPENDENT_NOUN_BOUNDARY")
                || reason.contains("DEPENDENT_NOUN_CONTRACTION")
                || reason.contains("STAGE3_AMBIGUOUS_SIOT_DEPENDENT_NOUN")
                || reason.contains("RECOVERY_SINGLE_JAMO")
                || reason.contains("DETERMINISTIC_AUX_TRY")
                || reason.contains("EU_PARTICLE_RESEGMENT_PLUS_NOUN_VOWEL")
                || reason.contains("RECOVERY_BOUNDED_TWO_CONFUSION")
                || reason.contains("RECOVERY_EXACT_FLAT")
                || reason.contains("AIKOK_021A_ADJACENT_DUPLICATE_SYLLABLE_DELETE")
                || reason.contains("AIKOK_021A_ADJACENT_SYLLABLE_TRANSPOSE")
                || reason.contains("AIKOK_021R2_COMPOUND_COMPONENT_REPAIR")
                || reason.contains("AIKOK_021R2_PRODUCTIVE_AUX_GIVE_FORMAL")
                || reason.contains("AIKOK_021R2_PRODUCTIVE_FORMAL_TAIL_REPAIR")
                || reason.contains("AIKOK_021R2_EMBEDDED_PUNCTUATION_DELETE")
                || reason.contains("AIKOK_021R2_AMBIGUOUS_MULTI_SYLLABLE_FLOW")
                || reason.contains("AIKOK_021R5_U1_TAIL_PRESERVE_MORPH")
                || reason.contains("AIKOK_021R5_U2_FORMAL_INTERROGATIVE_FINAL_ONSET_REPAIR")
                || reason.contains("AIKOK_021G3R_PREDICATE_GE_AUXILIARY_INSERTION_DELETE")
                || reason.contains("AIKOK_021G4C_PREDICATE_GE_SAME_SURFACE_JAMO_RECOVERY")
                || reason.contains("U3E_NOMINAL_COPULAR_TAIL_ONE_VOWEL_HOLD")
                || reason.contains("R4_QUERY_PAST_CONJECTURAL_HOLD")
                || reason.contains("R4_QUERY_RETROSPECTIVE_CONNECTIVE_HOLD")
                || reason.contains("R4_FINAL_DECLARATIVE_TENSE_ONSET_HOLD")
                || reason.contains("R4_NOMINAL_JOSA_ONSET_DETENSE_HOLD")) return true;

        // The trimmed commit text is compared against the active text for the shape-mutation and
        // suffix rules.
        String cand = best == null || best.commitText == null ? "" : best.commitText.trim();
        // A score of at least 1000 is enough when the candidate differs from the token in exactly
        // one syllable, by a coda toggle or a near-vowel swap.
        if (bestScore >= 1000.0
                && isSingleHangulShapeMutation(active, cand)) {
            return true;
        }
        int commonSuffix = commonSuffix(active, cand);
        // Because && binds tighter than ||, this passes when (suffix ≥ 2 and score ≥ 900) or
        // (score ≥ 925 and margin ≥ 70). For example, score 930 with margin 80 and no shared
        // suffix passes, while score 910 with a suffix of 1 fails.
        if (reason.contains("EOMI_RULE_GENERATED")
                && (commonSuffix >= 2 && bestScore >= 900.0
                || bestScore >= 925.0
                && margin >= 70.0)) return true;
        if (reason.contains("JOSA_RULE")
                && commonSuffix >= 1 && bestScore >= 900.0) return true;
        if (reason.contains("DIRECT_LEMMA")
                && bestScore >= 1020.0) return true;
        // These reason families return here and never fall through to the generic rule, so they
        // need the stricter 1320/230 bar even when they would pass 1100/120.
        if (reason.contains("SEVERE_RESEGMENT")
                || reason.contains("INDEXED_KRDIC")
                || reason.contains("BOUNDED_STEM_BROAD")) {
            return bestScore >= 1320.0 && margin >= 230.0;
        }
        // This is the default for every other reason: score at least 1100 and a lead of at least
        // 120 over the second candidate.
        return bestScore >= 1100.0 && margin >= 120.0;
    }

    /**
     * Keeps the first candidate for each distinct trimmed commit text, in input order. It skips
     * nulls, blanks and candidates equal to the active text, and stops at three. The set is used
     * only for membership, so the output order comes from the source list.
     */
    private static ArrayList<AikoRuntimeCandidate> dedupe(String active, List<AikoRuntimeCandidate> source) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<>();
        if (source == null) return out;
        for (AikoRuntimeCandidate candidate : source) {
            if (candidate == null || candidate.commitText == null) continue;
            String commit = candidate.commitText.trim();
            if (commit.length() == 0 || commit.equals(active)) continue;
            if (seen.add(commit)) {
                out.add(candidate);
                if (out.size() >= 3) break;
            }
        }
        return out;
    }

    /**
     * Copies up to three non-blank candidates into new objects ranked 1, 2, 3 in input order,
     * passing true as the fourth constructor argument. The display, commit and reason text, score
     * and evidence are carried over unchanged.
     */
    private static AikoRuntimeResponse hold(List<AikoRuntimeCandidate> source) {
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<>();
        int rank = 1;
        if (source != null) {
            for (AikoRuntimeCandidate candidate : source) {
                if (candidate == null || candidate.commitText == null || candidate.commitText.trim().length() == 0) continue;
                out.add(new AikoRuntimeCandidate(candidate.displayText, candidate.commitText, candidate.reasonCode,
                        true, rank++, candidate.generationScore, candidate.evidence));
                if (out.size() >= 3) break;
            }
        }
        return new AikoRuntimeResponse(AikoDecision.HOLD, out, null);
    }

    /**
     * Uses substring matching, so any reason code that contains the marker counts. Null candidates
     * or reasons are treated as empty and never match.
     */
    private static boolean containsReason(List<AikoRuntimeCandidate> source, String marker) {
        if (source == null || marker == null) return false;
        for (AikoRuntimeCandidate candidate : source) {
            String reason = candidate == null || candidate.reasonCode == null ? "" : candidate.reasonCode;
            if (reason.contains(marker)) return true;
        }
        return false;
    }


    // U4F exact embedded fragment delete/HOLD.  This catches exactly one
    // obvious inserted noise/fragment segment inside a bounded Hangul token.  It
    // requires an exact closed candidate equal to the token with that fragment removed.
    private static ArrayList<AikoRuntimeCandidate> exactEmbeddedFragmentRepairsU4F(String active, List<AikoRuntimeCandidate> source) {
        // Fewer than three characters leaves no interior position that can be bounded by syllables
        // on both sides.
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<>();
        if (active == null || source == null || active.length() < 3) return out;
        int fragmentStart = -1;
        int fragmentEnd = -1;
        int runCount = 0;
        // Only interior positions are scanned, so a run can never start at the first character or
        // include the last one.
        for (int i = 1; i + 1 < active.length(); i++) {
            char c = active.charAt(i);
            if (!isEmbeddedFragmentCharU4F(c)) continue;
            int start = i;
            while (i + 1 < active.length() && isEmbeddedFragmentCharU4F(active.charAt(i))) i++;
            int end = i;
            // A run longer than three characters is skipped as not being a small inserted
            // fragment.
            if (start <= 0 || end >= active.length() || end - start > 3) continue;
            char before = active.charAt(start - 1);
            char after = active.charAt(end);
            if (!isComposedHangulSyllableU4F(before) || !isComposedHangulSyllableU4F(after)) continue;
            fragmentStart = start;
            fragmentEnd = end;
            // Each qualifying run is counted, and the last one found is remembered.
            runCount++;
        }
        // Two or more qualifying runs make the repair ambiguous, so nothing is returned.
        if (runCount != 1 || fragmentStart < 0 || fragmentEnd <= fragmentStart) return out;
        String fragment = active.substring(fragmentStart, fragmentEnd);
        // A fragment that mixes loose jamo with other characters is rejected. An all-jamo fragment
        // needs at least two characters, so a single jamo is never deleted here.
        if (containsLooseJamoU4F(fragment) && !isAllLooseJamoU4F(fragment)) return out;
        if (isAllLooseJamoU4F(fragment) && fragment.length() < 2) return out;
        // A digit run directly after a leading 제 is left alone.
        if (isAllDigitsU4F(fragment) && fragmentStart == 1 && active.charAt(0) == '제') return out;
        // For example, "가ㅋㅋ나" gives the fragment "ㅋㅋ" at 1..3, so cleaned becomes "가나". Only
        // candidates with the U4F reason and that exact trimmed commit text are returned.
        String cleaned = active.substring(0, fragmentStart) + active.substring(fragmentEnd);
        for (AikoRuntimeCandidate candidate : source) {
            if (candidate == null || candidate.commitText == null) continue;
            String r = candidate.reasonCode == null ? "" : candidate.reasonCode;
            if (!r.contains("AIKOK_U4F_EMBEDDED_FRAGMENT_DELETE_HOLD")) continue;
            if (cleaned.equals(candidate.commitText.trim())) out.add(candidate);
        }
        return out;
    }

    private static boolean isEmbeddedFragmentCharU4F(char c) {
        // The general-category test uses a bitmask: 1 shifted by the char's Character.getType
        // value is ANDed with the union of the listed punctuation and symbol categories. A nonzero
        // result means the category is one of them, and letters and whitespace are excluded first.
        return isLooseJamoCharU4F(c)
                || Character.isDigit(c)
                || (!Character.isLetter(c) && !Character.isWhitespace(c) && ((1 << Character.getType(c)) & ((1 << Character.DASH_PUNCTUATION)
                | (1 << Character.START_PUNCTUATION)
                | (1 << Character.END_PUNCTUATION)
                | (1 << Character.CONNECTOR_PUNCTUATION)
                | (1 << Character.OTHER_PUNCTUATION)
                | (1 << Character.MATH_SYMBOL)
                | (1 << Character.CURRENCY_SYMBOL)
                | (1 << Character.MODIFIER_SYMBOL)
                | (1 << Character.OTHER_SYMBOL)
                | (1 << Character.INITIAL_QUOTE_PUNCTUATION)
                | (1 << Character.FINAL_QUOTE_PUNCTUATION))) != 0);
    }

    private static boolean isComposedHangulSyllableU4F(char c) {
        // This is the Unicode block of precomposed Hangul syllables.
        return c >= 0xAC00 && c <= 0xD7A3;
    }

    private static boolean isLooseJamoCharU4F(char c) {
        // These are the Hangul Compatibility Jamo and Hangul Jamo blocks.
        return (c >= 0x3131 && c <= 0x318E) || (c >= 0x1100 && c <= 0x11FF);
    }

    private static boolean containsLooseJamoU4F(String value) {
        if (value == null) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (isLooseJamoCharU4F(c)) return true;
        }
        return false;
    }

    private static boolean isAllLooseJamoU4F(String value) {
        if (value == null || value.length() == 0) return false;
        for (int i = 0; i < value.length(); i++) {
            if (!isLooseJamoCharU4F(value.charAt(i))) return false;
        }
        return true;
    }

    private static boolean isAllDigitsU4F(String value) {
        if (value == null || value.length() == 0) return false;
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) return false;
        }
        return true;
    }

    // Exact punctuation allow-list.
    // KEEP safety remains first.  A punctuation repair is selected only when a
    // closed candidate exactly equals token minus one ASCII punctuation or middot char.
    private static boolean containsExactEmbeddedPunctuationRepair(String active, List<AikoRuntimeCandidate> source) {
        // At least four characters are required, and only interior positions are scanned. Exactly
        // one of the listed marks must occur; two marks return false. Any candidate matches on its
        // text alone, whatever its reason code.
        if (active == null || source == null || active.length() < 4) return false;
        int punctIndex = -1;
        int punctCount = 0;
        for (int i = 1; i + 1 < active.length(); i++) {
            char c = active.charAt(i);
            if (c == '.' || c == ',' || c == ';' || c == ':' || c == '·' || c == 'ㆍ') {
                punctCount++;
                punctIndex = i;
            }
        }
        if (punctCount != 1 || punctIndex < 0) return false;
        String exact = active.substring(0, punctIndex) + active.substring(punctIndex + 1);
        for (AikoRuntimeCandidate candidate : source) {
            if (candidate == null) continue;
            String commit = candidate.commitText == null ? "" : candidate.commitText.trim();
            if (exact.equals(commit)) return true;
        }
        return false;
    }

    private static boolean containsRelation(List<AikoRuntimeCandidate> source) {
        if (source == null) return false;
        for (AikoRuntimeCandidate candidate : source) if (AikokRelationCandidateEngine.isRelationCandidate(candidate)) return true;
        return false;
    }

    private static boolean hasProtectedMixedScript(String value) {
        if (value == null || value.length() == 0) return false;
        boolean hangul = false;
        boolean foreignOrSymbol = false;
        // Walks the text by code point, so supplementary characters count as one foreign
        // character. Loose jamo and whitespace are neutral, so "가A" is mixed but "가 ㅋ" is not.
        for (int i = 0; i < value.length();) {
            int cp = value.codePointAt(i);
            i += Character.charCount(cp);
            if (cp >= 0xAC00 && cp <= 0xD7A3) hangul = true;
            else if ((cp >= 0x3131 && cp <= 0x318E) || (cp >= 0x1100 && cp <= 0x11FF) || Character.isWhitespace(cp)) continue;
            else foreignOrSymbol = true;
        }
        return hangul && foreignOrSymbol;
    }

    private static boolean hasExpressiveRepeatedJamo(String value) {
        if (value == null || value.length() < 2) return false;
        // A text made entirely of one repeated jamo, such as "ㅋㅋㅋ", counts as expressive on its
        // own.
        char first = value.charAt(0);
        boolean jamo = (first >= 0x3131 && first <= 0x318E) || (first >= 0x1100 && first <= 0x11FF);
        if (jamo) {
            boolean allSame = true;
            for (int i = 1; i < value.length(); i++) if (value.charAt(i) != first) { allSame = false; break; }
            if (allSame) return true;
        }
        // tail moves back to the start of the trailing run of identical characters. For "좋아ㅋㅋ",
        // tail ends at 2, giving a run of 2 ㅋ after two syllables, so the method returns true.
        int tail = value.length() - 1;
        char letter = value.charAt(tail);
        while (tail > 0 && value.charAt(tail - 1) == letter) tail--;
        if (value.length() - tail < 2) return false;
        boolean expressiveTail = letter == 'ㅋ' || letter == 'ㅎ' || letter == 'ㅠ' || letter == 'ㅜ';
        // A run that fills the whole text fails here, and so does any run character outside the
        // four listed jamo.
        if (!expressiveTail || tail == 0) return false;
        for (int i = 0; i < tail; i++) {
            char c = value.charAt(i);
            if (c < 0xAC00 || c > 0xD7A3) return false;
        }
        return true;
    }

    private static boolean containsLooseJamo(String value) {
        if (value == null) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 0x3131 && c <= 0x318E) || (c >= 0x1100 && c <= 0x11FF)) return true;
        }
        return false;
    }

    /**
     * An empty string is not a complete token.
     */
    private static boolean isCompleteHangulToken(String value) {
        if (value == null || value.length() == 0) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0xAC00 || c > 0xD7A3) return false;
        }
        return true;
    }

    private static boolean isSingleHangulShapeMutation(String active, String candidate) {
        // The strings must have equal length, and exactly one position may differ. That position
        // must hold precomposed syllables on both sides.
        if (active == null || candidate == null || active.length() != candidate.length() || active.length() == 0) return false;
        int diff = 0;
        for (int i = 0; i < active.length(); i++) {
            char a = active.charAt(i);
            char b = candidate.charAt(i);
            if (a == b) continue;
            if (a < 0xAC00 || a > 0xD7A3 || b < 0xAC00 || b > 0xD7A3 || ++diff > 1) return false;
            // Standard Unicode decomposition: offset = (onset × 21 + vowel) × 28 + coda, and 588 =
            // 21 × 28. For 가 (offset 0) against 각 (offset 1), onset and vowel match and only one
            // side has a coda, so this is a final loss.
            int sa = a - 0xAC00;
            int sb = b - 0xAC00;
            int la = sa / 588;
            int lb = sb / 588;
            int va = (sa % 588) / 28;
            int vb = (sb % 588) / 28;
            int ta = sa % 28;
            int tb = sb % 28;
            boolean finalLoss = la == lb && va == vb && (ta == 0) != (tb == 0);
            boolean nearVowel = la == lb && ta == tb && isNearVowel(va, vb);
            if (!(finalLoss || nearVowel)) return false;
        }
        return diff == 1;
    }

    /**
     * The pairs are symmetric adjacent links in the vowel-index chain 0–4–18–13–8; indices that
     * are not neighbours in this chain are not near.
     */
    private static boolean isNearVowel(int a, int b) {
        return (a == 0 && b == 4) || (a == 4 && b == 0)
                || (a == 4 && b == 18) || (a == 18 && b == 4)
                || (a == 18 && b == 13) || (a == 13 && b == 18)
                || (a == 13 && b == 8) || (a == 8 && b == 13);
    }

    /**
     * Counts matching characters from the end until the first mismatch; "abcd" and "xbcd" give 3.
     * A null string counts as having no characters.
     */
    private static int commonSuffix(String a, String b) {
        int ia = a == null ? -1 : a.length() - 1;
        int ib = b == null ? -1 : b.length() - 1;
        int count = 0;
        while (ia >= 0 && ib >= 0 && a.charAt(ia--) == b.charAt(ib--)) count++;
        return count;
    }

    private static double score(AikoRuntimeCandidate candidate) {
        // A null candidate scores NaN, and NaN fails every >= comparison.
        return candidate == null ? Double.NaN : candidate.generationScore;
    }
}
