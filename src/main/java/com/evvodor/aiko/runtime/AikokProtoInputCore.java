package com.evvodor.aiko.runtime;

import aiko.rulecore.AikoDecision;

import java.util.Collections;
import java.util.List;

/**
 * Facade for the AiKo-k proto input-analysis core.
 *
 * This class is deterministic and side-effect free.
 */
public final class AikokProtoInputCore {

    private AikokProtoInputCore() {}

    public enum Decision { PROTECT, KEEP, HOLD, AUTO }

    /** Scored candidate text with its reason. */
    public static final class Candidate {
        public final String text;
        public final int score;
        public final String reason;

        public Candidate(String text, int score, String reason) {
            this.text = text == null ? "" : text;
            this.score = score;
            this.reason = reason == null ? "" : reason;
        }
    }

    public static final class TraceDecision {
        public final Decision decision;
        public final List<Candidate> candidates;

        public TraceDecision(Decision decision, List<Candidate> candidates) {
            this.decision = decision == null ? Decision.KEEP : decision;
            this.candidates = candidates == null ? Collections.<Candidate>emptyList() : candidates;
        }
    }

    /** Always keeps the raw input and produces no candidates. */
    public static TraceDecision evaluate(String raw, boolean boundary) {
        return new TraceDecision(Decision.KEEP, Collections.<Candidate>emptyList());
    }

    /** Always returns a KEEP response. */
    public static AikoRuntimeResponse evaluateForRuntime(String rawText, String activeText) {
        return new AikoRuntimeResponse(AikoDecision.KEEP);
    }
}
