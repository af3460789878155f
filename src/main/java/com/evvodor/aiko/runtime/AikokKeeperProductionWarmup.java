/*
 * Runs the live word-candidate path and the sentence evaluation and intent paths once on fixed
 * Korean samples. Any Throwable is swallowed. It then resets the engine health monitor and returns
 * the elapsed milliseconds.
 */
package com.evvodor.aiko.runtime;

import java.util.Collections;

/**
 * Keyboard bring-up warmup.
 *
 * Runs representative word and sentence paths once to pay the class
 * initialization cost before real input.
 */
public final class AikokKeeperProductionWarmup {
    private AikokKeeperProductionWarmup() {}

    public static long warmupForPhonePath() {
        long startNs = System.nanoTime();
        try {
            warmWordShape("가나ㅅ해");
            warmWordShape("다라마가");
            AikokCorrectionFirstWordAdvisor.advise("가나다", 6);
            String sentence = "문장을 확인햇습니다.";
            AikokSentenceOrchestrator.evaluate(sentence);
            AikokSentenceIntentAdvisor.advise(sentence);
        } catch (Throwable ignored) {
            // Warmup must never affect the input surface.
        }
        // Warmup intentionally produces probe responses; do not let those affect runtime health.
        AikokEngineHealthMonitor.reset();
        // Nanoseconds divided by 1,000,000 give whole milliseconds, truncated.
        return (System.nanoTime() - startNs) / 1_000_000L;
    }

    /**
     * Evaluates one active string with no candidates, a context window holding only that string
     * and an empty trace. It then passes the response through the confidence and guard policies.
     */
    private static void warmWordShape(String active) {
        AikoRuntimeResponse response = AikokLiveCandidatePath.evaluateWithCompletion(
                active,
                Collections.emptyList(),
                new AikokFlowContextWindow("", active, ""),
                AikokTraceSnapshot.EMPTY,
                24
        );
        AikokSafeConfidencePolicy.classify(active, response);
        AikokRuntimeGuardPolicy.forceCandidateOnly(active, response);
    }
}
