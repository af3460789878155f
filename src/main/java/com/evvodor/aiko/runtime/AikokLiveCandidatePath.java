/*
 * Turns one typed Korean token into a short ranked list of correction proposals by chaining
 * several engines. A particle-stem carry is tried first. Then come a repeated-quotation guard, a
 * protected natural-flow repair and a deterministic predicate-flow shortcut, followed by the full
 * runtime facade with lexical rescue and relation candidates. Every path except the carry exits
 * through finish, which runs filterLive, the robust gate and the hold gate in that order.
 * evaluateWithCompletion wraps this with first-word correction advice and, for short unresolved
 * tokens, a second completion pass whose results are merged and reranked. All members are static,
 * and no state is kept between calls.
 */
package com.evvodor.aiko.runtime;

import aiko.rulecore.AikoDecision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Live candidate path.
 *
 * <p>Composes the existing engines in order: particle-stem carry, protected natural-flow repair,
 * base runtime evaluation, relation candidates, live filtering, robust gate and hold/safety gate.
 * It only produces candidates.</p>
 */
public final class AikokLiveCandidatePath {
    public static final String BUILD_ID = "AIKO-INTENT-ADAPTIVE-R4-20260928";

    /**
     * Particle endings matched as suffixes by longestEnding, which picks the longest one that is
     * shorter than the whole token. Because only a strictly longer match replaces the current
     * best, order matters only between endings of equal length, and then the earlier entry wins.
     */
    private static final String[] JOSA_SUFFIXES = {
            "으로부터", "에게서", "으로", "에서", "에게", "한테", "까지", "부터", "처럼", "만큼",
            "보다", "이나", "라도", "은", "는", "이", "가", "을", "를", "과", "와", "로", "에",
            "의", "도", "만", "나"
    };

    /**
     * Verbal endings, also matched by longestEnding. A match longer than one character blocks the
     * particle-stem carry and drives the ending-preservation stages of filterLive. Short tails
     * such as 다 or 고 do not block the carry.
     */
    private static final String[] EOMI_TAILS = {
            "습니다", "ㅂ니다", "었으므로", "았으므로", "했으므로", "으므로", "므로", "되어서", "되어",
            "돼서", "었지만", "았지만", "했지만", "지만", "었는데", "았는데", "했는데", "는데", "어서",
            "아서", "는지", "느냐", "는가", "었고", "았고", "했고", "었다", "았다", "했다",
            "네요", "어요", "아요", "고", "지", "네", "다"
    };

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private AikokLiveCandidatePath() {
    }

    /**
     * Fast live entry point, tagged with the LIVE_FAST_UI02 profile. Under that profile
     * evaluate(request) skips relation candidate expansion, and filterLive may widen a GE-frame
     * result up to 24 entries. A null left context becomes an empty list, so downstream code never
     * sees null there.
     */
    public static AikoRuntimeResponse evaluate(String activeText,
                                               List<String> leftContext,
                                               AikokFlowContextWindow flowContext,
                                               AikokTraceSnapshot traceSnapshot,
                                               int internalCandidateLimit) {
        // The profile string passed as predicateSurface steers later branching. The four false
        // flags are passed through unchanged; nothing in this class reads them back.
        AikoRuntimeRequest request = new AikoRuntimeRequest(
                activeText,
                leftContext == null ? Collections.<String>emptyList() : leftContext,
                "LIVE_FAST_UI02",
                false,
                false,
                false,
                false,
                flowContext,
                traceSnapshot,
                internalCandidateLimit);
        return evaluate(request);
    }

    /**
     * Completion pass for short single tokens, tagged LIVE_COMPLETE_SHORT, which also skips
     * relation expansion. It applies the same 2 to 12 character, no-space gate as
     * needsCompletionRetry, so a direct caller gets KEEP for anything outside that range.
     */
    public static AikoRuntimeResponse evaluateCompleteShortToken(String activeText,
                                                                 List<String> leftContext,
                                                                 AikokFlowContextWindow flowContext,
                                                                 AikokTraceSnapshot traceSnapshot,
                                                                 int internalCandidateLimit) {
        String active = activeText == null ? "" : activeText.trim();
        if (active.length() < 2 || active.length() > 12 || active.indexOf(' ') >= 0) {
            return new AikoRuntimeResponse(AikoDecision.KEEP);
        }
        // The candidate limit is raised to at least 24, so a caller passing 6 still gets a wide
        // internal search for the completion attempt.
        AikoRuntimeRequest request = new AikoRuntimeRequest(
                active,
                leftContext == null ? Collections.<String>emptyList() : leftContext,
                "LIVE_COMPLETE_SHORT",
                false,
                false,
                false,
                false,
                flowContext,
                traceSnapshot,
                Math.max(24, internalCandidateLimit));
        return evaluate(request);
    }

    /**
     * Produces a fast candidate set, merges first-word correction advice, and retries short tokens
     * with a completion pass when the fast set does not resolve them. Emits proposals only.
     */
    public static AikoRuntimeResponse evaluateWithCompletion(String activeText,
                                                             List<String> leftContext,
                                                             AikokFlowContextWindow flowContext,
                                                             AikokTraceSnapshot traceSnapshot,
                                                             int internalCandidateLimit) {
        // The trimmed text is used for the fast pass, the retry test and both advice merges, so
        // all of them judge the same string.
        String active = activeText == null ? "" : activeText.trim();
        List<String> left = leftContext == null ? Collections.<String>emptyList() : leftContext;
        AikoRuntimeResponse fast = evaluate(active, left, flowContext, traceSnapshot, internalCandidateLimit);
        // Advice is merged before the retry test, so an advisor candidate that is already a
        // protected normal surface can make the completion pass unnecessary.
        AikoRuntimeResponse fastWithCorrections = mergeCorrectionFirstWordAdvice(
                active, fast, internalCandidateLimit);
        // When the current thread is interrupted, the fast result with advice is returned at once
        // and the more expensive completion pass is skipped.
        if (!needsCompletionRetry(active, fastWithCorrections) || Thread.currentThread().isInterrupted()) {
            return fastWithCorrections;
        }
        // The limit is raised to 24 here, and evaluateCompleteShortToken applies the same floor
        // again.
        AikoRuntimeResponse complete = evaluateCompleteShortToken(
                active, left, flowContext, traceSnapshot, Math.max(24, internalCandidateLimit));
        AikoRuntimeResponse merged = mergeAndRerankCompletion(
                active, left, flowContext, traceSnapshot, fastWithCorrections, complete, internalCandidateLimit);
        // Advice is merged a second time because the rerank and the gates in
        // mergeAndRerankCompletion may have dropped advisor proposals that were present in
        // fastWithCorrections.
        merged = mergeCorrectionFirstWordAdvice(active, merged, internalCandidateLimit);
        return merged;
    }

