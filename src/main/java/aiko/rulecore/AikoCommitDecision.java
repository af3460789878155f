/*
 * Commit outcomes: selected candidate, raw original, nothing kept, or bypass.
 */
package aiko.rulecore;

public enum AikoCommitDecision { COMMIT_SELECTED_CANDIDATE, COMMIT_RAW_ORIGINAL, KEEP_NOTHING_SELECTED, BYPASS_NO_COMMIT }
