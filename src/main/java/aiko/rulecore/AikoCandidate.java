/*
 * Immutable correction candidate holding text, rule, score, optional UI marker, evidence and a
 * raw-original flag. Construction rejects null text or rule, text containing the uncertain marker,
 * NaN or infinite scores, and a non-raw candidate with no evidence.
 */
package aiko.rulecore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class AikoCandidate {
  public static final String UNCERTAIN_UI_MARKER = "¡";

  public final String text;
  public final AikoRuleId ruleId;
  public final double score;
  public final String uiMarker;
  public final List<AikoEvidence> evidence;
  public final boolean rawOriginal;

  public AikoCandidate(String text, AikoRuleId ruleId, double score, String uiMarker, List<AikoEvidence> evidence, boolean rawOriginal) {
    this.text = requireNoMarker(Objects.requireNonNull(text, "text"));
    this.ruleId = Objects.requireNonNull(ruleId, "ruleId");
    if (Double.isNaN(score) || Double.isInfinite(score)) throw new IllegalArgumentException("bad score");
    this.score = score;
    this.uiMarker = uiMarker;
    // A null list becomes empty; otherwise the caller's list is copied and wrapped unmodifiable,
    // so later edits to it do not reach the candidate.
    this.evidence = evidence == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<AikoEvidence>(evidence));
    this.rawOriginal = rawOriginal;
    if (!rawOriginal && this.evidence.isEmpty()) throw new IllegalArgumentException("non-raw candidate requires evidence");
  }

  private static String requireNoMarker(String value) {
    if (value.contains(UNCERTAIN_UI_MARKER)) throw new IllegalArgumentException("candidate text must not contain UI marker");
    return value;
  }

  public String displayText() { return text; }
}