    /**
     * Interleaves first-word correction advice with an existing candidate list and returns at most
     * three entries. The order is: base candidates the advisor also proposes, then base candidates
     * with structural evidence, then the remaining advice in advisor order, then the remaining
     * base candidates. Ranks on the candidates are carried over as they are; this method does not
     * renumber them.
     */
    private static AikoRuntimeResponse mergeCorrectionFirstWordAdvice(String active,
                                                                       AikoRuntimeResponse base,
                                                                       int limit) {
        // Empty input and input that is already a protected normal surface leave the base response
        // untouched, with no advisor call.
        if (active == null || active.trim().length() == 0 || AikokLemmaLexiconBase.isProtectedNormalSurface(active.trim())) {
            return base;
        }
        // The advisor is called with 6. When it returns nothing, the base passes through
        // unchanged, including a KEEP decision.
        List<AikoRuntimeCandidate> advice = AikokCorrectionFirstWordAdvisor.advise(active, 6);
        if (advice == null || advice.isEmpty()) {
            return base;
        }

        // Insertion order in unique is the output order. Each stage adds only keys not yet
        // present, so the stage that places a commit text first fixes its position.
        LinkedHashMap<String, AikoRuntimeCandidate> unique = new LinkedHashMap<>();
        LinkedHashMap<String, AikoRuntimeCandidate> baseByCommit = new LinkedHashMap<>();
        HashSet<String> adviceCommits = new HashSet<>();
        if (base != null && base.candidates != null) {
            for (AikoRuntimeCandidate c : base.candidates) {
                if (c == null || c.commitText == null) {
                    continue;
                }
                String k = c.commitText.trim();
                // Commit texts are keyed after trimming, and the first base candidate for each key
                // wins. A later duplicate with a higher score is ignored.
                if (k.length() > 0 && !baseByCommit.containsKey(k)) {
                    baseByCommit.put(k, c);
                }
            }
        }
        for (AikoRuntimeCandidate c : advice) {
            if (c == null || c.commitText == null) {
                continue;
            }
            String k = c.commitText.trim();
            if (k.length() > 0) {
                adviceCommits.add(k);
            }
        }

        // Base candidates that the advisor also proposes come first.
        for (Map.Entry<String, AikoRuntimeCandidate> e : baseByCommit.entrySet()) {
            if (adviceCommits.contains(e.getKey())) {
                unique.put(e.getKey(), e.getValue());
            }
        }

        // Then base candidates with structural evidence, ahead of the remaining advice.
        for (Map.Entry<String, AikoRuntimeCandidate> e : baseByCommit.entrySet()) {
            if (unique.containsKey(e.getKey())) {
                continue;
            }
            AikoRuntimeCandidate c = e.getValue();
            String reason = c.reasonCode == null ? "" : c.reasonCode;
            String k = e.getKey();
            // A commit containing a space counts as structural evidence, as does a reason code
            // carrying one of the listed tags. KEEPER_PARTICLE_STEM_CARRY_HOLD is the tag that
            // tryParticleStemCarry writes, so carried particle forms stay ahead of the remaining
            // advice.
            boolean compactStructuralPriority =
                    k.indexOf(' ') >= 0 ||
                            reason.contains("DEPENDENT_NOUN") ||
                            reason.contains("RECOVERY_SINGLE_JAMO_SUBSTITUTE_ONE_SYLLABLE_CODA_STABLE_ENDING") ||
                            reason.contains("A23_COMPOUND_FINAL_TENSE_FLOW_HOLD") ||
                            reason.contains("PRODUCTIVE_FORMAL_TAIL_REPAIR") ||
                            reason.contains("S2_QUERY_CONDITIONAL") ||
                            reason.contains("KEEPER_PARTICLE_STEM_CARRY_HOLD");
            if (compactStructuralPriority) {
                unique.put(k, c);
            }
        }

        // Advisor proposals not already placed keep their advisor order here, ahead of any base
        // candidate without advisor agreement or structural evidence.
        for (AikoRuntimeCandidate c : advice) {
            if (c == null || c.commitText == null) {
                continue;
            }
            String k = c.commitText.trim();
            if (k.length() > 0 && !unique.containsKey(k)) {
                unique.put(k, c);
            }
        }
        for (Map.Entry<String, AikoRuntimeCandidate> e : baseByCommit.entrySet()) {
            if (!unique.containsKey(e.getKey())) {
                unique.put(e.getKey(), e.getValue());
            }
        }

        ArrayList<AikoRuntimeCandidate> out = new ArrayList<>(unique.values());
        // The cap is the limit clamped to 1..3, and a non-positive limit means 3. For example,
        // limit 0 gives 3, limit 2 gives 2 and limit 10 gives 3.
        int cap = Math.max(1, Math.min(3, limit <= 0 ? 3 : limit));
        if (out.size() > cap) {
            out = new ArrayList<>(out.subList(0, cap));
        }
        // Once advice exists the decision becomes HOLD, even when the base was KEEP or null. The
        // result can also consist only of advisor candidates.
        return new AikoRuntimeResponse(AikoDecision.HOLD, out, null);
    }

    /**
     * Decides whether a short token still needs the completion pass. A candidate counts as
     * resolved only when its trimmed commit has no loose jamo and is a protected normal surface.
     * When the input looks like a formal question or a formal declarative, a resolved candidate
     * must also match that ending. An input with no candidates at all always asks for a retry.
     */
    static boolean needsCompletionRetry(String active, AikoRuntimeResponse response) {
        String trimmed = active == null ? "" : active.trim();
        // This is the same length and space gate used by evaluateCompleteShortToken, so a retry is
        // never requested for text that would only come back as KEEP.
        if (trimmed.length() < 2 || trimmed.length() > 12 || trimmed.indexOf(' ') >= 0) {
            return false;
        }
        if (AikokLemmaLexiconBase.isProtectedNormalSurface(trimmed)) {
            return false;
        }
        if (response == null || response.candidates == null || response.candidates.isEmpty()) {
            return true;
        }

        // The two flags use different required last pairs in the flattened jamo, ㄲㅏ versus ㄷㅏ, so
        // they cannot both be true for one input.
        boolean formalQuestion = looksLikeFormalQuestionIntent(trimmed);
        boolean formalDeclarative = looksLikeFormalDeclarativeIntent(trimmed);
        boolean hasResolved = false;
        boolean hasIntentMatch = false;
        for (AikoRuntimeCandidate c : response.candidates) {
            if (c == null || c.commitText == null) {
                continue;
            }
            String commit = c.commitText.trim();
            // Commits that still contain loose jamo are not completed words, so they never count
            // as resolved.
            if (commit.length() == 0 || containsLooseJamo020(commit)) {
                continue;
            }
            if (!AikokLemmaLexiconBase.isProtectedNormalSurface(commit)) {
                continue;
            }
            hasResolved = true;
            String reason = c.reasonCode == null ? "" : c.reasonCode;
            // A formal question is matched by a 습니까 ending or by a reason carrying
            // INTERROGATIVE_니까. A formal declarative is matched only by a 습니다 ending. Input with
            // neither intent is matched by any resolved candidate.
            if (formalQuestion && (commit.endsWith("습니까") || reason.contains("INTERROGATIVE_니까"))) {
                hasIntentMatch = true;
            } else if (formalDeclarative && commit.endsWith("습니다")) {
                hasIntentMatch = true;
            } else if (!formalQuestion && !formalDeclarative) {
                hasIntentMatch = true;
            }
        }

        if (containsLooseJamo020(trimmed) && !hasResolved) {
            return true;
        }
        // For example, a formal-question input whose only resolved candidate ends in 습니다 is
        // resolved but unmatched, so the completion pass still runs.
        if ((formalQuestion || formalDeclarative) && !hasIntentMatch) {
            return true;
        }
        return !hasResolved;
    }

    /**
     * Unions the fast and completion candidates by trimmed commit text, keeping the higher
     * generationScore for each commit. It then asks the hierarchical ranker for three candidates
     * and sends the result through finish under its own merged profile. When both inputs are empty
     * it returns the fast response, or KEEP if that is null.
     */
    static AikoRuntimeResponse mergeAndRerankCompletion(String active,
                                                        List<String> leftContext,
                                                        AikokFlowContextWindow flowContext,
                                                        AikokTraceSnapshot traceSnapshot,
                                                        AikoRuntimeResponse fast,
                                                        AikoRuntimeResponse complete,
                                                        int internalCandidateLimit) {
        LinkedHashMap<String, AikoRuntimeCandidate> unique = new LinkedHashMap<>();
        // The fast candidates are added first. addBestByCommit replaces an entry only on a
        // strictly higher score, so on a tie the fast candidate stays.
        addBestByCommit(unique, fast);
        addBestByCommit(unique, complete);
        if (unique.isEmpty()) {
            return fast == null ? new AikoRuntimeResponse(AikoDecision.KEEP) : fast;
        }

        // LIVE_COMPLETE_MERGED_R4 is neither of the two profiles that filterLive or evaluate test
        // for. Its output therefore gets neither the GE-frame expansion nor any profile-based
        // relation skip.
        AikoRuntimeRequest mergedRequest = new AikoRuntimeRequest(
                active,
                leftContext,
                "LIVE_COMPLETE_MERGED_R4",
                false,
                false,
                false,
                false,
                flowContext,
                traceSnapshot,
                Math.max(24, internalCandidateLimit));
        List<AikoRuntimeCandidate> ranked = AikokHierarchicalCandidateRanker.rerank(
                mergedRequest, new ArrayList<>(unique.values()), 3);
        return finish(mergedRequest, new AikoRuntimeResponse(AikoDecision.HOLD, ranked, null));
    }

