/*
 * Reorders an existing candidate list by a small integer score. The score checks each candidate's
 * ending against marker substrings in the window's left and right text. Higher scores come first,
 * and ties keep their input order. Each survivor is rebuilt with a fresh 1-based rank, the
 * uncertain flag set, and a context tag added to its reason when the score is positive.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sentence-context ranking.
 *
 * This layer does not generate new candidates. It only reorders the existing
 * candidate pool by checking whether each candidate plausibly connects to the
 * visible left/right context, and keeps at most the top three.
 */
public final class AikoSentenceContextRanker {
    public static final String BUILD_LINE = "A_FP_UI156P_SENTENCE_CONTEXT_RANK_ONLY";

    private AikoSentenceContextRanker() {}

    public static List<AikoRuntimeCandidate> rerank(AikoContextWindow window, List<AikoRuntimeCandidate> candidates) {
        // A null or single-element list is returned as is, so a lone candidate keeps its original
        // rank, flags and reason.
        if (candidates == null || candidates.size() <= 1) return candidates;
        ArrayList<Scored> scored = new ArrayList<Scored>();
        int i = 0;
        for (AikoRuntimeCandidate c : candidates) {
            // Null entries are dropped. The tie-break index counts only non-null candidates.
            if (c == null) continue;
            scored.add(new Scored(c, score(window, c.commitText), i++));
        }
        Collections.sort(scored, new Comparator<Scored>() {
            @Override
            public int compare(Scored a, Scored b) {
                // The subtraction cannot overflow because scores are small non-negative integers.
                // Equal scores fall back to the original position.
                if (a.score != b.score) return b.score - a.score;
                return a.index - b.index;
            }
        });
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        int rank = 1;
        for (Scored s : scored) {
            AikoRuntimeCandidate c = s.candidate;
            String reason = c.reasonCode == null ? "" : c.reasonCode;
            // The tag is added only once, so reranking an already tagged candidate does not stack
            // suffixes.
            if (s.score > 0 && reason.indexOf("UI156P_SENTENCE_CONTEXT") < 0) {
                reason = reason + ":UI156P_SENTENCE_CONTEXT_RANK_" + s.score;
            }
            // The short constructor resets generationScore to NaN and rebuilds evidence from the
            // new reason code.
            out.add(new AikoRuntimeCandidate(c.displayText, c.commitText, reason, true, rank++));
            if (out.size() >= 3) break;
        }
        return out;
    }

    /**
     * Example: candidate "밥을" with right text "먹었다" gains 2. Candidate "갔다" with left text "나는"
     * gains 1 from the topic marker. The left markers are single characters, so any 이 or 가
     * anywhere in the left text matches.
     */
    public static int score(AikoContextWindow window, String candidate) {
        // A null window or null candidate scores 0. A null left or right side simply never matches
        // in containsAny.
        if (window == null || candidate == null) return 0;
        String c = candidate.trim();
        String left = window.left;
        String right = window.right;
        int score = 0;
        if (endsAny(c, new String[]{"을", "를"}) && containsAny(right, new String[]{"먹", "마시", "읽", "보", "사", "찾", "쓰"})) score += 2;
        if (endsAny(c, new String[]{"에", "에서", "으로", "로"}) && containsAny(right, new String[]{"가", "간", "갈", "갔", "오", "온", "올", "왔", "있", "없", "도착", "출근"})) score += 2;
        if (endsAny(c, new String[]{"인가", "인데", "이면", "이었다", "였다"})) score += 1;
        if (containsAny(left, new String[]{"은", "는", "이", "가"}) && endsAny(c, new String[]{"다", "요", "네"})) score += 1;
        if (score > 4) score = 4;
        return score;
    }

    private static boolean endsAny(String s, String[] arr) {
        for (String a : arr) if (s.endsWith(a)) return true;
        return false;
    }

    private static boolean containsAny(String s, String[] arr) {
        if (s == null) return false;
        for (String a : arr) if (a != null && a.length() > 0 && s.contains(a)) return true;
        return false;
    }

    private static final class Scored {
        final AikoRuntimeCandidate candidate;
        final int score;
        final int index;
        Scored(AikoRuntimeCandidate candidate, int score, int index) {
            this.candidate = candidate;
            this.score = score;
            this.index = index;
        }
    }
}
