/*
 * Kept for callers that still call this class: evaluate hands the source text unchanged to
 * AikokAiGasEngine020.evaluate and returns its response.
 */
package com.evvodor.aiko.runtime;

/**
 * AIKOK_020 AiGAS orchestrator compatibility wrapper.
 *
 * <p>AiGAS behavior is owned by {@link AikokAiGasEngine020}; this class is only a
 * thin wrapper for existing callers.</p>
 */
public final class AikokSentenceOrchestrator {
    public static final String BUILD_ID = "AIKOK_020_AIGAS_ENGINE_R1_RECOVERED_R1";
    private static final int MAX_OUTPUT = 3;

    private AikokSentenceOrchestrator() {}

    public static AikoRuntimeResponse evaluate(String source) {
        // Delegates directly to the engine.
        return AikokAiGasEngine020.evaluate(source);
    }
}
