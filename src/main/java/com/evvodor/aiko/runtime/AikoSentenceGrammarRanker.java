/*
 * Reorders an existing candidate list by a bounded grammar score. rerankBounded scores each
 * non-null candidate's trimmed commit text with score and sorts by score, highest first, using
 * original position to break ties. It then rebuilds each candidate with a fresh 1-based rank, tags
 * the reason code when the score is positive, and cuts the list to a limit. score adds fixed
 * points for particle and predicate patterns linking the active text, the candidate and the
 * nearest left and right context, adds two external policy scores, and clamps the sum to 0..10.
 * Candidates are only reordered, rebuilt or dropped, never added.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** Tiny Korean syntax rank gate. It only reranks existing candidates. */
public final class AikoSentenceGrammarRanker {
    public static final String BUILD_LINE = "A_FP_UI156P_SENTENCE_GRAMMAR_RANK_ONLY";

    private AikoSentenceGrammarRanker() {
    }

    /**
     * Keeps at most three candidates; the sentence module calls this after context reranking.
     */
    public static List<AikoRuntimeCandidate> rerank(AikoContextWindow window, String activeText, List<AikoRuntimeCandidate> candidates) {
        return rerankBounded(window, activeText, candidates, 3);
    }

    /**
     * Uses the same scoring but keeps up to twelve candidates.
     */
    public static List<AikoRuntimeCandidate> rerankForSentence(AikoContextWindow window, String activeText, List<AikoRuntimeCandidate> candidates) {
        return rerankBounded(window, activeText, candidates, 12);
    }

    private static List<AikoRuntimeCandidate> rerankBounded(AikoContextWindow window, String activeText, List<AikoRuntimeCandidate> candidates, int limit) {
        // A null list or a list with one entry comes back as the same list object, so these get no
        // rank renumbering, no reason tagging and no null removal.
        if (candidates == null || candidates.size() <= 1) return candidates;
        ArrayList<Scored> scored = new ArrayList<Scored>();
        int i = 0;
        Iterator<AikoRuntimeCandidate> iterator = candidates.iterator();
        while (iterator.hasNext()) {
            AikoRuntimeCandidate c = iterator.next();
            // Null entries are dropped and take no index, so tie-breaking follows the order of the
            // remaining candidates.
            if (c == null) continue;
            String commit = c.commitText == null ? "" : c.commitText.trim();
            int grammar = score(window, activeText, commit);
            scored.add(new Scored(c, grammar, i++));
        }
        Collections.sort(scored, new Comparator<Scored>() {
            @Override
            public int compare(Scored a, Scored b) {
                // Higher score comes first, and equal scores keep input order through index.
                // Scores are clamped to 0..10 and indexes are small, so the subtractions cannot
                // overflow.
                if (a.score != b.score) return b.score - a.score;
                return a.index - b.index;
            }
        });
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        int rank = 1;
        for (Scored s : scored) {
            AikoRuntimeCandidate c = s.candidate;
            String reason = c.reasonCode == null ? "" : c.reasonCode;
            // The tag is added only for a positive score and only if no UI156P_SENTENCE_GRAMMAR
            // marker is present, so repeated passes do not stack tags; e.g. reason "CTX" with
            // score 4 becomes "CTX:UI156P_SENTENCE_GRAMMAR_RANK_4".
            if (s.score > 0 && reason.indexOf("UI156P_SENTENCE_GRAMMAR") < 0) {
                reason = reason + ":UI156P_SENTENCE_GRAMMAR_RANK_" + s.score;
            }
            // A new candidate is built instead of changing the input; it keeps the display text,
            // commit text, generation score and evidence, with the new rank.
            out.add(new AikoRuntimeCandidate(c.displayText, c.commitText, reason, true, rank++, c.generationScore, c.evidence));
            // A limit below 1 still yields one entry; with limit 3 and five scored candidates, the
            // two lowest are dropped.
            if (out.size() >= Math.max(1, limit)) break;
        }
        return out;
    }

