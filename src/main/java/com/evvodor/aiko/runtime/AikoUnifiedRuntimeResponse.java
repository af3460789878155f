/*
 * One decision about a single input token from a guard or router runtime: the decision, the
 * cleaned input, optional candidates (never null after construction), a reason code and the
 * source that decided.
 */
package com.evvodor.aiko.runtime;

import aiko.rulecore.AikoDecision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AikoUnifiedRuntimeResponse {
    public final AikoDecision decision;
    public final String input;
    public final List<AikoRuntimeCandidate> candidates;
    public final String reasonCode;
    public final String source;

    public AikoUnifiedRuntimeResponse(AikoDecision decision, String input, List<AikoRuntimeCandidate> candidates,
                                      String reasonCode, String source) {
        this.decision = decision == null ? AikoDecision.KEEP : decision;
        this.input = input == null ? "" : input;
        this.candidates = candidates == null ? Collections.<AikoRuntimeCandidate>emptyList() : new ArrayList<AikoRuntimeCandidate>(candidates);
        this.reasonCode = reasonCode == null ? "" : reasonCode;
        this.source = source == null ? "" : source;
    }
}
