/*
 * Immutable restore outcome: a decision, at most three candidates and an optional auto
 * replacement.
 */
package aiko.rulecore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class AikoRestoreResult {
  public static final int MAX_CANDIDATES = 3;
  public final AikoDecision decision;
  public final List<AikoCandidate> candidates;
  public final String autoReplacement;

  public AikoRestoreResult(AikoDecision decision, List<AikoCandidate> candidates, String autoReplacement) {
    this.decision = Objects.requireNonNull(decision, "decision");
    // Null becomes empty, and the copy is taken before the size check, so four or more candidates
    // throw and the caller's list is not shared.
    ArrayList<AikoCandidate> src = new ArrayList<AikoCandidate>(candidates == null ? Collections.<AikoCandidate>emptyList() : candidates);
    if (src.size() > MAX_CANDIDATES) throw new IllegalArgumentException("max 3 candidates");
    this.candidates = Collections.unmodifiableList(src);
    // The replacement may be null but must never contain the uncertain UI marker.
    if (autoReplacement != null && autoReplacement.contains(AikoCandidate.UNCERTAIN_UI_MARKER)) throw new IllegalArgumentException("autoReplacement must not contain UI marker");
    this.autoReplacement = autoReplacement;
  }
}
