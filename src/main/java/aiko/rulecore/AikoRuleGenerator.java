/*
 * Contract for candidate producers, each tagging its proposals with its rule id.
 */
package aiko.rulecore;

import java.util.List;

/** Candidate generators. Generators propose; they do not commit. */
public interface AikoRuleGenerator {
    AikoRuleId ruleId();
    List<AikoCandidate> generate(AikoInputFrame input, AikoMiniLexView lexicon);
}
