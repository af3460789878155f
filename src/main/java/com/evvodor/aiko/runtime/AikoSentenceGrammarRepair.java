/*
 * Builds a whole-line grammar preview from the context window's line alone, without looking at any
 * candidate list. preview walks adjacent word pairs and, at the first pair where a particle
 * clashes with the next word's predicate stem, replaces just that word's particle. It then asks
 * AikoSentenceStructureScorer to score the change and keeps the preview only for a positive score.
 * A kept result is marked changed and carries the repaired line as both previewLine and
 * candidateText.
 */
package com.evvodor.aiko.runtime;

/** Context-only sentence grammar repair preview. No bold. No candidate injection. */
public final class AikoSentenceGrammarRepair {
    public static final String BUILD_LINE = "A_FP_UI156P_SENTENCE_GRAMMAR_REPAIR_PREVIEW_ONLY_R1";

    public AikoSentenceRestorePreview preview(AikoContextWindow window, String activeText) {
        if (window == null) return null;
        // clean collapses whitespace runs, so the split below sees single spaces.
        String line = clean(window.line);
        if (line.length() == 0) return null;
        String[] w = line.split("\\s+");
        // A particle fix needs a following word to judge against, so a one-word line produces no
        // preview.
        if (w.length < 2) return null;
        String[] repaired = w.clone();
        String reason = null;
        // Only the first matching pair is repaired, because each rule breaks out of the scan. At a
        // given position the rules are tried in order, so the subject-to-object fix wins. Example:
        // "밥이 먹었다" matches the first rule; the stem "밥" ends in a consonant, giving "밥을 먹었다".
        for (int i = 0; i < w.length - 1; i++) {
            String tok = w[i];
            String next = w[i + 1];
            if (endsSubject(tok) && startsTransitivePredicate(next)) {
                repaired[i] = stem(tok) + objectParticle(stem(tok));
                reason = "UI156P_SENTENCE_GRAMMAR_OBJECT_PARTICLE_PREVIEW_ONLY";
                break;
            }
            // An object particle before a movement stem becomes 에, e.g. "학교를 갔다" becomes "학교에 갔다".
            if (endsObject(tok) && startsMovementPredicate(next)) {
                repaired[i] = stem(tok) + "에";
                reason = "UI156P_SENTENCE_GRAMMAR_PLACE_PARTICLE_PREVIEW_ONLY";
                break;
            }
            if (endsObject(tok) && startsAdjectivePredicate(next)) {
                repaired[i] = stem(tok) + subjectParticle(stem(tok));
                reason = "UI156P_SENTENCE_GRAMMAR_SUBJECT_PARTICLE_PREVIEW_ONLY";
                break;
            }
        }
        // No rule fired, so there is nothing to preview.
        if (reason == null) return null;
        String preview = join(repaired);
        int score = AikoSentenceStructureScorer.scoreRepair(line, preview);
        // A non-positive structure score discards the repair even though a rule matched.
        if (score <= 0) return null;
        return new AikoSentenceRestorePreview(line, preview, activeText, preview, true,
                reason + ":STRUCTURE_SCORE_" + score + ":NO_AUTO:NO_BOLD:NO_CANDIDATE_INJECTION");
    }

    private static boolean endsSubject(String s) { return s != null && (s.endsWith("이") || s.endsWith("가")); }
    private static boolean endsObject(String s) { return s != null && (s.endsWith("을") || s.endsWith("를")); }
    /**
     * Drops the last character, treating it as a one-syllable particle; a null or empty word
     * yields "".
     */
    private static String stem(String s) { return s == null || s.length() == 0 ? "" : s.substring(0, s.length() - 1); }
    private static String objectParticle(String stem) { return hasFinalConsonant(stem) ? "을" : "를"; }
    private static String subjectParticle(String stem) { return hasFinalConsonant(stem) ? "이" : "가"; }

    private static boolean startsTransitivePredicate(String s) {
        return startsAny(s, new String[]{"먹", "읽", "보", "사", "마시", "찾", "쓰", "선택", "만들"});
    }

    private static boolean startsMovementPredicate(String s) {
        return startsAny(s, new String[]{"가", "간", "갈", "갔", "오", "온", "올", "왔", "다니", "도착", "출근", "흐르", "있"});
    }

    private static boolean startsAdjectivePredicate(String s) {
        return startsAny(s, new String[]{"좋", "나쁘", "크", "작", "많", "적", "이상하", "필요하"});
    }

    private static boolean startsAny(String s, String[] arr) {
        String t = clean(s);
        for (String a : arr) if (a != null && a.length() > 0 && t.startsWith(a)) return true;
        return false;
    }

    /**
     * In Unicode, (syllable − 가) mod 28 is the final-consonant index, with 0 meaning none: 사 gives
     * 0 (so 를) and 밥 gives a nonzero index (so 을). Non-syllables and empty stems count as ending
     * in a vowel.
     */
    private static boolean hasFinalConsonant(String stem) {
        if (stem == null || stem.length() == 0) return false;
        char ch = stem.charAt(stem.length() - 1);
        if (ch < '가' || ch > '힣') return false;
        return ((ch - '가') % 28) != 0;
    }

    private static String join(String[] w) {
        StringBuilder b = new StringBuilder();
        for (String x : w) {
            if (b.length() > 0) b.append(' ');
            b.append(clean(x));
        }
        return b.toString().trim();
    }

    private static String clean(String s) { return s == null ? "" : s.trim().replaceAll("\\s+", " "); }
}
