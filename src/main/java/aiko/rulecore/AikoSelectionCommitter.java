/*
 * Turns a restore result and an optional user selection into the text to commit. A non-negative
 * index is checked first and must fall inside the candidate list, or an IllegalArgumentException
 * is thrown. Without a selection, a bypass commits nothing and an empty raw text with no
 * candidates keeps nothing. Every other case commits the raw original, with null read as empty.
 */
package aiko.rulecore;

import java.util.Objects;

/**
 * Policy object for RULE_120: decides what is committed after a restore result.
 */
public final class AikoSelectionCommitter {
    public AikoCommitResult resolve(AikoRestoreResult result, int selectedIndex, String rawOriginal) {
        Objects.requireNonNull(result, "result");
        String raw = rawOriginal == null ? "" : rawOriginal;
        // Any negative index, such as -1, means nothing was selected.
        if (selectedIndex >= 0) {
            if (selectedIndex >= result.candidates.size()) throw new IllegalArgumentException("selected index out of range");
            AikoCandidate selected = result.candidates.get(selectedIndex);
            return new AikoCommitResult(AikoCommitDecision.COMMIT_SELECTED_CANDIDATE, selected.text, selected,
                    "user selected candidate; HOLD cleared by explicit selection");
        }
        if (result.decision == AikoDecision.BYPASS) {
            return new AikoCommitResult(AikoCommitDecision.BYPASS_NO_COMMIT, null, null,
                    "bypass result leaves commit to host input path");
        }
        if (raw.isEmpty() && result.candidates.isEmpty()) {
            return new AikoCommitResult(AikoCommitDecision.KEEP_NOTHING_SELECTED, raw, null,
                    "no selection and no raw text");
        }
        return new AikoCommitResult(AikoCommitDecision.COMMIT_RAW_ORIGINAL, raw, null,
                "no candidate selected; raw original is committed/preserved");
    }
}
