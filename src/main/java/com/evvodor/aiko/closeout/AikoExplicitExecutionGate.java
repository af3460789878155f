/*
 * Decides whether a candidate text may be handed off: HANDOFF_ALLOWED only when the explicit
 * request flag is true, HOLD otherwise, with the candidate carried as payload either way.
 */
package com.evvodor.aiko.closeout;

/**
 * Aiko explicit-argument gate.
 *
 * Handoff is allowed only on an explicit user execution request; automatic execution is never
 * allowed.
 */
public final class AikoExplicitExecutionGate {
    public enum Decision { HOLD, HANDOFF_ALLOWED }
    public static final class Result {
        public final Decision decision;
        public final String payload;
        public final boolean automaticExecutionAllowed;
        Result(Decision decision, String payload) {
            this.decision=decision;
            this.payload=payload==null?"":payload;
            // Fixed to false for every result, whatever the decision.
            this.automaticExecutionAllowed=false;
        }
    }

    public Result evaluate(String candidate, boolean explicitUserExecutionRequest) {
        if (!explicitUserExecutionRequest) return new Result(Decision.HOLD, candidate);
        return new Result(Decision.HANDOFF_ALLOWED, candidate);
    }
}
