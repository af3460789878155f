/*
 * Scores how well each word's particle fits the predicate after it, from the lemma lexicon's role
 * tags: an object particle before a transitive verb, 에 before a movement verb and a subject
 * particle before an intransitive verb or adjective fit (+1); an object particle before an
 * intransitive verb or adjective clashes (-1). scoreRepair is the repaired line's total less the
 * original's, so a repair that fixes one clash scores 2 and one that adds a clash goes negative.
 */
package com.evvodor.aiko.runtime;

public final class AikoSentenceStructureScorer {
    private AikoSentenceStructureScorer() {}

    public static int scoreRepair(String line, String repaired) {
        return lineScore(repaired) - lineScore(line);
    }

    static int lineScore(String line) {
        String[] w = line == null ? new String[0] : line.trim().split("\\s+");
        int score = 0;
        for (int i = 0; i + 1 < w.length; i++) score += pairScore(w[i], w[i + 1]);
        return score;
    }

    /** Fit of the particle ending word with the predicate that starts next. */
    static int pairScore(String word, String next) {
        String w = word == null ? "" : word.trim();
        if (w.length() < 2) return 0;
        AikokLemmaLexiconBase.Entry p = predicateEntry(next);
        if (p == null) return 0;
        boolean transitive = p.hasTag("TRANSITIVE");
        boolean stative = p.hasTag("INTRANSITIVE") || p.pos.equals("VA");
        if (w.endsWith("을") || w.endsWith("를")) return transitive ? 1 : (stative ? -1 : 0);
        if (w.endsWith("에")) return p.hasTag("MOVEMENT") ? 1 : 0;
        if (w.endsWith("이") || w.endsWith("가")) return stative && !transitive ? 1 : 0;
        return 0;
    }

    /** The lexicon entry of a predicate form: the form itself, else the longest prefix plus 다. */
    static AikokLemmaLexiconBase.Entry predicateEntry(String form) {
        String f = form == null ? "" : form.trim();
        AikokLemmaLexiconBase.Entry e = AikokLemmaLexiconBase.get(f);
        for (int k = f.length() - 1; (e == null || !isPredicate(e)) && k > 0; k--) {
            e = AikokLemmaLexiconBase.get(f.substring(0, k) + "다");
        }
        return e != null && isPredicate(e) ? e : null;
    }

    private static boolean isPredicate(AikokLemmaLexiconBase.Entry e) {
        return e.pos.startsWith("V");
    }
}
