/*
 * Rescores a candidate from its evidence. Raw originals get a fixed 0.10. Other candidates get an
 * importance-weighted mean of their weights, each clamped to 0..1. That mean is lifted to a
 * per-rule floor and capped at a per-rule ceiling, then capped by hold-only evidence or banded by
 * protected near-match evidence. The input and lexicon arguments are not read.
 */
package aiko.rulecore;

public final class AikoEvidenceScorer implements AikoScorer {
  @Override
  public AikoCandidate score(AikoCandidate candidate, AikoInputFrame input, AikoMiniLexView lexicon) {
    // Raw originals keep their evidence but lose their UI marker.
    if (candidate.rawOriginal) {
      return new AikoCandidate(candidate.text, candidate.ruleId, 0.10, null, candidate.evidence, true);
    }
    if (candidate.evidence.isEmpty()) throw new IllegalArgumentException("non-raw candidate requires evidence");
    boolean hasPrimary = false;
    double weighted = 0.0, total = 0.0;
    boolean holdOnly = false, protectedNearMiss = false;
    for (AikoEvidence e : candidate.evidence) {
      // At least one item must carry the candidate's own rule id; the check runs after the loop.
      if (e.ruleId == candidate.ruleId) hasPrimary = true;
      if ("HOLD_ONLY".equals(e.evidenceType)) holdOnly = true;
      if ("PROTECTED_TARGET_NEAR_MATCH".equals(e.evidenceType)) protectedNearMiss = true;
      double w = clamp(e.weight, 0.0, 1.0);
      double importance = evidenceImportance(e.evidenceType);
      weighted += w * importance;
      total += importance;
    }
    if (!hasPrimary) throw new IllegalArgumentException("candidate evidence lacks primary rule id: " + candidate.ruleId);
    // Every importance is positive, so total is zero only with no evidence, which was rejected
    // above. Example: FORM_DISTANCE weight 0.9 (importance 1.15) and an unknown type with weight
    // 0.5 (0.75) give (1.035+0.375)/1.90 ≈ 0.742.
    double base = total == 0.0 ? candidate.score : (weighted / total);
    double ruleFloor = ruleFloor(candidate.ruleId);
    double ruleCeil = ruleCeil(candidate.ruleId);
    // Example for RULE_030: a base of 0.40 is lifted to the floor 0.62, which lies inside
    // 0.05..0.82, so the score is 0.62. A base of 0.90 would be cut to 0.82.
    double normalized = clamp(Math.max(base, ruleFloor), 0.05, ruleCeil);
    if (holdOnly) normalized = Math.min(normalized, 0.70);
    // Applied after the hold-only cap, this forces the score into 0.54..0.68; for example 0.75
    // becomes 0.68 and 0.50 becomes 0.54.
    if (protectedNearMiss) normalized = Math.min(Math.max(normalized, 0.54), 0.68);
    return new AikoCandidate(candidate.text, candidate.ruleId, normalized, candidate.uiMarker, candidate.evidence, false);
  }
  private static double evidenceImportance(String type) {
    if ("HOLD_ONLY".equals(type)) return 0.15;
    if ("PROTECTED_TARGET_NEAR_MATCH".equals(type)) return 1.20;
    if ("JAMO_EDIT_DISTANCE".equals(type)) return 1.00;
    if ("FINAL_OR_IEUNG_FLOW".equals(type)) return 1.10;
    if ("INTRANSITIVE_PREDICATE_NEEDS_SUBJECT".equals(type)) return 1.00;
    if ("JAMO_SEQUENCE_COMPOSED".equals(type)) return 1.00;
    if ("FORM_DISTANCE".equals(type)) return 1.15;
    if ("JAMO_MULTISET_NEAR".equals(type)) return 1.05;
    if ("SYLLABLE_FLOW_NEAR".equals(type)) return 1.00;
    return 0.75;
  }
  private static double ruleFloor(AikoRuleId id) {
    switch (id) { case RULE_030_FINAL_LOSS_PARTICLE: return 0.62; case RULE_040_PARTICLE_ROLE_REPAIR: return 0.58; case RULE_050_JAMO_FLOW_REORDER: return 0.60; case RULE_060_UNKNOWN_RESCUE_HOLD: return 0.45; case RULE_070_PROTECTION_GUARD: return 0.50; default: return 0.05; }
  }
  private static double ruleCeil(AikoRuleId id) {
    switch (id) { case RULE_030_FINAL_LOSS_PARTICLE: return 0.82; case RULE_040_PARTICLE_ROLE_REPAIR: return 0.78; case RULE_050_JAMO_FLOW_REORDER: return 0.78; case RULE_060_UNKNOWN_RESCUE_HOLD: return 0.66; case RULE_070_PROTECTION_GUARD: return 0.70; default: return 0.95; }
  }
  private static double clamp(double v, double lo, double hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
