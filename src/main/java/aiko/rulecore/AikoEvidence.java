/*
 * Immutable evidence item tying a rule to a type, a key and a finite weight. Type and key must be
 * non-blank, or IllegalArgumentException is thrown.
 */
package aiko.rulecore;

import java.util.Objects;

public final class AikoEvidence {
  public final AikoRuleId ruleId;
  public final String evidenceType;
  public final String evidenceKey;
  public final double weight;

  public AikoEvidence(AikoRuleId ruleId, String evidenceType, String evidenceKey, double weight) {
    this.ruleId = Objects.requireNonNull(ruleId, "ruleId");
    this.evidenceType = requireNonBlank(evidenceType, "evidenceType");
    this.evidenceKey = requireNonBlank(evidenceKey, "evidenceKey");
    if (Double.isNaN(weight) || Double.isInfinite(weight)) throw new IllegalArgumentException("bad weight");
    this.weight = weight;
  }

  /**
   * Whitespace-only counts as blank, and the exception message is just the field name, such as
   * "evidenceKey".
   */
  private static String requireNonBlank(String value, String name) {
    if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(name);
    return value;
  }
}
