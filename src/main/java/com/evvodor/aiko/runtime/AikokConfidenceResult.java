/* The tier that AikokSafeConfidencePolicy gave a response, with the candidate it judged. */
package com.evvodor.aiko.runtime;

public final class AikokConfidenceResult {
    public final AikokConfidenceTier tier;
    public final AikoRuntimeCandidate candidate;
    public final String reason;

    public AikokConfidenceResult(AikokConfidenceTier tier, AikoRuntimeCandidate candidate, String reason) {
        // A null tier falls back to HOLD, so a result built without one is never read as STRONG or
        // SAFE_AUTO.
        this.tier = tier == null ? AikokConfidenceTier.HOLD : tier;
        this.candidate = candidate;
        this.reason = reason == null ? "" : reason;
    }

    public String commitText() {
        // Null when no candidate was judged, as in the NO_CANDIDATE result of the confidence
        // policy.
        return candidate == null ? null : candidate.commitText;
    }
}
