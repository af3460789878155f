/*
 * Asks AikoDictionaryCandidateEngine for candidates under the "DOCK_COMPAT" tag and keeps the
 * first three distinct non-blank ones in the engine's order.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Candidate-dock port: returns up to three trimmed, deduplicated dictionary candidates.
 */
public final class CandidateDockPort {
    private CandidateDockPort() {}

    public static List<String> getSafeCandidates(String activeText) {
        ArrayList<String> out = new ArrayList<>();
        List<String> dict = AikoDictionaryCandidateEngine.buildCandidates(activeText, "DOCK_COMPAT");
        if (dict != null) {
            // Nulls and blanks are skipped and repeats are compared after trimming, so [" 가 ",
            // "가", "나", "다", "라"] gives [가, 나, 다]; a null list gives an empty one.
            for (String c : dict) {
                if (c == null) continue;
                String trimmed = c.trim();
                if (trimmed.length() == 0) continue;
                boolean dup = false;
                for (String s : out) if (trimmed.equals(s)) { dup = true; break; }
                if (!dup) out.add(trimmed);
                if (out.size() >= 3) break;
            }
        }
        return out;
    }
}
