/*
 * Reorders Korean candidate texts by adding up small substring cues: particles paired with verb
 * stems, sentence endings, and overlaps between the candidate and its surrounding text. rerank
 * scores against the raw input, while rerankWithFlow scores against a context window's line and
 * adds a bonus from the text to its left and right. Both sort by score, with input order breaking
 * ties, keep the first three, renumber them from one and mark positive evidence in the reason
 * code.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sentence/context trigger evidence helper.
 *
 * <p>Reorders short-sentence Korean candidates using small context-continuity cues and keeps
 * at most three of them.
 */
public final class AikokContextEvidenceRanker {

    /**
     * Appended to the reason codes of candidates that gained score; the literal checked before
     * appending is the same text, so a candidate is tagged only once.
     */
    public static final String BUILD_TAG = "UI147_SENTENCE_TRIGGER_R1";

    private AikokContextEvidenceRanker() {
    }

    /**
     * Returns the given list itself when it is null or has at most one entry; otherwise returns a
     * new list of at most three, which is empty if every entry is null.
     */
    public static List<AikoRuntimeCandidate> rerank(String input, List<AikoRuntimeCandidate> candidates) {
        if (candidates == null || candidates.size() <= 1) return candidates;
        ArrayList<Scored> scored = new ArrayList<Scored>();
        // Advances only for non-null candidates, so index is the position among kept entries and
        // acts as the tie-breaker.
        int idx = 0;
        for (AikoRuntimeCandidate c : candidates) {
            if (c == null) continue;
            scored.add(new Scored(c, evidenceScore(input, c.commitText), idx++));
        }
        Collections.sort(scored, new Comparator<Scored>() {
            @Override
            public int compare(Scored a, Scored b) {
                // Scores stay small, so the subtraction cannot overflow; higher scores come first,
                // then earlier input positions.
                if (a.score != b.score) return b.score - a.score;
                return a.index - b.index;
            }
        });
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        int rank = 1;
        for (Scored s : scored) {
            AikoRuntimeCandidate c = s.candidate;
            String reason = c.reasonCode == null ? "" : c.reasonCode;
            // Only positive scores change the reason, e.g. score 3 turns reason R into
            // R:UI147_SENTENCE_TRIGGER_R1:EVIDENCE_3.
            if (s.score > 0 && reason.indexOf("UI147_SENTENCE_TRIGGER_R1") < 0) {
                reason = reason + ":" + BUILD_TAG + ":EVIDENCE_" + s.score;
            }
            // Builds a new candidate carrying the new rank instead of changing the old one.
            out.add(new AikoRuntimeCandidate(c.displayText, c.commitText, reason, true, rank++));
            if (out.size() >= 3) break;
        }
        return out;
    }

    public static List<AikoRuntimeCandidate> rerankWithFlow(String active, AikokFlowContextWindow window, List<AikoRuntimeCandidate> candidates) {
        if (candidates == null || candidates.size() <= 1) return candidates;
        String ctx = window == null ? active : window.line;
        ArrayList<Scored> scored = new ArrayList<Scored>();
        int idx = 0;
        for (AikoRuntimeCandidate c : candidates) {
            if (c == null) continue;
            int score = evidenceScore(ctx, c.commitText);
            // Evidence and adjacency are each capped at 4, so the combined score runs from 0 to 8.
            if (window != null) score += flowAdjacencyScore(window, c.commitText);
            scored.add(new Scored(c, score, idx++));
        }
        Collections.sort(scored, new Comparator<Scored>() {
            @Override
            public int compare(Scored a, Scored b) {
                if (a.score != b.score) return b.score - a.score;
                return a.index - b.index;
            }
        });
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        int rank = 1;
        for (Scored s : scored) {
            AikoRuntimeCandidate c = s.candidate;
            String reason = c.reasonCode == null ? "" : c.reasonCode;
            if (s.score > 0 && reason.indexOf("UI147_SENTENCE_TRIGGER_R1") < 0) {
                reason = reason + ":" + BUILD_TAG + ":FLOW_EVIDENCE_" + s.score;
            }
            out.add(new AikoRuntimeCandidate(c.displayText, c.commitText, reason, true, rank++));
            if (out.size() >= 3) break;
        }
        return out;
    }

