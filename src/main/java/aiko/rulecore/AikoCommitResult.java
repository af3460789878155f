/*
 * Immutable commit outcome carrying a decision, the committed text, the chosen candidate and a
 * required reason.
 */
package aiko.rulecore;

import java.util.Objects;

public final class AikoCommitResult {
  public final AikoCommitDecision decision;
  public final String committedText;
  public final AikoCandidate selectedCandidate;
  public final String reason;

  public AikoCommitResult(AikoCommitDecision decision, String committedText, AikoCandidate selectedCandidate, String reason) {
    this.decision = Objects.requireNonNull(decision, "decision");
    // Committed text may be null, but like candidate text it must never contain the uncertain UI
    // marker.
    if (committedText != null && committedText.contains(AikoCandidate.UNCERTAIN_UI_MARKER)) throw new IllegalArgumentException("committed text must not contain UI marker");
    this.committedText = committedText;
    this.selectedCandidate = selectedCandidate;
    this.reason = Objects.requireNonNull(reason, "reason");
  }
}
