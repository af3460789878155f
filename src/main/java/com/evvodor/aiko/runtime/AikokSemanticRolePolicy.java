/*
 * Keeps candidates and sentences from breaking the roles around a predicate. score is -2 when the
 * candidate's particle clashes with the predicate to its right, or the left word's particle clashes
 * with the candidate, and 0 otherwise. allowSentence refuses a rewrite that changes more than half
 * of the words (at least one may always change) or has more particle clashes than the original.
 */
package com.evvodor.aiko.runtime;

public final class AikokSemanticRolePolicy {
    private AikokSemanticRolePolicy() {}

    public static int score(AikoContextWindow window, String active, String candidate) {
        String left = window == null ? "" : window.left;
        String right = window == null ? "" : window.right;
        String lastLeft = left.length() == 0 ? "" : left.substring(left.lastIndexOf(' ') + 1);
        String firstRight = right.length() == 0 ? "" : right.split(" ")[0];
        boolean clash = AikoSentenceStructureScorer.pairScore(candidate, firstRight) < 0
                || AikoSentenceStructureScorer.pairScore(lastLeft, candidate) < 0;
        return clash ? -2 : 0;
    }

    public static boolean allowSentence(String original, String sentence, int changes) {
        if (sentence == null || sentence.trim().length() == 0) return false;
        int words = sentence.trim().split("\\s+").length;
        if (changes > Math.max(1, words / 2)) return false;
        return clashes(sentence) <= clashes(original);
    }

    private static int clashes(String line) {
        String[] w = line == null ? new String[0] : line.trim().split("\\s+");
        int n = 0;
        for (int i = 0; i + 1 < w.length; i++) if (AikoSentenceStructureScorer.pairScore(w[i], w[i + 1]) < 0) n++;
        return n;
    }
}
