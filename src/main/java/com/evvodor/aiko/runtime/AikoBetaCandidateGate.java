/*
 * Rank-only gate for sentence candidates: it never adds or reorders, it only drops null and blank
 * candidates, those equal to the typed text and repeats of an earlier commit text.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class AikoBetaCandidateGate {
    private AikoBetaCandidateGate() {}

    public static List<AikoRuntimeCandidate> filterRankOnly(String active, List<AikoRuntimeCandidate> candidates) {
        String a = active == null ? "" : active.trim();
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        HashSet<String> seen = new HashSet<String>();
        for (AikoRuntimeCandidate c : candidates) {
            String commit = c == null ? "" : c.commitText.trim();
            if (commit.length() == 0 || commit.equals(a) || !seen.add(commit)) continue;
            out.add(c);
        }
        return out;
    }
}
