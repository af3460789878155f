/*
 * Turns an input frame, candidates and a deleting flag into a restore result.
 */
package aiko.rulecore;

import java.util.List;

public interface AikoDecisionGate {
  AikoRestoreResult decide(AikoInputFrame input, List<AikoCandidate> candidates, boolean deleting);
}