    /**
     * An object particle in the candidate with a verb stem on the right, or a place particle with
     * a motion or existence stem, earns 2 each; a known noun on the left with any particle, or a
     * finished ending on the right, earns 1 each; the total is capped at 4.
     */
    private static int flowAdjacencyScore(AikokFlowContextWindow w, String candidateText) {
        if (w == null) return 0;
        String left = norm(w.left);
        String right = norm(w.right);
        String cand = norm(candidateText);
        int score = 0;
        if (hasAny(cand, new String[]{"을", "를"}) && hasAny(right, new String[]{"먹", "마시", "읽", "보", "사", "굽", "삶", "잡", "찾", "쓰"})) score += 2;
        if (hasAny(cand, new String[]{"에", "에서", "으로", "로"}) && hasAny(right, new String[]{"가", "간", "갔", "오", "왔", "있", "없", "도착", "지각", "등교", "출근"})) score += 2;
        if (hasAny(left, new String[]{"책", "도서", "밥", "물", "학교", "집", "회사", "손"}) && hasAny(cand, new String[]{"을", "를", "에", "에서", "으로", "로"})) score += 1;
        if (hasAny(right, new String[]{"했다", "한다", "했다.", "한다.", "어요", "아요", "네요"})) score += 1;
        if (score > 4) score = 4;
        return score;
    }

    /**
     * Example: input 밥 먹 with candidate 밥을 먹 gets 2 for particle plus verb inside the candidate, 0
     * for endings and 1 because the input has a verb stem and the candidate an object particle, so
     * 3.
     */
    public static int evidenceScore(String input, String candidateText) {
        String ctx = norm(input);
        String c = norm(candidateText);
        if (ctx.length() == 0 || c.length() == 0) return 0;
        int score = 0;
        score += scoreParticlePredicate(c);
        score += scoreEndingShape(c);
        if (hasAny(ctx, new String[]{"먹", "마시", "읽", "보", "사", "구", "굽", "삶", "잡", "찾", "쓰", "열", "닫"})
                && hasAny(c, new String[]{"을 ", "를 ", "을", "를"})) score += 1;
        if (hasAny(ctx, new String[]{"가", "간", "갔", "오", "왔", "있", "없", "머물", "살", "도착", "지각", "등교", "출근"})
                && hasAny(c, new String[]{"에 ", "에서 ", "으로 ", "로 ", "에", "에서"})) score += 1;
        if (hasAny(ctx, new String[]{"부터", "까지", "에서", "에게", "한테"}) && hasAny(c, new String[]{"부터", "까지", "에서", "에게", "한테"})) score += 1;
        if (score > 4) score = 4;
        return score;
    }

    /**
     * Particle and stem only need to occur somewhere in the same candidate, not side by side; the
     * result is 0 to 5.
     */
    private static int scoreParticlePredicate(String s) {
        int score = 0;
        if ((s.contains("을 ") || s.contains("를 ")) && hasAny(s, new String[]{"먹", "마시", "읽", "보", "사", "구", "굽", "삶", "잡", "찾", "쓰"})) score += 2;
        if ((s.contains("에 ") || s.contains("에서 ")) && hasAny(s, new String[]{"가", "간", "갔", "오", "왔", "있", "없", "머물", "도착", "지각", "등교"})) score += 2;
        if ((s.contains("으로 ") || s.contains("로 ")) && hasAny(s, new String[]{"가", "간", "자르", "막", "잡", "밀", "당기", "쓰"})) score += 1;
        return score;
    }

    /**
     * One point for a plain ending and one for a polite ending, so 0 to 2.
     */
    private static int scoreEndingShape(String s) {
        int score = 0;
        if (hasAny(s, new String[]{"했다", "한다", "한다.", "했다.", "였다", "였다.", "되었다", "됐다"})) score += 1;
        if (hasAny(s, new String[]{"습니다", "어요", "아요", "네요", "지요"})) score += 1;
        return score;
    }

    /**
     * A null string or array gives false, and null or empty needles are skipped.
     */
    private static boolean hasAny(String s, String[] needles) {
        if (s == null || needles == null) return false;
        for (String n : needles) {
            if (n != null && n.length() > 0 && s.contains(n)) return true;
        }
        return false;
    }

    private static String norm(String s) { return s == null ? "" : s.trim(); }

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
