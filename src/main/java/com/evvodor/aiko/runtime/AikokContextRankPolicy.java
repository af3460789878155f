/*
 * Decides when a short input without spaces has several candidates of similar length and cannot be
 * ranked without context, turns that decision into a blocking reason code, and scores a
 * candidate's fit with its neighbouring words.
 */
package com.evvodor.aiko.runtime;

import java.util.List;

public final class AikokContextRankPolicy {
    public static final String BUILD_TAG = "UI147_SENTENCE_TRIGGER_R1";

    private AikokContextRankPolicy() {}

    /**
     * Example: a three-character input with differing candidates of lengths 2, 3 and 4 gives
     * similar 3, so true; an input of one or two characters with two or more candidates is
     * ambiguous outright.
     */
    public static boolean isLikelyContextlessAmbiguity(String input, List<AikoRuntimeCandidate> candidates) {
        String text = input == null ? "" : input.trim();
        if (text.length() == 0) return false;
        if (text.indexOf(' ') >= 0) return false;
        if (candidates == null || candidates.size() < 2) return false;
        if (text.length() <= 2) return true;
        int similar = 0;
        for (AikoRuntimeCandidate c : candidates) {
            if (c == null || c.commitText == null) continue;
            String t = c.commitText.trim();
            if (t.length() == 0 || t.equals(text)) continue;
            if (Math.abs(t.length() - text.length()) <= 1) similar++;
        }
        return similar >= 2 && text.length() <= 4;
    }

    public static String guardReason(String input, List<AikoRuntimeCandidate> candidates) {
        if (isLikelyContextlessAmbiguity(input, candidates)) {
            return BUILD_TAG + ":AMBIG_CONTEXT_REQUIRED_AUTO_BLOCKED";
        }
        return BUILD_TAG + ":CANDIDATE_ONLY_AUTO_BLOCKED";
    }

    /**
     * Adds 1 for each rule whose ending and neighbouring words match, so the hint is 0 to 3; null
     * arguments count as empty.
     */
    public static int contextRankHint(String leftContext, String rightContext, String candidateText) {
        String l = leftContext == null ? "" : leftContext;
        String r = rightContext == null ? "" : rightContext;
        String c = candidateText == null ? "" : candidateText;
        if (c.length() == 0) return 0;
        int hint = 0;
        if (c.endsWith("하다") && (r.contains("했다") || r.contains("한다") || l.contains("매우") || l.contains("정말"))) hint += 1;
        if ((c.endsWith("에") || c.endsWith("에서")) && (r.contains("가") || r.contains("갔다") || r.contains("있") || r.contains("오"))) hint += 1;
        if ((c.endsWith("을") || c.endsWith("를")) && (r.contains("먹") || r.contains("보") || r.contains("사") || r.contains("읽"))) hint += 1;
        return hint;
    }
}
