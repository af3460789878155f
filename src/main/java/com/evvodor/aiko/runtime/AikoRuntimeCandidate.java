/*
 * An immutable ranked suggestion with separate display and commit strings, a reason code, an
 * uncertainty flag, and optional score and evidence. The constructors replace null text, reason or
 * evidence with empty values, so readers need no null checks on those fields.
 */
package com.evvodor.aiko.runtime;

public final class AikoRuntimeCandidate {
    public final String displayText;
    public final String commitText;
    public final String reasonCode;
    public final boolean uncertain;
    public final int rank;
    public final double generationScore;
    public final AikokCandidateEvidence evidence;

    public AikoRuntimeCandidate(String displayText, String commitText, String reasonCode, boolean uncertain, int rank) {
        // The score defaults to NaN, meaning no score. Because NaN never equals itself, test it
        // with Double.isNaN. Evidence is derived from the reason code.
        this(displayText, commitText, reasonCode, uncertain, rank, Double.NaN, AikokCandidateEvidence.fromReason(reasonCode, Double.NaN));
    }

    public AikoRuntimeCandidate(String displayText, String commitText, String reasonCode, boolean uncertain, int rank,
                                double generationScore, AikokCandidateEvidence evidence) {
        this.displayText = displayText == null ? "" : displayText;
        this.commitText = commitText == null ? "" : commitText;
        this.reasonCode = reasonCode == null ? "" : reasonCode;
        this.uncertain = uncertain;
        this.rank = rank;
        this.generationScore = generationScore;
        this.evidence = evidence == null ? AikokCandidateEvidence.EMPTY : evidence;
    }
}