    /**
     * Points from independent rules are summed, so several rules can fire for one candidate. The
     * local rules use the trimmed candidate, while the external scores receive it untrimmed.
     */
    public static int score(AikoContextWindow window, String activeText, String candidate) {
        String active = activeText == null ? "" : activeText.trim();
        String c = candidate == null ? "" : candidate.trim();
        // An empty candidate or one equal to the trimmed active text scores 0 before any rule or
        // external score runs, so the raw typed text never earns points against itself.
        if (c.length() == 0 || c.equals(active)) return 0;
        int score = 0;
        // These rules reward direct corrections of the typed ending: active "학생이가" with candidate
        // "학생인가" gets 5, and an active text ending in 인대 or 이대 gets 4 when the candidate swaps
        // that ending for 인데.
        if (active.endsWith("이가") && c.equals(active.substring(0, active.length() - 2) + "인가")) score += 5;
        if ((active.endsWith("인대") || active.endsWith("이대")) && c.equals(active.substring(0, active.length() - 2) + "인데")) score += 4;
        if (active.endsWith("이냐") && c.equals(active.substring(0, active.length() - 2) + "이냐")) score += 1;
        String left = window == null ? "" : safe(window.left);
        String right = window == null ? "" : safe(window.right);
        // lastLeft is the final whitespace-separated word of the left context, used for
        // particle-then-predicate checks; e.g. left "밥을" with candidate "먹었다" gets 3.
        String lastLeft = lastEojeol(left);
        if (endsAny(c, new String[]{"인가", "인데", "이면", "이라면", "이었다", "였다"})) score += 2;
        // Penalises a candidate that keeps the same 이가 ending the active text already has.
        if (endsAny(c, new String[]{"이가"}) && active.endsWith("이가")) score -= 2;
        // Right-context rules reward a candidate whose particle fits the predicate that follows;
        // e.g. candidate "밥을" before right text "먹었다" gets 2.
        if (endsAny(c, new String[]{"을", "를"}) && startsAny(right, new String[]{"먹", "마시", "읽", "보", "사", "찾", "쓰", "만들", "선택"})) score += 2;
        if (endsAny(c, new String[]{"에", "에서", "으로", "로"}) && startsAny(right, new String[]{"가", "간", "갈", "갔", "오", "온", "올", "왔", "있", "없", "도착", "출근", "흐르"})) score += 2;
        if (endsAny(c, new String[]{"은", "는", "이", "가"}) && startsAny(right, new String[]{"되", "하", "있", "없", "좋", "나쁘", "크", "작"})) score += 1;
        if (endsAny(lastLeft, new String[]{"을", "를"}) && startsAny(c, new String[]{"먹", "마시", "읽", "보", "사", "찾", "쓰", "만들", "선택", "사용", "확인", "검토", "작성", "수정"})) score += 3;
        if (endsAny(lastLeft, new String[]{"에"}) && startsAny(c, new String[]{"가", "간", "갔", "오", "온", "왔", "도착", "출근", "등교"})) score += 3;
        if (endsAny(lastLeft, new String[]{"에서"}) && startsAny(c, new String[]{"공부", "일하", "근무", "운동", "연구", "작업", "만나"})) score += 3;
        if (endsAny(lastLeft, new String[]{"은", "는", "이", "가"}) && startsAny(c, new String[]{"되", "됐", "있", "없", "좋", "나쁘", "크", "작", "열리", "닫히", "발생", "나타나"})) score += 2;
        if (endsAny(lastLeft, new String[]{"은", "는", "이", "가"}) && endsAny(c, new String[]{"다", "요", "네", "었다", "였다"})) score += 1;
        // The clamp below is applied after these external scores are added, so the total always
        // stays within 0..10.
        score += AikokBlindContextFrameRanker.score(window, activeText, candidate);
        score += AikokSemanticRolePolicy.score(window, activeText, candidate);
        if (score < 0) score = 0;
        if (score > 10) score = 10;
        return score;
    }

    public static boolean hasGrammarEvidence(AikoContextWindow window, String activeText, String candidate) {
        return score(window, activeText, candidate) > 0;
    }

    private static String safe(String s) { return s == null ? "" : s.trim(); }

    private static boolean endsAny(String s, String[] arr) {
        if (s == null) return false;
        // Null or empty suffixes are skipped, so they never match every string.
        for (String a : arr) if (a != null && a.length() > 0 && s.endsWith(a)) return true;
        return false;
    }

    private static boolean startsAny(String s, String[] arr) {
        if (s == null) return false;
        // Only the tested string is trimmed, so leading spaces in the right context do not block a
        // prefix match.
        String t = s.trim();
        for (String a : arr) if (a != null && a.length() > 0 && t.startsWith(a)) return true;
        return false;
    }

    /**
     * Returns "" for null or blank input. Otherwise trimming first keeps split from producing a
     * leading empty token, and the last element is the last word.
     */
    private static String lastEojeol(String s) {
        if (s == null) s = "";
        s = s.trim();
        if (s.length() == 0) return "";
        String[] w = s.split("\\s+");
        return w.length == 0 ? "" : w[w.length - 1];
    }

    /**
     * Pairs a candidate with its grammar score and its position among the non-null inputs, for the
     * tie-broken sort.
     */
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
