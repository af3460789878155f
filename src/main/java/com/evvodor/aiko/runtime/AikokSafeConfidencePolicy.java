/*
 * Classifies a response for the active text. A single top candidate that is a known lexicon
 * surface, one jamo edit from the input and not the input itself, is SAFE_AUTO; a known top
 * candidate that keeps every jamo of the input (a split or joined form) is STRONG; all else HOLD.
 */
package com.evvodor.aiko.runtime;

public final class AikokSafeConfidencePolicy {
    private AikokSafeConfidencePolicy() {}

    public static AikokConfidenceResult classify(String active, AikoRuntimeResponse response) {
        String a = active == null ? "" : active.trim();
        if (response == null || response.candidates.isEmpty() || a.length() == 0) {
            return new AikokConfidenceResult(AikokConfidenceTier.HOLD, null, "NO_CANDIDATE");
        }
        AikoRuntimeCandidate top = response.candidates.get(0);
        String commit = top.commitText.trim();
        if (commit.length() == 0 || commit.equals(a) || !AikokLemmaLexiconBase.containsSurface(commit)) {
            return new AikokConfidenceResult(AikokConfidenceTier.HOLD, top, "UNKNOWN_OR_SAME");
        }
        String from = AikokLemmaLexiconBase.flatJamo(a);
        String to = AikokLemmaLexiconBase.flatJamo(commit);
        if (from.equals(to.replace(" ", "")) || from.replace(" ", "").equals(to)) {
            return new AikokConfidenceResult(AikokConfidenceTier.STRONG, top, "SAME_JAMO");
        }
        if (response.candidates.size() == 1 && AikokLemmaLexiconBase.jamoDistance(from, to) == 1) {
            return new AikokConfidenceResult(AikokConfidenceTier.SAFE_AUTO, top, "ONE_EDIT");
        }
        return new AikokConfidenceResult(AikokConfidenceTier.HOLD, top, "AMBIGUOUS");
    }
}
