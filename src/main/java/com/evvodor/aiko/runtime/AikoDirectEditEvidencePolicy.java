/*
 * Judges a direct text edit as confirmed learning evidence only when its trimmed result is one of
 * the candidates that were shown.
 */
package com.evvodor.aiko.runtime;

import java.util.List;

/**
 * Decides whether a direct edit counts as confirmed learning evidence.
 */
public final class AikoDirectEditEvidencePolicy {
    private AikoDirectEditEvidencePolicy() {}

    /** True only for a single-token edit of at least two characters whose result matches a shown candidate. */
    public static boolean isConfirmed(String original, String corrected, List<String> shownCandidates) {
        String before = clean(original);
        String after = clean(corrected);
        // Both sides are trimmed first, so " ab" corrected to "ab " counts as no change and
        // returns false.
        if (before.length() < 2 || after.length() < 2 || before.equals(after)) return false;
        // Phrase-level edits are not accepted.
        if (before.indexOf(' ') >= 0 || after.indexOf(' ') >= 0) return false;
        if (shownCandidates != null) {
            for (String candidate : shownCandidates) {
                // Candidates are trimmed too; a null candidate becomes empty and can never match.
                if (after.equals(clean(candidate))) return true;
            }
        }
        return false;
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
