/*
 * Keeps the live runtime candidate-only: whatever a response offers, nothing is committed on its
 * own. The returned response holds the same candidates with no auto-commit text, and HOLD
 * whenever there is a candidate to choose.
 */
package com.evvodor.aiko.runtime;

import aiko.rulecore.AikoDecision;

public final class AikokRuntimeGuardPolicy {
    private AikokRuntimeGuardPolicy() {}

    public static AikoRuntimeResponse forceCandidateOnly(String active, AikoRuntimeResponse response) {
        if (response == null) return new AikoRuntimeResponse(AikoDecision.KEEP);
        if (response.candidates.isEmpty()) return new AikoRuntimeResponse(response.decision);
        return new AikoRuntimeResponse(AikoDecision.HOLD, response.candidates, null);
    }
}