    /**
     * Keeps one candidate per trimmed, non-empty commit text, preferring the higher
     * candidateScore. A new key is appended at the end of the map, so first-seen order is kept for
     * the ranker input.
     */
    private static void addBestByCommit(LinkedHashMap<String, AikoRuntimeCandidate> unique,
                                        AikoRuntimeResponse response) {
        if (response == null || response.candidates == null) {
            return;
        }
        for (AikoRuntimeCandidate c : response.candidates) {
            if (c == null || c.commitText == null) {
                continue;
            }
            String commit = c.commitText.trim();
            if (commit.length() == 0) {
                continue;
            }
            AikoRuntimeCandidate old = unique.get(commit);
            if (old == null || candidateScore(c) > candidateScore(old)) {
                unique.put(commit, c);
            }
        }
    }

    /**
     * NaN scores and null candidates map to the lowest finite double, so any real score beats them
     * when scores are compared.
     */
    private static double candidateScore(AikoRuntimeCandidate c) {
        return c == null || Double.isNaN(c.generationScore) ? -Double.MAX_VALUE : c.generationScore;
    }

    /**
     * Requires the flattened jamo to end in ㄲㅏ. Within its last 14 jamo it must also contain ㄴㅣ,
     * plus either ㅅㅡ or a ㅂ anywhere in that window. A token shorter than the window is searched
     * in full.
     */
    private static boolean looksLikeFormalQuestionIntent(String active) {
        String flat = AikokLemmaLexiconBase.flatJamo(active);
        if (!flat.endsWith("ㄲㅏ")) {
            return false;
        }
        int from = Math.max(0, flat.length() - 14);
        String tail = flat.substring(from);
        return tail.contains("ㄴㅣ") && (tail.contains("ㅅㅡ") || tail.contains("ㅂ"));
    }

    /**
     * Works the same way as the question test, but requires a ㄷㅏ ending and looks at a window of
     * 12 jamo.
     */
    private static boolean looksLikeFormalDeclarativeIntent(String active) {
        String flat = AikokLemmaLexiconBase.flatJamo(active);
        if (!flat.endsWith("ㄷㅏ")) {
            return false;
        }
        int from = Math.max(0, flat.length() - 12);
        String tail = flat.substring(from);
        return tail.contains("ㄴㅣ") && (tail.contains("ㅅㅡ") || tail.contains("ㅂ"));
    }

