/*
 * Scores a candidate by the frame it makes with its neighbours alone, without the typed text:
 * the particle fit of the left word with the candidate plus that of the candidate with the right
 * word, each -1, 0 or +1 as AikoSentenceStructureScorer counts them.
 */
package com.evvodor.aiko.runtime;

public final class AikokBlindContextFrameRanker {
    private AikokBlindContextFrameRanker() {}

    public static int score(AikoContextWindow window, String active, String candidate) {
        if (window == null) return 0;
        String left = window.left;
        String lastLeft = left.length() == 0 ? "" : left.substring(left.lastIndexOf(' ') + 1);
        String firstRight = window.right.length() == 0 ? "" : window.right.split(" ")[0];
        return AikoSentenceStructureScorer.pairScore(lastLeft, candidate)
                + AikoSentenceStructureScorer.pairScore(candidate, firstRight);
    }
}
