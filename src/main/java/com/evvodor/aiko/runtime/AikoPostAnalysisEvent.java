/*
 * Immutable snapshot of one input moment: active eojeol, committed choice, full line, timestamp
 * and three flags. A boundary flag makes it a drain trigger, and the explicit flag with both
 * strings non-empty makes it learnable.
 */
package com.evvodor.aiko.runtime;

/**
 * Typed event for the post-analysis buffer. Strings are trimmed and never null;
 * a non-positive timestamp is replaced by the current time.
 */
public final class AikoPostAnalysisEvent {
    public static final String BUILD_LINE = "A_FP_UI156P_POST_ANALYSIS_EVENT_R1";

    public final String activeEojeol;
    public final String selectedCommit;
    public final String fullLine;
    public final long timestampMs;
    public final boolean explicitUserChoice;
    public final boolean sentenceBoundary;
    public final boolean idleBoundary;

    public AikoPostAnalysisEvent(String activeEojeol, String selectedCommit, String fullLine,
                                 long timestampMs, boolean explicitUserChoice,
                                 boolean sentenceBoundary, boolean idleBoundary) {
        this.activeEojeol = clean(activeEojeol);
        this.selectedCommit = clean(selectedCommit);
        this.fullLine = clean(fullLine);
        this.timestampMs = timestampMs <= 0L ? System.currentTimeMillis() : timestampMs;
        this.explicitUserChoice = explicitUserChoice;
        this.sentenceBoundary = sentenceBoundary;
        this.idleBoundary = idleBoundary;
    }

    /**
     * drainIfTriggered uses this to decide whether to drain; either boundary flag alone suffices.
     */
    public boolean isAnalysisTrigger() {
        return sentenceBoundary || idleBoundary;
    }

    public boolean hasExplicitChoice() {
        // The flag alone is not enough: an eojeol or commit that is empty after trimming, such as
        // "  ", makes this false, so the analyzers skip the event.
        return explicitUserChoice && activeEojeol.length() > 0 && selectedCommit.length() > 0;
    }

    /**
     * Trimming here means every string field is non-null and has no outer whitespace.
     */
    private static String clean(String s) { return s == null ? "" : s.trim(); }
}
