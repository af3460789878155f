/*
 * Reranks a pool of runtime candidates for the typed active text by adding heuristic bonuses to
 * each candidate's base score and subtracting a jamo-level change penalty. rerank drives the flow:
 * it drops unusable candidates, sums the hint methods, sorts, removes duplicate commit texts and
 * rebuilds the survivors with renumbered ranks, a score suffix on the reason and evidence. The
 * hints read the request's flow context and trace snapshot, substrings of each candidate's reason
 * code, and the flattened jamo forms from AikokLemmaLexiconBase. Every method is static and no
 * state is kept between calls.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public final class AikokHierarchicalCandidateRanker {
    private AikokHierarchicalCandidateRanker() {}

    /**
     * Returns at most the clamped limit of candidates in descending score order, each rebuilt with
     * a 1-based rank in output order; a null or empty pool yields an empty list.
     */
    public static List<AikoRuntimeCandidate> rerank(AikoRuntimeRequest req,
                                                    List<AikoRuntimeCandidate> pool,
                                                    int limit) {
        if (pool == null || pool.isEmpty()) return Collections.emptyList();
        // The limit is clamped to 1..24, so a limit of 0 gives 1, 100 gives 24 and 5 stays 5.
        int safeLimit = Math.max(1, Math.min(24, limit));
        ArrayList<Scored> scored = new ArrayList<Scored>();
        int seq = 0;
        for (AikoRuntimeCandidate c : pool) {
            if (c == null) continue;
            String commit = norm(c.commitText);
            String active = req == null ? "" : norm(req.activeText);
            // A candidate whose trimmed commit is empty or identical to the active text would
            // change nothing, so it is skipped and does not advance seq.
            if (commit.length() == 0 || commit.equals(active)) continue;
            // Without a generation score, fall back to the candidate's position in the pool.
            double base = Double.isNaN(c.generationScore)
                    ? 1000.0 - seq * 5.0
                    : c.generationScore;
            double bonus = 0.0;
            bonus += contextHint(req, active, commit, c.reasonCode);
            bonus += boundedSemanticRoleHint(req, commit);
            bonus += traceHint(req == null ? null : req.traceSnapshot, c.reasonCode);
            bonus += morphologyHint(active, commit, c.reasonCode);
            bonus += boundedGenerationCostHint(c.reasonCode);
            bonus += orthographyShapeHint(active, commit);
            bonus += compressedTenseOnsetHint(active, commit);
            bonus += traceShapeHint(active, commit, c.reasonCode);
            bonus += recoveryMutationOperationHint(c.reasonCode);
            bonus += approvedLemmaSourceHint(c);
            // Subtracted last, so every candidate pays for how far its flat jamo form moves from
            // the active text, even when it has no bonuses.
            bonus -= changePenalty(active, commit);
            // seq advances only for kept candidates, so it serves both as the fallback position (0
            // gives 1000, 3 gives 985) and as the tie-break index.
            scored.add(new Scored(c, base + bonus, seq++));
        }
        // Higher scores come first, and equal scores keep the order in which candidates were kept.
        Collections.sort(scored, new Comparator<Scored>() {
            @Override public int compare(Scored a, Scored b) {
                int byScore = Double.compare(b.score, a.score);
                if (byScore != 0) return byScore;
                return a.index - b.index;
            }
        });
        LinkedHashSet<String> seen = new LinkedHashSet<String>();
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        for (Scored s : scored) {
            String commit = norm(s.candidate.commitText);
            // Runs after sorting, so only the highest-scoring copy of each trimmed commit text
            // survives.
            if (!seen.add(commit)) continue;
            // Locale.ROOT keeps a dot as the decimal separator, so a score of 987.0 appends
            // ":WORD2_HIER_SCORE=987.0"; a null reason gives a string that starts with the colon.
            String reason = (s.candidate.reasonCode == null ? "" : s.candidate.reasonCode)
                    + ":WORD2_HIER_SCORE=" + String.format(Locale.ROOT, "%.1f", s.score);
            String ctx = req == null || req.flowContext == null || !req.flowContext.hasContext()
                    ? "" : req.flowContext.auditSummary();
            // Without prior evidence, evidence is built from the new reason; otherwise the
            // generation layer and trace summary are kept while the context summary and score are
            // replaced.
            AikokCandidateEvidence ev = s.candidate.evidence == null
                    ? AikokCandidateEvidence.fromReason(reason, s.score)
                    : new AikokCandidateEvidence(s.candidate.evidence.generationLayer,
                    s.candidate.evidence.traceSummary, ctx, s.score);
            // The output commit is the trimmed text, while the display text is passed on
            // unchanged.
            out.add(new AikoRuntimeCandidate(s.candidate.displayText, commit, reason, true, out.size() + 1,
                    s.score, ev));
            if (out.size() >= safeLimit) break;
        }
        return out;
    }

    /**
     * Scales the sentence-grammar score: a positive score with a same-surface reason earns 32 per
     * point up to 200 (5 gives 160, 8 gives 200), anything else 13 per point up to 90. A negative
     * grammar score is not floored, so -2 gives -26.
     */
    private static double contextHint(AikoRuntimeRequest req, String active, String commit, String reasonCode) {
        if (req == null || req.flowContext == null || !req.flowContext.hasContext()) return 0.0;
        AikoContextWindow window = AikoContextWindow.fromFlow(req.flowContext);
        int grammar = AikoSentenceGrammarRanker.score(window, active, commit);
        String reason = reasonCode == null ? "" : reasonCode;
        if (grammar > 0 && reason.contains("G4C_GE_SAME_SURFACE")) {
            return Math.min(200.0, grammar * 32.0);
        }
        return Math.min(90.0, grammar * 13.0);
    }

    /**
     * Uses the last word of the left context: if it is a listed stem plus the object particle 을 or
     * 를, a matching verb prefix earns a bonus. For example, left "아이를" has stem "아이", so a commit
     * starting with "먹이" earns 145; a food stem with an eating or drinking prefix earns 70.
     */
    private static double boundedSemanticRoleHint(AikoRuntimeRequest req, String commit) {
        if (req == null || req.flowContext == null || !req.flowContext.hasContext()) return 0.0;
        String left = req.flowContext.left == null ? "" : req.flowContext.left.trim();
        String last = lastEojeol(left);
        String objectStem = stripObjectParticle(last);
        if (objectStem.length() == 0) return 0.0;
        String c = norm(commit);
        if (isAnimateObject(objectStem) && startsAny(c, new String[]{
                "먹이", "먹였", "입히", "입혔", "재우", "재웠", "태우", "태웠", "읽히", "읽혔"})) {
            return 145.0;
        }
        if (isFoodObject(objectStem) && startsAny(c, new String[]{
                "먹었", "먹는", "먹다", "먹겠", "마셨", "마시는", "마시다"})) {
            return 70.0;
        }
        return 0.0;
    }

    /**
     * The text is trimmed before splitting on whitespace, so no empty leading token appears and
     * the last word is returned.
     */
    private static String lastEojeol(String text) {
        String t = text == null ? "" : text.trim();
        if (t.length() == 0) return "";
        String[] words = t.split("\\s+");
        return words.length == 0 ? "" : words[words.length - 1];
    }

    /**
     * At least two characters are required, so a bare particle yields ""; any word without a
     * trailing 을 or 를 also yields "", which makes the caller return 0.
     */
    private static String stripObjectParticle(String token) {
        String t = norm(token);
        if (t.length() < 2) return "";
        if (t.endsWith("을") || t.endsWith("를")) return t.substring(0, t.length() - 1);
        return "";
    }

    /**
     * Matches the whole stem exactly, not by prefix.
     */
    private static boolean isAnimateObject(String stem) {
        return equalsAny(stem, new String[]{
                "아이", "아기", "어린이", "학생", "사람", "친구", "동생", "형", "누나", "언니",
                "오빠", "아들", "딸", "자녀", "환자"});
    }

    private static boolean isFoodObject(String stem) {
        return equalsAny(stem, new String[]{
                "밥", "음식", "약", "사과", "과일", "빵", "고기", "라면", "죽", "우유"});
    }

    private static boolean equalsAny(String value, String[] values) {
        for (String x : values) if (x.equals(value)) return true;
        return false;
    }

    private static boolean startsAny(String value, String[] prefixes) {
        if (value == null) return false;
        for (String x : prefixes) if (value.startsWith(x)) return true;
        return false;
    }

    /**
     * Adds fixed amounts when a trace signal appears together with a matching family in the reason
     * code, and the terms can stack. Residual vowels add 4 each up to 16 (3 gives 12, 5 gives 16),
     * and any delete subtracts 4. A missing trace or a trace without evidence gives 0.
     */
    private static double traceHint(AikokTraceSnapshot trace, String reasonCode) {
        if (trace == null || !trace.hasEvidence()) return 0.0;
        String reason = reasonCode == null ? "" : reasonCode;
        double score = 0.0;
        if (trace.vowelFirstSignal
                && (reason.contains("SLOT") || reason.contains("RESEGMENT") || reason.contains("JAMO"))) {
            score += 28.0;
        }
        if (trace.consonantRunCount > 0
                && (reason.contains("EOMI") || reason.contains("JOSA") || reason.contains("RESEGMENT"))) {
            score += 16.0;
        }
        if (trace.fastRepeatCount > 0
                && (reason.contains("TENSE") || reason.contains("DOUBLE") || reason.contains("RESEGMENT"))) {
            score += 18.0;
        }
        if (trace.residualVowelCount > 0
                && (reason.contains("JAMO") || reason.contains("RESEGMENT") || reason.contains("VOWEL"))) {
            score += Math.min(16.0, trace.residualVowelCount * 4.0);
        }
        if (trace.deleteCount > 0) score -= 4.0;
        return score;
    }

    private static double morphologyHint(String active, String commit, String reasonCode) {
        String reason = reasonCode == null ? "" : reasonCode;
        double score = 0.0;
        if (reason.contains("NOMINALIZER_") && active.endsWith("음") && commit.endsWith("음")) {
            // Substring matching means any cost text beginning "cost=0.3", such as 0.30 or 0.35,
            // earns 105.
            score += reason.contains("cost=0.30") || reason.contains("cost=0.3") ? 105.0 : 55.0;
        }
        if (reason.contains("PAST_CONTRACTED") && active.endsWith("다") && commit.endsWith("다")) {
            // Because of substring matching, any cost text beginning 0.3 or 0.4 earns 125, and all
            // other costs earn 65.
            score += reason.contains("cost=0.38") || reason.contains("cost=0.3") || reason.contains("cost=0.4")
                    ? 125.0 : 65.0;
        }
        if (reason.contains("WORD2_PLURAL_PARTICLE_FLOW")) score += 25.0;
        if (reason.contains("AUX_TRY_PROPOSITIVE_보자") && active.endsWith("보자") && commit.endsWith("보자")) {
            score += 145.0;
        }
        if (reason.contains("A09_JOSA_RULE_ALLOMORPH_REPAIR_HOLD:stem=INDEXED_LEMMA_DIST")) {
            score += 125.0;
        }
        if (reason.contains("PERF1_TRAILING_EU_ONSET_TO_CODA") && reason.contains("A09_JOSA")) {
            score += 170.0;
        }
        if (reason.contains("WORD2_BOUNDED_STEM_BROAD") && reason.contains("A09_JOSA")) score -= 28.0;
        return score;
    }

    /**
     * Rewards a commit whose flat form is one jamo longer than the active form, where a pair
     * ending in a plain ㄱ, ㄷ, ㅂ, ㅅ or ㅈ collapses into the matching tense consonant. For example,
     * "ㅅㅅ" in the commit against "ㅆ" in the active form gives 420. The first jamo of the pair is
     * dropped whatever it is.
     */
    private static double compressedTenseOnsetHint(String active, String commit) {
        String a = AikokLemmaLexiconBase.flatJamo(active);
        String c = AikokLemmaLexiconBase.flatJamo(commit);
        if (a.length() + 1 != c.length()) return 0.0;
        for (int i = 0; i + 1 < c.length(); i++) {
            int k = "ㄱㄷㅂㅅㅈ".indexOf(c.charAt(i + 1));
            if (k < 0) continue;
            String compressed = c.substring(0, i) + "ㄲㄸㅃㅆㅉ".charAt(k) + c.substring(i + 2);
            if (compressed.equals(a)) return 420.0;
        }
        return 0.0;
    }


    /**
     * Reads the cost that follows ":cost=" after the light-compound marker, up to the next colon
     * or the end, and turns it into a penalty of 260 per unit capped at 320: 0.5 gives -130 and
     * 2.0 gives -320. Costs outside 0..2.4, unparseable text or a missing marker give 0.
     */
    private static double boundedGenerationCostHint(String reasonCode) {
        String reason = reasonCode == null ? "" : reasonCode;
        String marker = "A21_LIGHT_COMPOUND_STEM:";
        int owner = reason.indexOf(marker);
        if (owner < 0) return 0.0;
        int p = reason.indexOf(":cost=", owner + marker.length());
        if (p < 0) return 0.0;
        int from = p + ":cost=".length();
        int to = reason.indexOf(':', from);
        String raw = to < 0 ? reason.substring(from) : reason.substring(from, to);
        try {
            double cost = Double.parseDouble(raw);
            if (cost < 0.0 || cost > 2.4) return 0.0;
            return -Math.min(320.0, 260.0 * cost);
        } catch (NumberFormatException ignore) {
            return 0.0;
        }
    }

    /**
     * Requires both texts to have at least two characters and to share a first or last character.
     * Each pair where the active text has the ㅅ-coda syllable and the commit has the ㅆ-coda one
     * adds its amount, so "햇다" against "했다" (common suffix 1) gives 170.
     */
    private static double orthographyShapeHint(String active, String commit) {
        String a = norm(active);
        String c = norm(commit);
        if (a.length() < 2 || c.length() < 2) return 0.0;
        int prefix = commonPrefix(a, c);
        int suffix = commonSuffix(a, c);
        if (prefix == 0 && suffix == 0) return 0.0;
        double score = 0.0;
        if (a.contains("됫") && c.contains("됐")) score += 180.0;
        if (a.contains("햇") && c.contains("했")) score += 170.0;
        if (a.contains("엿") && c.contains("였")) score += 165.0;
        if (a.contains("엇") && c.contains("었")) score += 165.0;
        if (a.contains("앗") && c.contains("았")) score += 165.0;
        if (a.contains("잇") && c.contains("있")) score += 155.0;
        return score;
    }

    private static double traceShapeHint(String active, String commit, String reasonCode) {
        String reason = reasonCode;
        if (active == null || commit == null) return 0.0;
        String af = AikokLemmaLexiconBase.flatJamo(active);
        String cf = AikokLemmaLexiconBase.flatJamo(commit);
        double score = 0.0;
        // The commit's flat form is the active form with one consonant prepended; this earns 285,
        // or only 65 when the active form's second jamo is ㅇ.
        if (startsWithLooseVowel(active) && cf.length() == af.length() + 1
                && isConsonant(cf.charAt(0)) && cf.substring(1).equals(af)) {
            score += (af.length() < 2 || af.charAt(1) != 'ㅇ') ? 285.0 : 65.0;
        }
        // Equal lengths with the first two jamo swapped and the rest identical count as a
        // transposition and earn 330.
        if (af.length() >= 2 && cf.length() == af.length() && af.charAt(0) == cf.charAt(1)
                && af.charAt(1) == cf.charAt(0) && af.substring(2).equals(cf.substring(2))) {
            score += 330.0;
        }
        // This block runs only when the raw active text holds compatibility or conjoining jamo,
        // not just precomposed syllables.
        if (containsLooseJamo(active)) {
            int gap = af.length() - cf.length();
            boolean adjacentDuplicateRepair = reasonCodeContains(reasonCode,
                    "RECOVERY_SINGLE_JAMO_DELETE_TYPED_EXTRA")
                    && isSingleAdjacentDuplicateRemoval(af, cf);
            // Each extra jamo in the active form costs 95, so a gap of 2 gives -190, unless the
            // gap is an allowed removal of one adjacent duplicate.
            if (gap > 0 && !adjacentDuplicateRepair) score -= gap * 95.0;
            if (gap == 0) score += 32.0;
            double preservedLooseConsonant = looseConsonantPreservation(active, cf);
            score += preservedLooseConsonant;
            if (preservedLooseConsonant > 0.0
                    && reasonCodeContains(reasonCode, "RECOVERY_SINGLE_JAMO_INSERT_MISSING_ONE")) {
                score += 220.0;
            }
            // An identical consonant sequence earns 145, or only 20 when the reason is a
            // single-jamo substitution.
            if (consonantSkeletonFlat(af).equals(consonantSkeletonFlat(cf))) {
                score += reasonCodeContains(reasonCode, "RECOVERY_SINGLE_JAMO_SUBSTITUTE_ONE")
                        ? 20.0 : 145.0;
            }
            if (adjacentDuplicateRepair) score += 235.0;
            if (isVowelInsertionOnly(af, cf)) score += 220.0;
            // Rewards a commit one character shorter whose first syllable's onset equals the
            // active text's leading loose consonant and that shares at least one trailing
            // character.
            if (startsWithLooseConsonant(active) && commit.length() + 1 == active.length()
                    && firstSyllableOnset(commit) == active.charAt(0)
                    && commonSuffix(active, commit) >= 1) {
                score += 210.0;
            }
        }
        if (af.contains("ㅓㅜ") && cf.indexOf('ㅝ') >= 0) score += 115.0;
        int prefix = commonPrefix(active, commit);
        int suffix = commonSuffix(active, commit);
        // Prefix and suffix are counted on the raw texts: 21 per shared leading character up to
        // 84, and 9 per shared trailing character up to 36, so a prefix of 2 gives 42 and a prefix
        // of 6 gives 84.
        score += Math.min(84.0, prefix * 21.0);
        score += Math.min(36.0, suffix * 9.0);
        // Null is normalized only here; the earlier checks use reasonCodeContains, which already
        // tolerates null.
        if (reason == null) reason = "";
        if (reason.contains("A22_FLOW_NOISE_SLOT_HOLD:ORPHAN_VOWEL_DROP")
                && startsWithLooseVowel(active)) {
            // Orphan-vowel drops rank below other candidates when the input starts with a loose vowel.
            score -= 240.0;
        }
        return score;
    }

    private static boolean reasonCodeContains(String reasonCode, String needle) {
        return reasonCode != null && needle != null && reasonCode.contains(needle);
    }

    /**
     * True only when the active form is exactly one jamo longer and dropping one character of an
     * equal adjacent pair yields the candidate, so "ㄱㄱㅏ" against "ㄱㅏ" is true.
     */
    private static boolean isSingleAdjacentDuplicateRemoval(String activeFlat, String candidateFlat) {
        if (activeFlat == null || candidateFlat == null
                || activeFlat.length() != candidateFlat.length() + 1) {
            return false;
        }
        for (int i = 0; i + 1 < activeFlat.length(); i++) {
            if (activeFlat.charAt(i) != activeFlat.charAt(i + 1)) continue;
            String reduced = activeFlat.substring(0, i) + activeFlat.substring(i + 1);
            if (reduced.equals(candidateFlat)) return true;
        }
        return false;
    }

    /**
     * Counted per occurrence: two ㅆ in the active text and any ㅅ in the candidate give 176.
     */
    private static double looseConsonantPreservation(String active, String candidateFlat) {
        double score = 0.0;
        for (int i = 0; i < active.length(); i++) {
            char c = active.charAt(i);
            char base = lenisOfLoose(c);
            if (base != 0 && candidateFlat.indexOf(base) >= 0) score += 88.0;
        }
        return score;
    }

    /**
     * Returns the zero char for anything that is not a tense consonant, which the caller treats as
     * no match.
     */
    private static char lenisOfLoose(char c) {
        if (c == 'ㄲ') return 'ㄱ';
        if (c == 'ㄸ') return 'ㄷ';
        if (c == 'ㅃ') return 'ㅂ';
        if (c == 'ㅆ') return 'ㅅ';
        if (c == 'ㅉ') return 'ㅈ';
        return 0;
    }

    private static boolean startsWithLooseVowel(String s) {
        return s != null && s.length() > 0
                && "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ".indexOf(s.charAt(0)) >= 0;
    }

    /**
     * The two ranges are the Hangul Compatibility Jamo block and the Hangul Jamo block;
     * precomposed syllables do not count.
     */
    private static boolean containsLooseJamo(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'ㄱ' && c <= 'ㆎ') || (c >= 'ᄀ' && c <= 'ᇿ')) return true;
        }
        return false;
    }

    /**
     * Only the 19 single initial-consonant jamo are listed, so cluster codas such as ㄳ are not
     * consonants here.
     */
    private static boolean isConsonant(char c) {
        return "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".indexOf(c) >= 0;
    }

    private static boolean isVowel(char c) {
        return "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ".indexOf(c) >= 0;
    }

    private static String consonantSkeletonFlat(String flat) {
        StringBuilder out = new StringBuilder();
        if (flat == null) return "";
        for (int i = 0; i < flat.length(); i++) {
            if (isConsonant(flat.charAt(i))) out.append(flat.charAt(i));
        }
        return out.toString();
    }

    /**
     * Walks both strings greedily, so every unmatched candidate jamo must be a vowel and the whole
     * active form must be consumed, with 1 to 3 insertions. "ㄱㄴ" against "ㄱㅏㄴ" is true; "ㄱㄴ"
     * against "ㄱㅏㄷ" fails at ㄷ.
     */
    private static boolean isVowelInsertionOnly(String activeFlat, String candidateFlat) {
        if (activeFlat == null || candidateFlat == null || candidateFlat.length() <= activeFlat.length()) {
            return false;
        }
        int i = 0;
        int j = 0;
        int inserted = 0;
        while (i < activeFlat.length() && j < candidateFlat.length()) {
            if (activeFlat.charAt(i) == candidateFlat.charAt(j)) {
                i++;
                j++;
                continue;
            }
            if (!isVowel(candidateFlat.charAt(j))) return false;
            inserted++;
            j++;
        }
        while (j < candidateFlat.length()) {
            if (!isVowel(candidateFlat.charAt(j))) return false;
            inserted++;
            j++;
        }
        return i == activeFlat.length() && inserted > 0 && inserted <= 3;
    }

    private static boolean startsWithLooseConsonant(String s) {
        return s != null && s.length() > 0 && isConsonant(s.charAt(0));
    }

    /**
     * A precomposed syllable's onset index is its offset from U+AC00 divided by 588 (21 vowels
     * times 28 codas), so '가' gives ㄱ. A bare consonant is returned as is, and anything else gives
     * the zero char.
     */
    private static char firstSyllableOnset(String s) {
        if (s == null || s.length() == 0) return 0;
        char ch = s.charAt(0);
        if (ch >= 0xac00 && ch <= 0xd7a3) {
            int ci = (ch - 0xac00) / 588;
            return "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".charAt(ci);
        }
        return isConsonant(ch) ? ch : 0;
    }

    private static int commonPrefix(String a, String b) {
        int n = Math.min(a.length(), b.length());
        int i = 0;
        while (i < n && a.charAt(i) == b.charAt(i)) i++;
        return i;
    }

    /**
     * Compares backwards and stops at the first mismatch, so "햇다" and "했다" give 1. Neither method
     * accepts null.
     */
    private static int commonSuffix(String a, String b) {
        int i = a.length() - 1;
        int j = b.length() - 1;
        int n = 0;
        while (i >= 0 && j >= 0 && a.charAt(i--) == b.charAt(j--)) n++;
        return n;
    }

    /**
     * Checks run in order, so a reason containing both an insert and a transpose tag earns 190,
     * and a delete tag earns 0 even if a transpose tag is present.
     */
    private static double recoveryMutationOperationHint(String reasonCode) {
        String reason = reasonCode == null ? "" : reasonCode;
        if (!reason.contains("RECOVERY_SINGLE_JAMO_")) return 0.0;
        if (reason.contains("INSERT_MISSING_ONE")) return 190.0;
        if (reason.contains("DELETE_TYPED_EXTRA")) return 0.0;
        if (reason.contains("ADJACENT_TRANSPOSE")) return 125.0;
        return 0.0;
    }

    /**
     * Applies only to EOMI rule substitutions: 120 if the trimmed commit or the "lemma=" value (up
     * to the next colon) is a user-approved lemma.
     */
    private static double approvedLemmaSourceHint(AikoRuntimeCandidate candidate) {
        if (candidate == null) return 0.0;
        String reason = candidate.reasonCode == null ? "" : candidate.reasonCode;
        if (!reason.contains("RECOVERY_SINGLE_JAMO_SUBSTITUTE_ONE_EOMI_RULE_GENERATED")) return 0.0;
        String commit = norm(candidate.commitText);
        if (AikokLemmaLexiconBase.isUserApprovedLemma(commit)) return 120.0;
        int p = reason.indexOf("lemma=");
        if (p < 0) return 0.0;
        int from = p + "lemma=".length();
        int to = reason.indexOf(':', from);
        String lemma = to < 0 ? reason.substring(from) : reason.substring(from, to);
        return AikokLemmaLexiconBase.isUserApprovedLemma(lemma) ? 120.0 : 0.0;
    }

    /**
     * Charges 9 per capped edit, 12 per flat length difference, 70 per difference in vowel count
     * and 15 per raw length difference beyond 2. For example, flat forms of 5 and 6 jamo differing
     * by one inserted vowel, with equal raw lengths, give 9 + 12 + 70 = 91.
     */
    private static double changePenalty(String active, String commit) {
        String a = AikokLemmaLexiconBase.flatJamo(active);
        String c = AikokLemmaLexiconBase.flatJamo(commit);
        int d = editDistance(a, c, 8);
        double penalty = d * 9.0;
        int flatGap = Math.abs(c.length() - a.length());
        if (flatGap > 0) penalty += flatGap * 12.0;
        int vowelGap = Math.abs(vowelNuclei(a) - vowelNuclei(c));
        if (vowelGap > 0) penalty += vowelGap * 70.0;
        int lenGap = Math.abs(commit.length() - active.length());
        if (lenGap > 2) penalty += (lenGap - 2) * 15.0;
        return penalty;
    }

    private static int vowelNuclei(String flat) {
        if (flat == null || flat.length() == 0) return 0;
        int n = 0;
        for (int i = 0; i < flat.length(); i++) {
            if ("ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ".indexOf(flat.charAt(i)) >= 0) n++;
        }
        return n;
    }

    /**
     * Two-row Levenshtein distance that returns cap + 1 as soon as the length gap or a whole row
     * exceeds cap; a row's minimum never drops in later rows, so the result could only be larger.
     */
    private static int editDistance(String a, String b, int cap) {
        int n = a.length();
        int m = b.length();
        if (Math.abs(n - m) > cap) return cap + 1;
        int[] prev = new int[m + 1];
        int[] cur = new int[m + 1];
        for (int j = 0; j <= m; j++) prev[j] = j;
        for (int i = 1; i <= n; i++) {
            cur[0] = i;
            int rowMin = cur[0];
            for (int j = 1; j <= m; j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                int v = Math.min(Math.min(prev[j] + 1, cur[j - 1] + 1), prev[j - 1] + cost);
                cur[j] = v;
                rowMin = Math.min(rowMin, v);
            }
            if (rowMin > cap) return cap + 1;
            // After the swap, prev holds the newest row, which is why prev[m] is the result; an
            // empty first string returns m.
            int[] tmp = prev; prev = cur; cur = tmp;
        }
        return prev[m];
    }

    private static String norm(String s) { return s == null ? "" : s.trim(); }

    /**
     * Pairs a candidate with its final score and its kept position, and that position breaks ties
     * in the sort.
     */
    private static final class Scored {
        final AikoRuntimeCandidate candidate;
        final double score;
        final int index;
        Scored(AikoRuntimeCandidate candidate, double score, int index) {
            this.candidate = candidate; this.score = score; this.index = index;
        }
    }
}