    /**
     * Flags characters from the Hangul Compatibility Jamo block (U+3131–U+318E) and the Hangul
     * Jamo block (U+1100–U+11FF). Composed syllables fall outside both ranges and are never
     * flagged.
     */
    private static boolean containsLooseJamo020(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 0x3131 && c <= 0x318E) || (c >= 0x1100 && c <= 0x11FF)) {
                return true;
            }
        }
        return false;
    }

    public static AikoRuntimeResponse evaluate(AikoRuntimeRequest request) {
        AikoRuntimeResponse particleFast = tryParticleStemCarry(request);
        if (particleFast != null) {
            return particleFast;
        }
        // The profile is read from predicateSurface. A null request yields an empty profile, which
        // allows relation candidates.
        String profile = request == null || request.predicateSurface == null ? "" : request.predicateSurface;
        // Live fast and short-completion profiles skip relation candidate expansion.
        boolean allowRelationCandidates = !"LIVE_FAST_UI02".equals(profile) && !"LIVE_COMPLETE_SHORT".equals(profile);
        return evaluateInternal(request, allowRelationCandidates);
    }

    /**
     * Evaluates a single token without relation candidate expansion.
     */
    public static AikoRuntimeResponse evaluateTokenLocal(AikoRuntimeRequest request) {
        // Identical to evaluate except that relation candidates are always disabled, whatever the
        // request profile.
        AikoRuntimeResponse particleFast = tryParticleStemCarry(request);
        if (particleFast != null) {
            return particleFast;
        }
        return evaluateInternal(request, false);
    }

    /**
     * A token with a Korean particle such as 칼을/칼이/칼도 should get the same immediate candidate
     * behavior as its stem. Preserve the particle after the normal stem engine has produced a
     * high-confidence correction; do not expose particle alternatives as independent guesses.
     */
    private static AikoRuntimeResponse tryParticleStemCarry(AikoRuntimeRequest request) {
        // Tries to repair only the stem of a stem-plus-particle token and reattach the particle.
        // It returns a single HOLD candidate, or null when any precondition fails, and then the
        // caller continues with the normal cascade.
        String active = request == null || request.activeText == null ? "" : request.activeText.trim();
        // Tokens of one or two characters and tokens that are already protected normal surfaces
        // are left to the normal path.
        if (active.length() < 3 || AikokLemmaLexiconBase.isProtectedNormalSurface(active)) {
            return null;
        }
        // Tokens ending in a visible multi-syllable eomi are not split here.
        String visibleEomi = longestEnding(active, EOMI_TAILS);
        if (visibleEomi.length() > 1) {
            return null;
        }
        String particle = longestEnding(active, JOSA_SUFFIXES);
        // The stem must keep at least two characters. For example, 사괴를 gives particle 를 and stem
        // 사괴. A two-character token with a one-character particle is rejected, and a
        // three-character token whose particle has two characters is rejected as well.
        if (particle.length() == 0 || active.length() <= particle.length() + 1) {
            return null;
        }
        String stem = active.substring(0, active.length() - particle.length());
        // The flow context is replaced with one holding only the stem, so the stem is evaluated
        // without the original surrounding text.
        AikokFlowContextWindow replacementContext = new AikokFlowContextWindow("", stem, "");
        // This recurses through evaluateWithCompletion and back into tryParticleStemCarry for the
        // stem. The depth is bounded because each level removes at least one character and stops
        // below three characters.
        AikoRuntimeResponse stemResponse = evaluateWithCompletion(
                stem,
                request.leftContext == null ? Collections.<String>emptyList() : request.leftContext,
                replacementContext,
                request.traceSnapshot == null ? AikokTraceSnapshot.EMPTY : request.traceSnapshot,
                Math.max(6, request.internalCandidateLimit));
        if (stemResponse == null || stemResponse.candidates == null || stemResponse.candidates.isEmpty()) {
            return null;
        }
        // The confidence policy must give a non-HOLD tier and a non-empty commit text. Otherwise
        // no carry is attempted.
        AikokConfidenceResult stemConfidence = AikokSafeConfidencePolicy.classify(stem, stemResponse);
        if (stemConfidence == null || stemConfidence.tier == AikokConfidenceTier.HOLD ||
                stemConfidence.commitText() == null || stemConfidence.commitText().length() == 0) {
            return null;
        }
        String repairedStem = stemConfidence.commitText().trim();
        // Only carry a stem repair that keeps the stem length.
        if (repairedStem.length() != stem.length()) {
            return null;
        }
        String combined = repairedStem + particle;
        // The combined form must actually change the token and must itself be a protected normal
        // surface. A repair that only restores the input is dropped.
        if (combined.equals(active) || !AikokLemmaLexiconBase.isProtectedNormalSurface(combined)) {
            return null;
        }
        // Accept only a SAFE_AUTO stem, or a STRONG stem backed by a compound component repair.
        AikoRuntimeCandidate sourceCandidate = null;
        // The candidate whose trimmed commit equals the repaired stem supplies the reason, the
        // score and the evidence. If the policy picked a text not present in the list, the carry
        // is abandoned.
        for (AikoRuntimeCandidate c : stemResponse.candidates) {
            if (c != null && repairedStem.equals(c.commitText == null ? "" : c.commitText.trim())) {
                sourceCandidate = c;
                break;
            }
        }
        if (sourceCandidate == null) {
            return null;
        }
        String stemReason = sourceCandidate.reasonCode == null ? "" : sourceCandidate.reasonCode;
        boolean structuralStrong = stemConfidence.tier == AikokConfidenceTier.STRONG &&
                stemReason.contains("AIKOK_021R2_COMPOUND_COMPONENT_REPAIR_HOLD");
        if (stemConfidence.tier != AikokConfidenceTier.SAFE_AUTO && !structuralStrong) {
            return null;
        }
        // The reason records the particle, the stem tier and the stem reason. Its prefix is what
        // mergeCorrectionFirstWordAdvice looks for when it gives structural priority.
        String reason = "KEEPER_PARTICLE_STEM_CARRY_HOLD:" +
                "particle=" + particle +
                ":stemTier=" + stemConfidence.tier +
                ":stemReason=" + stemReason;
        // The score is lifted 240 above the stem candidate with a floor of 2100. For example, a
        // stem score of 2000 gives 2240, a score of 1500 gives 2100, and a NaN score gives 2100.
        double score = Double.isNaN(sourceCandidate.generationScore)
                ? 2100.0
                : Math.max(2100.0, sourceCandidate.generationScore + 240.0);
        AikoRuntimeCandidate carried = new AikoRuntimeCandidate(
                combined,
                combined,
                reason,
                true,
                1,
                score,
                sourceCandidate.evidence);
        // This single-candidate response is returned as it is and is not passed through finish, so
        // filterLive and both gates do not see it.
        return new AikoRuntimeResponse(AikoDecision.HOLD, Collections.singletonList(carried), null);
    }

    /**
     * Runs the main cascade inside an evaluation budget scope, which is closed in the finally
     * block on every exit, including early returns and exceptions. Each path that returns a
     * response goes through finish.
     */
    private static AikoRuntimeResponse evaluateInternal(AikoRuntimeRequest request, boolean allowRelationCandidates) {
        AikokEvaluationBudget.Scope perf2Budget = AikokEvaluationBudget.enter(request);
        try {
        String active = request == null || request.activeText == null ? "" : request.activeText.trim();

        AikoRuntimeCandidate deferredNaturalFlow = null;
        // Repeated quotation markers yield an empty HOLD before any repair is attempted.
        if (hasRepeatedQuotationMarker(active)) {
            // Keep malformed quotation/predicate fragments visible as user-entered text. This runs
            // before fast paths so inputs such as 다고라고 cannot be turned into a generic eomi fix.
            return finish(request, new AikoRuntimeResponse(AikoDecision.HOLD));
        }
        // A protected natural-flow repair that changes the token produces one candidate. Its score
        // and reason depend on whether the change is a contested single-onset edit or an ambiguous
        // multi-syllable edit.
        String naturalFlow = AikokNaturalFlowNormalizer.repairProtectedSurface(active);
        if (!naturalFlow.equals(active)) {
            boolean onsetOnlyCompetition = shouldDeferSingleOnsetNaturalFlow(active, naturalFlow);
            boolean ambiguousMultiSyllableFlow = isAmbiguousMultiSyllableFlow(active, naturalFlow);
            // Onset competition is tested first, so it decides the score and reason when both
            // conditions hold: 1050 for onset competition, 1800 for an ambiguous multi-syllable
            // change and 6300 otherwise.
            double naturalScore = onsetOnlyCompetition ? 1050.0 : (ambiguousMultiSyllableFlow ? 1800.0 : 6300.0);
            String naturalReason = onsetOnlyCompetition
                    ? "PERF1_PROTECTED_NATURAL_FLOW_ONSET_COMPETE_HOLD"
                    : (ambiguousMultiSyllableFlow ? "AIKOK_021R2_AMBIGUOUS_MULTI_SYLLABLE_FLOW_HOLD" : "PERF1_PROTECTED_NATURAL_FLOW_FAST:HOLD");
            AikokCandidateEvidence evidence = new AikokCandidateEvidence(
                    "PERF1",
                    ambiguousMultiSyllableFlow ? "ambiguous_multi_syllable_flow" : "protected_natural_flow",
                    "protected_normal_surface",
                    naturalScore);
            AikoRuntimeCandidate c = new AikoRuntimeCandidate(
                    naturalFlow,
                    naturalFlow,
                    naturalReason,
                    true,
                    1,
                    naturalScore,
                    evidence);
            // A contested repair is not returned immediately. It is held back and later merged
            // into the facade results, where it must compete on score.
            if (ambiguousMultiSyllableFlow || onsetOnlyCompetition) {
                deferredNaturalFlow = c;
            } else {
                // An uncontested repair seeds the relation engine. Any relation output replaces
                // the single repair candidate.
                if (allowRelationCandidates) {
                    List<AikoRuntimeCandidate> fastRelations = AikokRelationCandidateEngine.generate(
                            request, Collections.singletonList(c));
                    if (!fastRelations.isEmpty()) {
                        return finish(request, new AikoRuntimeResponse(AikoDecision.HOLD, fastRelations, null));
                    }
                }
                // The repair is returned alone unless relations are enabled and the repaired verb
                // needs to compete with an object on the left. In that case the full cascade below
                // runs.
                if (!allowRelationCandidates || !requiresObjectContextCompetition(request, naturalFlow)) {
                    return finish(request, new AikoRuntimeResponse(AikoDecision.HOLD, Collections.singletonList(c), null));
                }
            }
        }

        // With relations disabled, deterministic is set to the input, so the shortcut below can
        // never fire.
        String deterministic = allowRelationCandidates ? AikokRelationCandidateEngine.deterministicPredicateFlow(active) : active;
        // A deterministic predicate flow lets the relation engine answer before the full cascade.
        if (allowRelationCandidates && !deterministic.equals(active)) {
            // The relation engine is called here with no seed candidates and works from the
            // request alone. An empty result falls through to the full cascade.
            List<AikoRuntimeCandidate> fastRelations = AikokRelationCandidateEngine.generate(request, Collections.<AikoRuntimeCandidate>emptyList());
            if (!fastRelations.isEmpty()) {
                return finish(request, new AikoRuntimeResponse(AikoDecision.HOLD, fastRelations, null));
            }
        }

        // The full runtime facade is the base candidate source for every input that reaches this
        // point.
        AikoRuntimeResponse raw = AikoRuntimeFacade.evaluate(request);
        if (deferredNaturalFlow != null) {
            // The deferred natural-flow candidate is added only if no facade candidate has the
            // same commit text, and the list is then re-sorted by score.
            raw = mergeSingleCandidate(raw, deferredNaturalFlow);
        }
        // Lexical rescue sees the facade candidates, including the deferred one. Its output is
        // merged through the same score sort as relation candidates.
        List<AikoRuntimeCandidate> aiGasRescue = AikokAiGasLexicalRescue020.generate(
                request, raw == null ? Collections.<AikoRuntimeCandidate>emptyList() : raw.candidates);
        if (aiGasRescue != null && !aiGasRescue.isEmpty()) {
            raw = mergeRelationCandidates(raw, aiGasRescue);
        }
        // Token-local and live fast profiles stop here, without relation candidates.
        if (!allowRelationCandidates) {
            return finish(request, raw);
        }
        // An interrupted thread skips relation generation and returns what has been built so far.
        if (Thread.currentThread().isInterrupted()) {
            return finish(request, raw);
        }
        List<AikoRuntimeCandidate> relations = AikokRelationCandidateEngine.generate(
                request, raw == null ? Collections.<AikoRuntimeCandidate>emptyList() : raw.candidates);
        AikoRuntimeResponse merged = mergeRelationCandidates(raw, relations);
        return finish(request, merged);
        } finally {
            perf2Budget.close();
        }
    }

    /**
     * Appends one extra candidate unless its exact commit text is already present, then sorts in
     * descending score order. An extra candidate with a blank commit text returns raw unchanged,
     * or KEEP when raw is null.
     */
    private static AikoRuntimeResponse mergeSingleCandidate(AikoRuntimeResponse raw, AikoRuntimeCandidate extra) {
        if (extra == null || extra.commitText == null || extra.commitText.trim().length() == 0) {
            return raw == null ? new AikoRuntimeResponse(AikoDecision.KEEP) : raw;
        }
        ArrayList<AikoRuntimeCandidate> merged = new ArrayList<>();
        if (raw != null && raw.candidates != null) {
            merged.addAll(raw.candidates);
        }
        boolean duplicate = false;
        for (AikoRuntimeCandidate c : merged) {
            // The duplicate check compares commit texts as they are, without trimming. Texts that
            // differ only in surrounding spaces therefore count as distinct.
            if (c != null && extra.commitText.equals(c.commitText)) {
                duplicate = true;
                break;
            }
        }
        if (!duplicate) {
            merged.add(extra);
        }
        // NaN scores are not replaced here. Double.compare ranks NaN above every number, so in
        // this descending order NaN candidates sort first. Collections.sort is stable, so equal
        // scores keep their list order.
        Collections.sort(merged, new Comparator<AikoRuntimeCandidate>() {
            @Override
            public int compare(AikoRuntimeCandidate a, AikoRuntimeCandidate b) {
                return Double.compare(score(b), score(a));
            }
        });
        return new AikoRuntimeResponse(AikoDecision.HOLD, merged, null);
    }

    /**
     * True when the two strings have the same length and differ in exactly one composed syllable,
     * and at that syllable only the onset differs while the vowel and final stay the same. For
     * example, 가 against 나: the offsets are 0 and 1176, the remainders modulo 588 are both 0 and
     * the onsets are 0 and 2, so the pair counts as a change.
     */
    private static boolean isSingleOnsetOnlyChange(String active, String repaired) {
        if (active == null || repaired == null || active.length() != repaired.length()) {
            return false;
        }
        int changed = 0;
        for (int i = 0; i < active.length(); i++) {
            char a = active.charAt(i);
            char b = repaired.charAt(i);
            if (a == b) {
                continue;
            }
            if (a < 0xAC00 || a > 0xD7A3 || b < 0xAC00 || b > 0xD7A3) {
                return false;
            }
            int ax = a - 0xAC00;
            int bx = b - 0xAC00;
            // Each onset covers 21 vowels times 28 finals, 588 code points. Dividing by 588 gives
            // the onset index, and the remainder encodes the vowel and the final together.
            int aCho = ax / (21 * 28);
            int bCho = bx / (21 * 28);
            int aRest = ax % (21 * 28);
            int bRest = bx % (21 * 28);
            if (aRest != bRest || aCho == bCho) {
                return false;
            }
            changed++;
        }
        return changed == 1;
    }

    /**
     * Defers a single-onset repair when it falls on the last syllable, when the original onset
     * could instead form a compound final with the previous syllable, or when the first-word
     * advisor proposes some other text.
     */
    private static boolean shouldDeferSingleOnsetNaturalFlow(String active, String repaired) {
        if (!isSingleOnsetOnlyChange(active, repaired)) {
            return false;
        }
        int changedIndex = singleOnsetChangeIndex(active, repaired);
        // isSingleOnsetOnlyChange has already passed, so changedIndex is a real position here and
        // never -1.
        if (changedIndex == active.length() - 1) {
            return true;
        }
        if (hasPreviousCodaCompoundMigrationRisk(active, repaired)) {
            return true;
        }
        // Any advisor candidate that differs from both the input and the repair counts as
        // competition. Its score does not matter.
        List<AikoRuntimeCandidate> advice = AikokCorrectionFirstWordAdvisor.advise(active, 6);
        if (advice == null || advice.isEmpty()) {
            return false;
        }
        for (AikoRuntimeCandidate c : advice) {
            if (c == null || c.commitText == null) {
                continue;
            }
            String candidate = c.commitText.trim();
            if (candidate.length() > 0 && !candidate.equals(active) && !candidate.equals(repaired)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the position of the single syllable whose onset alone changed. It returns -1 for a
     * length mismatch, a non-syllable difference, a change to the vowel or the final, no
     * difference at all, or more than one difference.
     */
    private static int singleOnsetChangeIndex(String active, String repaired) {
        if (active == null || repaired == null || active.length() != repaired.length()) {
            return -1;
        }
        int changed = -1;
        for (int i = 0; i < active.length(); i++) {
            char a = active.charAt(i);
            char b = repaired.charAt(i);
            if (a == b) {
                continue;
            }
            int[] da = decomposeHangul(a);
            int[] db = decomposeHangul(b);
            if (da == null || db == null || da[1] != db[1] || da[2] != db[2] || da[0] == db[0]) {
                return -1;
            }
            if (changed >= 0) {
                return -1;
            }
            changed = i;
        }
        return changed;
    }

    /**
     * Detects a single-syllable repair that turns the onset into ㅇ while the original onset could
     * instead join the previous syllable's final consonant as a compound final.
     */
    private static boolean hasPreviousCodaCompoundMigrationRisk(String active, String repaired) {
        // Exactly one position may differ, and it must not be the first, because the previous
        // syllable has to carry the final. When there is no difference, changed stays -1 and is
        // rejected together with position 0.
        if (active == null || repaired == null || active.length() != repaired.length()) {
            return false;
        }
        int changed = -1;
        for (int i = 0; i < active.length(); i++) {
            if (active.charAt(i) != repaired.charAt(i)) {
                if (changed >= 0) {
                    return false;
                }
                changed = i;
            }
        }
        if (changed <= 0) {
            return false;
        }
        int[] prev = decomposeHangul(active.charAt(changed - 1));
        int[] cur = decomposeHangul(active.charAt(changed));
        int[] rep = decomposeHangul(repaired.charAt(changed));
        // The previous syllable needs a final, and the repaired onset must be index 11, which is ㅇ
        // in the standard onset order.
        if (prev == null || cur == null || rep == null || prev[2] == 0 || rep[0] != 11) {
            return false;
        }
        // For example, 안자 repaired to 안아: the final of 안 is ㄴ (4), the onset ㅈ maps to final 22,
        // and ㄴ with ㅈ forms ㄵ, so the repair is flagged because 앉 was also possible.
        int moved = choToSimpleJongForCompetition(cur[0]);
        return moved > 0 && canComposeCompoundJong(prev[2], moved);
    }

    /**
     * Returns the onset, vowel and final indices of a composed syllable, with final 0 meaning no
     * final, or null outside U+AC00–U+D7A3. For example, 각 is offset 1 and gives {0, 0, 1}.
     */
    private static int[] decomposeHangul(char ch) {
        if (ch < 0xAC00 || ch > 0xD7A3) {
            return null;
        }
        int base = ch - 0xAC00;
        return new int[]{base / (21 * 28), (base % (21 * 28)) / 28, base % 28};
    }

    /**
     * Maps an onset index to the final index of the same consonant, folding doubled onsets onto
     * their plain final. ㅇ (11) and any unknown index give -1, so an ㅇ onset never counts as
     * movable.
     */
    private static int choToSimpleJongForCompetition(int cho) {
        switch (cho) {
            case 0: return 1;  // ㄱ
            case 1: return 1;  // ㄲ
            case 2: return 4;  // ㄴ
            case 3: return 7;  // ㄷ
            case 4: return 7;  // ㄸ
            case 5: return 8;  // ㄹ
            case 6: return 16; // ㅁ
            case 7: return 17; // ㅂ
            case 8: return 17; // ㅃ
            case 9: return 19; // ㅅ
            case 10: return 19; // ㅆ
            case 12: return 22; // ㅈ
            case 13: return 22; // ㅉ
            case 14: return 23; // ㅊ
            case 15: return 24; // ㅋ
            case 16: return 25; // ㅌ
            case 17: return 26; // ㅍ
            case 18: return 27; // ㅎ
            default: return -1;
        }
    }

    /**
     * Accepts exactly the eleven first-and-second pairs that make the standard compound finals ㄳ ㄵ
     * ㄶ ㄺ ㄻ ㄼ ㄽ ㄾ ㄿ ㅀ ㅄ, using final indices on both sides.
     */
    private static boolean canComposeCompoundJong(int first, int second) {
        return (first == 1 && second == 19)      // ㄱ+ㅅ
                || (first == 4 && second == 22)  // ㄴ+ㅈ
                || (first == 4 && second == 27)  // ㄴ+ㅎ
                || (first == 8 && (second == 1 || second == 16 || second == 17 || second == 19
                || second == 25 || second == 26 || second == 27)) // ㄹ compounds
                || (first == 17 && second == 19); // ㅂ+ㅅ
    }

    /**
     * True when the two strings have the same length, at least two positions differ and every
     * differing position is a composed syllable on both sides. The repaired text must also newly
     * end in one of the listed single-syllable particles that the input did not end with.
     */
    private static boolean isAmbiguousMultiSyllableFlow(String active, String repaired) {
        if (active == null || repaired == null || active.length() != repaired.length()) {
            return false;
        }
        int changed = 0;
        for (int i = 0; i < active.length(); i++) {
            char a = active.charAt(i);
            char b = repaired.charAt(i);
            if (a != b) {
                if (a < 0xAC00 || a > 0xD7A3 || b < 0xAC00 || b > 0xD7A3) {
                    return false;
                }
                changed++;
            }
        }
        // A single-syllable change is never treated as ambiguous here; only multi-syllable edits
        // qualify.
        if (changed < 2) {
            return false;
        }
        String last = repaired.substring(repaired.length() - 1);
        // last is a one-character string, so contains tests membership in the particle set.
        return "이가은는을를에로와과도의만".contains(last) && !active.endsWith(last);
    }

    private static boolean hasRepeatedQuotationMarker(String active) {
        if (active == null || active.length() == 0) {
            return false;
        }
        // The markers are matched anywhere in the token, not only at its end.
        String[] repeated = {"다고라고", "라고라고", "냐고라고", "자고라고", "다고다고", "라고다고", "냐고냐고", "자고자고"};
        for (String marker : repeated) {
            if (active.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a repair starting with 먹었 or 먹어 whose left text ends in a word longer than one
     * character that ends in 을 or 를. For example, with a left text of 밥을 the result is true, so
     * the full cascade competes instead of returning the bare repair.
     */
    private static boolean requiresObjectContextCompetition(AikoRuntimeRequest request, String repairedSurface) {
        if (request == null) {
            return false;
        }
        String repaired = repairedSurface == null ? "" : repairedSurface.trim();
        if (!repaired.startsWith("먹었") && !repaired.startsWith("먹어")) {
            return false;
        }
        // The flow context's left text is preferred. When it is blank, the last entry of the
        // left-context list is used instead.
        String left = request.flowContext == null ? "" : request.flowContext.left;
        if ((left == null || left.trim().length() == 0) && request.leftContext != null && !request.leftContext.isEmpty()) {
            left = request.leftContext.get(request.leftContext.size() - 1);
        }
        String t = left == null ? "" : left.trim();
        if (t.length() == 0) {
            return false;
        }
        // Only the last word after the final space, newline or tab is checked for an object
        // particle.
        int cut = Math.max(t.lastIndexOf(' '), Math.max(t.lastIndexOf('\n'), t.lastIndexOf('\t')));
        String last = cut >= 0 ? t.substring(cut + 1) : t;
        return last.length() > 1 && (last.endsWith("을") || last.endsWith("를"));
    }

    /**
     * Live filtering runs before the robust gate, and the hold gate runs last, so both gates only
     * see the already trimmed list.
     */
    private static AikoRuntimeResponse finish(AikoRuntimeRequest request, AikoRuntimeResponse response) {
        AikoRuntimeResponse robust = AikokRobustCandidateGate.apply(request, filterLive(request, response));
        return AikokHoldSafetyGate.apply(request, robust);
    }

    /**
     * Puts extra candidates ahead of the raw ones, then stable-sorts by score, highest first, so
     * an extra candidate wins a tie. NaN scores are treated as 0. Empty extras return raw as it
     * is, without re-sorting.
     */
    private static AikoRuntimeResponse mergeRelationCandidates(AikoRuntimeResponse raw,
                                                               List<AikoRuntimeCandidate> relations) {
        if (relations == null || relations.isEmpty()) {
            return raw == null ? new AikoRuntimeResponse(AikoDecision.KEEP) : raw;
        }
        ArrayList<AikoRuntimeCandidate> merged = new ArrayList<>();
        merged.addAll(relations);
        if (raw != null && raw.candidates != null) {
            merged.addAll(raw.candidates);
        }
        Collections.sort(merged, new Comparator<AikoRuntimeCandidate>() {
            @Override
            public int compare(AikoRuntimeCandidate a, AikoRuntimeCandidate b) {
                double as = score(a);
                double bs = score(b);
                if (Double.isNaN(as)) {
                    as = 0.0;
                }
                if (Double.isNaN(bs)) {
                    bs = 0.0;
                }
                return Double.compare(bs, as);
            }
        });
        return new AikoRuntimeResponse(AikoDecision.HOLD, merged, null);
    }

    /**
     * Shapes a raw response into at most three candidates. The first matching stage decides:
     * relation candidates; a GE-frame family on top; user-approved derivations on top; a
     * structural syllable repair on top; preserved endings; and finally candidates within 350 of
     * the top score. Several stages fire only when the first source candidate, by identity,
     * belongs to that stage's group.
     */
    static AikoRuntimeResponse filterLive(AikoRuntimeRequest request, AikoRuntimeResponse raw) {
        if (raw == null) return new AikoRuntimeResponse(AikoDecision.KEEP);
        String active = request == null || request.activeText == null ? "" : request.activeText.trim();
        if (raw.candidates == null || raw.candidates.isEmpty()) return raw;

        ArrayList<AikoRuntimeCandidate> source = new ArrayList<AikoRuntimeCandidate>();
        for (AikoRuntimeCandidate c : raw.candidates) {
            if (c == null || c.commitText == null) continue;
            String commit = c.commitText.trim();
            // Candidates whose trimmed commit equals the trimmed input are dropped, so the list
            // never proposes the text already typed.
            if (commit.length() == 0 || commit.equals(active)) continue;
            source.add(c);
        }
        // When nothing is left, the response keeps the raw decision but has no candidates.
        if (source.isEmpty()) return new AikoRuntimeResponse(raw.decision);
        // Relation candidates take precedence over ending preservation and score-gap shaping.
        ArrayList<AikoRuntimeCandidate> relation = new ArrayList<AikoRuntimeCandidate>();
        for (AikoRuntimeCandidate c : source) {
            if (AikokRelationCandidateEngine.isRelationCandidate(c)) {
                relation.add(c);
            }
        }
        if (!relation.isEmpty()) {
            return response(AikoDecision.HOLD, relation);
        }
        // If a predicate GE recovery candidate is on top, keep that family visible.
        ArrayList<AikoRuntimeCandidate> geFrame = new ArrayList<AikoRuntimeCandidate>();
        for (AikoRuntimeCandidate c : source) {
            String reason = c.reasonCode == null ? "" : c.reasonCode;
            if (reason.contains("AIKOK_021G3R_PREDICATE_GE_AUXILIARY_INSERTION_DELETE_HOLD") ||
                    reason.contains("AIKOK_021G4C_PREDICATE_GE_SAME_SURFACE_JAMO_RECOVERY_HOLD")) {
                geFrame.add(c);
            }
        }
        if (!geFrame.isEmpty() && source.get(0) == geFrame.get(0)) {
            // Only the LIVE_FAST_UI02 profile with a limit above 3 widens the GE family. For
            // example, a limit of 10 keeps up to 10 and a limit of 40 keeps up to 24.
            if (request != null && "LIVE_FAST_UI02".equals(request.predicateSurface) &&
                    request.internalCandidateLimit > 3) {
                return responseExpanded(raw.decision, geFrame, Math.min(24, request.internalCandidateLimit));
            }
            return response(raw.decision, geFrame);
        }

        // When a user-approved derivation is on top, keep only user-approved derivations.
        ArrayList<AikoRuntimeCandidate> approved = new ArrayList<AikoRuntimeCandidate>();
        for (AikoRuntimeCandidate c : source) {
            if (isDerivedFromUserApproved(c)) approved.add(c);
        }
        // The approved group applies only when the first source candidate is itself an approved
        // derivation. An approved candidate lower in the list does not trigger this stage.
        if (!approved.isEmpty() && source.get(0) == approved.get(0)) {
            // Prefer approved candidates that keep the visible ending.
            String approvedEomi = longestEnding(active, EOMI_TAILS);
            // A visible ending of two or more characters keeps only approved candidates with that
            // ending. A strong leader among them can then be reduced to one by
            // pruneStrongEndingWinner.
            if (approvedEomi.length() > 1) {
                ArrayList<AikoRuntimeCandidate> kept = endingMatches(approved, approvedEomi);
                if (!kept.isEmpty()) return response(raw.decision, pruneStrongEndingWinner(kept, approvedEomi));
            }
            String approvedJosa = longestEnding(active, JOSA_SUFFIXES);
            if (approvedJosa.length() > 0) {
                ArrayList<AikoRuntimeCandidate> kept = endingMatches(approved, approvedJosa);
                if (!kept.isEmpty()) return response(raw.decision, kept);
            }
            // With loose jamo, prefer candidates that only insert vowels, then compact closures
            // that keep the first onset and the tail.
            if (containsLooseJamo(active)) {
                String af = AikokLemmaLexiconBase.flatJamo(active);
                ArrayList<AikoRuntimeCandidate> exactFlow = new ArrayList<AikoRuntimeCandidate>();
                for (AikoRuntimeCandidate c : approved) {
                    String cf = AikokLemmaLexiconBase.flatJamo(c.commitText);
                    // Exact flow requires the candidate's flattened form to have the same
                    // consonant skeleton as the input and to differ only by one to three inserted
                    // vowels.
                    if (consonantSkeleton(af).equals(consonantSkeleton(cf)) && isVowelInsertionOnly(af, cf)) {
                        exactFlow.add(c);
                    }
                }
                if (!exactFlow.isEmpty()) return response(raw.decision, exactFlow);

                ArrayList<AikoRuntimeCandidate> compact = new ArrayList<AikoRuntimeCandidate>();
                if (startsWithLooseConsonant(active)) {
                    for (AikoRuntimeCandidate c : approved) {
                        String commit = c.commitText.trim();
                        // For example, active ㅂ았다 and commit 봤다: the commit is one character
                        // shorter, its first onset ㅂ equals the leading loose consonant, and both
                        // end in 다, so it is kept as a compact closure.
                        if (commit.length() + 1 == active.length() &&
                                firstSyllableOnset(commit) == active.charAt(0) &&
                                commonSuffix(active, commit) >= 1) {
                            compact.add(c);
                        }
                    }
                }
                if (!compact.isEmpty()) return response(raw.decision, compact);
            }
            // A single approved candidate, or a top score more than 80 above the second, returns
            // only the top one.
            if (approved.size() == 1 || (score(approved.get(0)) - score(approved.get(1)) > 80.0)) {
                return response(raw.decision, Collections.singletonList(approved.get(0)));
            }
            return response(raw.decision, approved);
        }

        // Structural syllable repairs on top are kept ahead of the generic eomi/josa preservation.
        ArrayList<AikoRuntimeCandidate> syllableStructure = new ArrayList<AikoRuntimeCandidate>();
        for (AikoRuntimeCandidate c : source) {
            String reason = c.reasonCode == null ? "" : c.reasonCode;
            if (reason.contains("AIKOK_021A_ADJACENT_DUPLICATE_SYLLABLE_DELETE") ||
                    reason.contains("AIKOK_021A_ADJACENT_SYLLABLE_TRANSPOSE") ||
                    reason.contains("U3C_CODA_TO_NEXT_ONSET_SOURCE_LEXICON_HOLD")) {
                syllableStructure.add(c);
            }
        }
        // Duplicate-deletion, transpose and coda-to-onset repairs are kept as a group only when
        // one of them is the first source candidate.
        if (!syllableStructure.isEmpty() && source.get(0) == syllableStructure.get(0)) {
            return response(raw.decision, syllableStructure);
        }

        // Then preserve any retained ending if present.
        String eomi = longestEnding(active, EOMI_TAILS);
        if (eomi.length() > 1) {
            ArrayList<AikoRuntimeCandidate> preserved = new ArrayList<AikoRuntimeCandidate>();
            for (AikoRuntimeCandidate c : source) {
                String reason = c.reasonCode == null ? "" : c.reasonCode;
                // A candidate is kept only if its reason mentions EOMI and its trimmed commit ends
                // with the visible ending. A candidate that merely ends the same way without that
                // tag is dropped here.
                if (reason.contains("EOMI") && c.commitText.trim().endsWith(eomi)) preserved.add(c);
            }
            if (!preserved.isEmpty()) return response(raw.decision, pruneStrongEndingWinner(preserved, eomi));
        }
        String josa = longestEnding(active, JOSA_SUFFIXES);
        if (josa.length() > 0) {
            ArrayList<AikoRuntimeCandidate> preserved = new ArrayList<AikoRuntimeCandidate>();
            for (AikoRuntimeCandidate c : source) {
                String commit = c.commitText.trim();
                String reason = c.reasonCode == null ? "" : c.reasonCode;
                // An ALLOMORPH reason keeps a candidate even when its particle differs from the
                // input's.
                if (commit.endsWith(josa) || reason.contains("ALLOMORPH")) preserved.add(c);
            }
            if (!preserved.isEmpty()) return response(raw.decision, preserved);
        }

        // best is taken from the first source candidate, not the highest score. When best or a
        // candidate's score is NaN, the candidate is admitted without a gap check.
        double best = score(source.get(0));
        ArrayList<AikoRuntimeCandidate> close = new ArrayList<AikoRuntimeCandidate>();
        for (AikoRuntimeCandidate c : source) {
            if (close.size() >= 3) break;
            double s = score(c);
            if (Double.isNaN(best) || Double.isNaN(s) || best - s <= 350.0) close.add(c);
        }
        return response(raw.decision, close);
    }

    /**
     * Collapses the list to its first entry when that entry ends with the ending and clearly leads
     * the second. For example, 950 against 900 (gap 50) collapses, 1050 against 1015 (gap 35)
     * collapses under the second rule, and 950 against 910 (gap 40) keeps the list.
     */
    private static List<AikoRuntimeCandidate> pruneStrongEndingWinner(List<AikoRuntimeCandidate> source,
                                                                      String ending) {
        if (source == null || source.size() <= 1 || ending == null || ending.length() < 2) return source;
        AikoRuntimeCandidate first = source.get(0);
        AikoRuntimeCandidate second = source.get(1);
        if (first == null || second == null || first.commitText == null || second.commitText == null) {
            return source;
        }
        String top = first.commitText.trim();
        if (!top.endsWith(ending)) return source;
        double a = score(first);
        double b = score(second);
        if (Double.isNaN(a) || Double.isNaN(b)) return source;
        double gap = a - b;
        boolean strong = (a >= 930.0 && gap >= 45.0) || (a >= 1040.0 && gap >= 30.0);
        if (!strong) return source;
        return Collections.singletonList(first);
    }


    /**
     * Like response, but keeps up to max(3, limit) entries instead of three, renumbering ranks
     * from 1 in list order.
     */
    private static AikoRuntimeResponse responseExpanded(AikoDecision decision,
                                                        List<AikoRuntimeCandidate> candidates,
                                                        int limit) {
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        int rank = 1;
        for (AikoRuntimeCandidate c : candidates) {
            if (c == null || c.commitText == null || c.commitText.trim().length() == 0) continue;
            out.add(new AikoRuntimeCandidate(c.displayText, c.commitText, c.reasonCode, true,
                    rank++, c.generationScore, c.evidence));
            if (out.size() >= Math.max(3, limit)) break;
        }
        return out.isEmpty() ? new AikoRuntimeResponse(decision) : new AikoRuntimeResponse(AikoDecision.HOLD, out, null);
    }

    /**
     * Copies up to three non-blank candidates with fresh ranks starting at 1. The result is HOLD
     * when any candidate survives, and an empty response with the given decision otherwise.
     */
    private static AikoRuntimeResponse response(AikoDecision decision, List<AikoRuntimeCandidate> candidates) {
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        int rank = 1;
        for (AikoRuntimeCandidate c : candidates) {
            if (c == null || c.commitText == null || c.commitText.trim().length() == 0) continue;
            out.add(new AikoRuntimeCandidate(c.displayText, c.commitText, c.reasonCode, true, rank++, c.generationScore, c.evidence));
            if (out.size() >= 3) break;
        }
        if (out.isEmpty()) return new AikoRuntimeResponse(decision);
        return new AikoRuntimeResponse(AikoDecision.HOLD, out, null);
    }

    /**
     * Matches on the trimmed commit text. A null or empty ending returns an empty list, never the
     * whole source.
     */
    private static ArrayList<AikoRuntimeCandidate> endingMatches(List<AikoRuntimeCandidate> source, String ending) {
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        if (source == null || ending == null || ending.length() == 0) return out;
        for (AikoRuntimeCandidate c : source) {
            if (c != null && c.commitText != null && c.commitText.trim().endsWith(ending)) out.add(c);
        }
        return out;
    }

    /**
     * A candidate counts as user-approved when its commit is an approved lemma, when the lemma=
     * field of its reason is approved, or when its commit minus the longest particle ending is
     * approved.
     */
    private static boolean isDerivedFromUserApproved(AikoRuntimeCandidate c) {
        if (c == null || c.commitText == null) return false;
        String commit = c.commitText.trim();
        if (AikokLemmaLexiconBase.isUserApprovedLemma(commit)) return true;
        String reason = c.reasonCode == null ? "" : c.reasonCode;
        // The lemma runs from just after lemma= to the next colon or the end of the reason. For
        // example, lemma=칼:x yields 칼.
        int p = reason.indexOf("lemma=");
        if (p >= 0) {
            int from = p + "lemma=".length();
            int to = reason.indexOf(':', from);
            String lemma = to < 0 ? reason.substring(from) : reason.substring(from, to);
            if (AikokLemmaLexiconBase.isUserApprovedLemma(lemma)) return true;
        }
        String suffix = longestEnding(commit, JOSA_SUFFIXES);
        if (suffix.length() > 0 && commit.length() > suffix.length()) {
            String stem = commit.substring(0, commit.length() - suffix.length());
            if (AikokLemmaLexiconBase.isUserApprovedLemma(stem)) return true;
        }
        return false;
    }

    /**
     * A null candidate scores NaN, which callers handle in different ways: mergeRelationCandidates
     * turns NaN into 0, while mergeSingleCandidate and filterLive pass it on.
     */
    private static double score(AikoRuntimeCandidate c) {
        return c == null ? Double.NaN : c.generationScore;
    }

    /**
     * Returns the longest listed ending that is strictly shorter than s, or an empty string. For
     * example, 먹었지만 yields 었지만 rather than 지만, 칼을 yields 을, and 을 alone yields an empty string.
     */
    private static String longestEnding(String s, String[] endings) {
        String best = "";
        if (s == null) return best;
        for (String x : endings) {
            if (x != null && x.length() > best.length() && s.endsWith(x) && s.length() > x.length()) best = x;
        }
        return best;
    }

    /**
     * Uses the same two jamo ranges as containsLooseJamo020.
     */
    private static boolean containsLooseJamo(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 0x3131 && c <= 0x318E) || (c >= 0x1100 && c <= 0x11FF)) return true;
        }
        return false;
    }

    /**
     * Only a compatibility-jamo consonant at position 0 counts. A composed syllable never does.
     */
    private static boolean startsWithLooseConsonant(String s) {
        return s != null && s.length() > 0 && isConsonant(s.charAt(0));
    }

    private static boolean isConsonant(char c) {
        return "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".indexOf(c) >= 0;
    }

    private static boolean isVowel(char c) {
        return "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ".indexOf(c) >= 0;
    }

    /**
     * Keeps only the listed compatibility-jamo consonants, in order, dropping vowels and any other
     * character.
     */
    private static String consonantSkeleton(String flat) {
        StringBuilder out = new StringBuilder();
        if (flat == null) return out.toString();
        for (int i = 0; i < flat.length(); i++) {
            if (isConsonant(flat.charAt(i))) out.append(flat.charAt(i));
        }
        return out.toString();
    }

    /**
     * Walks both strings, allowing only vowels to be skipped in the candidate. For example, ㅅㄹ
     * against ㅅㅏㄹ matches with one inserted vowel and returns true. The candidate must be strictly
     * longer and may add at most three vowels.
     */
    private static boolean isVowelInsertionOnly(String activeFlat, String candidateFlat) {
        if (activeFlat == null || candidateFlat == null || candidateFlat.length() <= activeFlat.length()) return false;
        int i = 0;
        int j = 0;
        int inserted = 0;
        while (i < activeFlat.length() && j < candidateFlat.length()) {
            if (activeFlat.charAt(i) == candidateFlat.charAt(j)) {
                i++;
                j++;
            } else if (isVowel(candidateFlat.charAt(j))) {
                inserted++;
                j++;
            } else {
                return false;
            }
        }
        while (j < candidateFlat.length()) {
            if (!isVowel(candidateFlat.charAt(j))) return false;
            inserted++;
            j++;
        }
        return i == activeFlat.length() && inserted > 0 && inserted <= 3;
    }

    /**
     * Each onset spans 588 syllables, 21 vowels times 28 finals. For example, 받 gives ㅂ, a loose
     * consonant returns itself, and anything else returns 0.
     */
    private static char firstSyllableOnset(String s) {
        if (s == null || s.length() == 0) return 0;
        char ch = s.charAt(0);
        if (ch >= 0xAC00 && ch <= 0xD7A3) {
            int ci = (ch - 0xAC00) / 588;
            return "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".charAt(ci);
        }
        return isConsonant(ch) ? ch : 0;
    }

    /**
     * Counts equal characters from the end until the first mismatch. For example, ㅂ다 against 받다
     * gives 1. A null argument gives 0.
     */
    private static int commonSuffix(String a, String b) {
        int i = a == null ? -1 : a.length() - 1;
        int j = b == null ? -1 : b.length() - 1;
        int n = 0;
        while (i >= 0 && j >= 0 && a.charAt(i--) == b.charAt(j--)) n++;
        return n;
    }
}
