/*
 * Reorders IME candidates by how well each one fits the words typed around the cursor.
 * sentenceFlowScore gives every candidate a score from 0 to 5. Points come from particle endings
 * paired with likely verbs on the right, context nouns on the left, conjunctions and predicates.
 * rerank sorts by that score, keeping the original order on ties, tags scored reasons, and returns
 * at most three renumbered candidates.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Sentence-completion ranker adapter for IME candidate selection. */
public final class AikokSentenceTriggerRanker {
    public static final String BUILD_TAG = "UI147_SENTENCE_TRIGGER_R1";
    private AikokSentenceTriggerRanker() {}

    public static List<AikoRuntimeCandidate> rerank(String active, AikokFlowContextWindow window, List<AikoRuntimeCandidate> candidates) {
        // Null or single-element input is returned as the same list, without renumbering or
        // tagging.
        if (candidates == null || candidates.size() <= 1) return candidates;
        String line = window == null ? (active == null ? "" : active) : window.line;
        ArrayList<Scored> scored = new ArrayList<Scored>();
        int idx = 0;
        for (AikoRuntimeCandidate c : candidates) {
            // Null entries are skipped and take no index, so tie order follows the remaining
            // candidates.
            if (c == null) continue;
            int score = sentenceFlowScore(active, window, c.commitText, line);
            scored.add(new Scored(c, score, idx++));
        }
        Collections.sort(scored, new Comparator<Scored>() {
            @Override public int compare(Scored a, Scored b) {
                // Higher score first; equal scores keep input order, e.g. scores 0, 2, 2 at
                // indexes 0, 1, 2 come out as 1, 2, 0.
                if (a.score != b.score) return b.score - a.score;
                return a.index - b.index;
            }
        });
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        int rank = 1;
        for (Scored s : scored) {
            AikoRuntimeCandidate c = s.candidate;
            String reason = c.reasonCode == null ? "" : c.reasonCode;
            // The tag is added once, so a reason already holding it is not extended again.
            if (s.score > 0 && reason.indexOf(BUILD_TAG) < 0) {
                reason = reason + ":" + BUILD_TAG + ":FLOW_" + s.score;
            }
            // Every returned candidate is rebuilt with rank starting at 1 and the boolean flag set
            // to true.
            out.add(new AikoRuntimeCandidate(c.displayText, c.commitText, reason, true, rank++));
            if (out.size() >= 3) break;
        }
        return out;
    }

    /**
     * Example: left 오늘 학교, candidate 에, right 갔다 scores 2 for 에 with 갔, 1 for 학교 with 에, and 1
     * because 갔다 contains 다, giving 4 before any bonus from the whole line.
     */
    public static int sentenceFlowScore(String active, AikokFlowContextWindow window, String candidate, String line) {
        String c = norm(candidate);
        String l = norm(window == null ? "" : window.left);
        String r = norm(window == null ? "" : window.right);
        String whole = norm(line);
        if (c.length() == 0) return 0;
        // Only the window is consulted; active is ignored, so without a window every score is 0.
        if (isContextless(active, window)) return 0;
        int score = 0;
        // Once the left side ends a sentence, a right side without any predicate fragment forces
        // 0.
        if (endsSentence(l) && !hasSentencePredicate(r)) return 0;
        if (endsWithAny(c, new String[]{"이", "가", "은", "는"}) && hasAny(r, new String[]{"마르", "닳", "있", "없", "되", "하", "간", "갔", "온", "왔"})) score += 2;
        if (endsWithAny(c, new String[]{"을", "를"}) && hasAny(r, new String[]{"먹", "마시", "읽", "보", "사", "굽", "삶", "잡", "찾", "쓰", "막", "열", "닫"})) score += 2;
        if (endsWithAny(c, new String[]{"에", "에서", "으로", "로"}) && hasAny(r, new String[]{"가", "간", "갔", "오", "왔", "있", "없", "도착", "지각", "등교", "출근", "들어"})) score += 2;
        if (hasAny(l, new String[]{"오늘", "내일", "어제", "학교", "집", "회사", "손", "책", "도서", "밥", "물"}) && hasAny(c, new String[]{"에", "에서", "으로", "로", "을", "를"})) score += 1;
        if (hasAny(whole, new String[]{"그리고", "그러나", "그래서", "하지만", "때문", "도록"})) score += 1;
        if (hasSentencePredicate(r) || hasSentencePredicate(whole)) score += 1;
        if (countParticles(whole) >= 2 && hasAny(c, new String[]{"이", "가", "은", "는", "을", "를", "에", "에서"})) score += 1;
        // Caps the sum, which could otherwise reach 9.
        if (score > 5) score = 5;
        return score;
    }

    private static boolean isContextless(String active, AikokFlowContextWindow window) {
        return window == null || (norm(window.left).length() == 0 && norm(window.right).length() == 0);
    }
    private static boolean hasSentencePredicate(String s) {
        String t = norm(s);
        // Matching is by substring, so any text containing 가, 하 or 다 anywhere counts as having a
        // predicate.
        return hasAny(t, new String[]{"다", "요", "니다", "했다", "한다", "되", "하", "있", "없", "가", "오", "먹", "보", "읽", "잡", "막", "들어"});
    }
    private static boolean endsSentence(String s) {
        String t = norm(s);
        return t.endsWith(".") || t.endsWith("?") || t.endsWith("!") || t.endsWith("。") || t.endsWith("다.") || t.endsWith("요.");
    }
    private static int countParticles(String s) {
        String t = norm(s); int n = 0;
        // Counts particle-plus-space occurrences; 으로 followed by a space is counted twice because
        // 로 followed by a space also matches inside it.
        for (String a : new String[]{"이 ", "가 ", "은 ", "는 ", "을 ", "를 ", "에 ", "에서 ", "으로 ", "로 "}) {
            int pos = 0; while ((pos = t.indexOf(a, pos)) >= 0) { n++; pos += a.length(); }
        }
        return n;
    }
    private static boolean endsWithAny(String s, String[] arr) {
        if (s == null || arr == null) return false;
        for (String a : arr) if (a != null && a.length() > 0 && s.endsWith(a)) return true;
        return false;
    }
    private static boolean hasAny(String s, String[] arr) {
        if (s == null || arr == null) return false;
        for (String a : arr) if (a != null && a.length() > 0 && s.contains(a)) return true;
        return false;
    }
    private static String norm(String s) { return s == null ? "" : s.trim().replaceAll("\\s+", " "); }
    private static final class Scored { final AikoRuntimeCandidate candidate; final int score; final int index; Scored(AikoRuntimeCandidate candidate, int score, int index){ this.candidate=candidate; this.score=score; this.index=index; } }
}
