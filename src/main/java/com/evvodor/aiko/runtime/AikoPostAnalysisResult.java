/*
 * Immutable outcome of one analysis pass: event and explicit-choice counts, the learned pair
 * total, the boundary flags seen, and a non-null audit reason.
 */
package com.evvodor.aiko.runtime;

public final class AikoPostAnalysisResult {
    public static final String BUILD_LINE = "A_FP_UI156P_POST_ANALYSIS_RESULT_R1";

    public final int observedEvents;
    public final int explicitChoices;
    /**
     * AikoPostAnalysisRuntime stores the memory's total after the pass here, not the change; the
     * change appears only in auditReason.
     */
    public final int learnedPairs;
    public final boolean sentenceBoundary;
    public final boolean idleBoundary;
    public final String auditReason;

    public AikoPostAnalysisResult(int observedEvents, int explicitChoices, int learnedPairs,
                                  boolean sentenceBoundary, boolean idleBoundary, String auditReason) {
        this.observedEvents = observedEvents;
        this.explicitChoices = explicitChoices;
        this.learnedPairs = learnedPairs;
        this.sentenceBoundary = sentenceBoundary;
        this.idleBoundary = idleBoundary;
        this.auditReason = auditReason == null ? "" : auditReason;
    }
}
