/*
 * Drives one IME evaluation by asking the lemma lexicon base for a candidate pool and reranking
 * that pool hierarchically. Requests that are null, deleting, or produce no candidates return
 * KEEP, or the pool's own decision. A non-empty ranked list returns HOLD. Every call, including
 * early returns and thrown exceptions, reports elapsed nanoseconds and generated and output counts
 * to the shared health monitor through the finally block. Auto-commit entry points are present but
 * always decline.
 */
package com.evvodor.aiko.runtime;

import aiko.rulecore.AikoDecision;

import java.util.List;

/**
 * IME-facing runtime facade.
 *
 * Forwards requests to the candidate pool and the hierarchical ranker,
 * and records timing and candidate counts in the health monitor.
 */
public final class AikoRuntimeFacade {
    public static final String BUILD_LINE = "A_AIKO_22_RULE_MINER_AUTO_VERIFY_LOOP";
    public static final int PC_CORE_SOURCE_PASS = 20;

    private AikoRuntimeFacade() {}

    /**
     * No-op.
     */
    public static void clearEvalCache() {}

    /**
     * Runs two sample requests through the candidate path, then resets the health monitor.
     */
    public static void warmupForLiveIme() {
        try {
            // Any failure during warmup is swallowed, so IME startup cannot fail here. The monitor
            // reset afterwards keeps the two warmup runs out of the live statistics.
            evaluate(new AikoRuntimeRequest("가ㅏ", null, "LIVE_FAST_UI02", false, false, false, false, null, AikokTraceSnapshot.EMPTY, 8));
            evaluate(new AikoRuntimeRequest("나낟다", null, "LIVE_FAST_UI02", false, false, false, false, null, AikokTraceSnapshot.EMPTY, 8));
        } catch (Throwable ignored) {
        }
        AikokEngineHealthMonitor.reset();
    }

    public static AikoRuntimeResponse evaluate(AikoRuntimeRequest req) {
        // The start time is captured before the null checks so that the finally block can record
        // every exit. Early exits are recorded with 0 generated and 0 output.
        final long startNs = System.nanoTime();
        int generated = 0;
        int output = 0;
        try {
            if (req == null) return new AikoRuntimeResponse(AikoDecision.KEEP);
            if (req.isDeleting) return new AikoRuntimeResponse(AikoDecision.KEEP);

            // The pool size comes from the request's limit, which the request constructor has
            // already clamped to between 3 and 48.
            AikoRuntimeResponse poolResponse = AikokLemmaLexiconBase.evaluateCandidatePool(req, req.internalCandidateLimit);
            if (poolResponse == null) return new AikoRuntimeResponse(AikoDecision.KEEP);
            if (poolResponse.candidates == null || poolResponse.candidates.isEmpty()) {
                // An empty pool passes its own decision through unchanged instead of forcing KEEP.
                return new AikoRuntimeResponse(poolResponse.decision);
            }
            generated = poolResponse.candidates.size();
            List<AikoRuntimeCandidate> ranked =
                    AikokHierarchicalCandidateRanker.rerank(req, poolResponse.candidates, 3);
            if (ranked == null || ranked.isEmpty()) {
                return new AikoRuntimeResponse(AikoDecision.KEEP);
            }
            output = ranked.size();
            // A ranked result is always HOLD, with no auto-commit text.
            return new AikoRuntimeResponse(AikoDecision.HOLD, ranked, null);
        } finally {
            AikokEngineHealthMonitor.record(System.nanoTime() - startNs, generated, output);
        }
    }

    /**
     * Whether evaluating the text with default settings yields any candidate.
     */
    public static boolean mayOfferCandidate(String activeText) {
        // The seven-argument constructor supplies a limit of 24 and an empty trace. Because this
        // runs the full evaluate, each probe is also recorded in the health monitor.
        AikoRuntimeResponse resp = evaluate(new AikoRuntimeRequest(activeText, null, null, false, false, false, false));
        return resp != null && resp.candidates != null && !resp.candidates.isEmpty();
    }

    /**
     * Boundary auto-commit is disabled: this always returns false.
     */
    public static boolean shouldAutoCommit(AikoRuntimeRequest req, AikoRuntimeResponse res) {
        return false;
    }

    /**
     * Always returns an empty string, whatever arguments are passed.
     */
    public static String selectBoundaryAutoCommit(String originalText, AikoRuntimeResponse res) {
        return "";
    }

    // True if a lower-ranked candidate extends the stem of an original ending in 이/가 without ending in a particle itself.
    private static boolean hasCompetingLongerStemCandidate(String original, String topCommit, AikoRuntimeResponse res) {
        if (original == null || original.length() < 2 || res == null || res.candidates == null) return false;
        char last = original.charAt(original.length() - 1);
        if (last != '이' && last != '가') return false;
        String stem = original.substring(0, original.length() - 1);
        // The loop starts at index 1, so the top candidate is never a competitor. For original
        // "사과이" with stem "사과", a later "사과나무" returns true, while "사과를" is skipped because of its
        // particle ending.
        for (int i = 1; i < res.candidates.size(); i++) {
            AikoRuntimeCandidate c = res.candidates.get(i);
            if (c == null || c.commitText == null) continue;
            String cand = c.commitText.trim();
            if (cand.equals(topCommit)) continue;
            if (!cand.startsWith(stem)) continue;
            if (cand.length() < original.length()) continue;
            char e = cand.charAt(cand.length() - 1);
            if (e == '이' || e == '가' || e == '을' || e == '를' || e == '은' || e == '는') continue;
            return true;
        }
        return false;
    }

}
