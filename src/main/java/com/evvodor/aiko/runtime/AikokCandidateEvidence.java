/*
 * Why a candidate exists: the layer that generated it, a short trace summary, the context it was
 * judged in and its score. fromReason reads the layer from the reason code's first segment.
 */
package com.evvodor.aiko.runtime;

public final class AikokCandidateEvidence {
    public static final AikokCandidateEvidence EMPTY = new AikokCandidateEvidence("", "", "", Double.NaN);

    public final String generationLayer;
    public final String traceSummary;
    public final String context;
    public final double score;

    public AikokCandidateEvidence(String generationLayer, String traceSummary, String context, double score) {
        this.generationLayer = generationLayer == null ? "" : generationLayer;
        this.traceSummary = traceSummary == null ? "" : traceSummary;
        this.context = context == null ? "" : context;
        this.score = score;
    }

    public static AikokCandidateEvidence fromReason(String reasonCode, double score) {
        String reason = reasonCode == null ? "" : reasonCode;
        if (reason.length() == 0) return EMPTY;
        int cut = reason.indexOf(':');
        int under = reason.indexOf('_');
        if (under > 0 && (cut < 0 || under < cut)) cut = under;
        return new AikokCandidateEvidence(cut > 0 ? reason.substring(0, cut) : reason, reason, "", score);
    }
}
