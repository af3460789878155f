/*
 * Decides, from an input frame and its candidates, whether input must be held.
 */
package aiko.rulecore;

import java.util.List;

public interface AikoAmbiguityGate {
  boolean mustHold(AikoInputFrame input, List<AikoCandidate> candidates);
}
