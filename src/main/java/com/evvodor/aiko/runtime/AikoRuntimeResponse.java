/*
 * An immutable evaluation result holding a decision, a candidate list and optional auto-commit
 * text. Null inputs become KEEP and an empty list.
 */
package com.evvodor.aiko.runtime;

import aiko.rulecore.AikoDecision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AikoRuntimeResponse {
    public final AikoDecision decision;
    public final List<AikoRuntimeCandidate> candidates;
    public final String autoCommitText;

    public AikoRuntimeResponse(AikoDecision decision) {
        this(decision, Collections.<AikoRuntimeCandidate>emptyList(), null);
    }

    public AikoRuntimeResponse(AikoDecision decision, List<AikoRuntimeCandidate> candidates, String autoCommitText) {
        this.decision = decision == null ? AikoDecision.KEEP : decision;
        // The list is copied, so the caller's list can change afterwards without affecting this
        // response.
        this.candidates = candidates == null ? Collections.<AikoRuntimeCandidate>emptyList() : new ArrayList<AikoRuntimeCandidate>(candidates);
        // Left nullable; the facade's ranked responses always pass null.
        this.autoCommitText = autoCommitText;
    }

}
