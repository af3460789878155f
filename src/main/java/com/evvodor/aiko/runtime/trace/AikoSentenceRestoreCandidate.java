/*
 * Immutable holder for one whole-sentence restore candidate, pairing the text to display and the
 * text to commit with a reason code, a backpointer trace and a candidateOnly flag; null strings
 * become empty, but a null trace stays null.
 */
package com.evvodor.aiko.runtime.trace;

/**
 * 전체 문장 트리맵 복구 후보.
 */
public final class AikoSentenceRestoreCandidate {
    public final String displayText;
    public final String commitText;
    public final String reasonCode;
    public final AikoTraceBackpointer trace;
    public final boolean candidateOnly;

    public AikoSentenceRestoreCandidate(
            String displayText,
            String commitText,
            String reasonCode,
            AikoTraceBackpointer trace,
            boolean candidateOnly
    ) {
        this.displayText = displayText == null ? "" : displayText;
        this.commitText = commitText == null ? "" : commitText;
        this.reasonCode = reasonCode == null ? "" : reasonCode;
        this.trace = trace;
        this.candidateOnly = candidateOnly;
    }
}
