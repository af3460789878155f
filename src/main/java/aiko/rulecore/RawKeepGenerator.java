/*
 * Always returns exactly one candidate: the unchanged rawText, marked raw original, scored 0.10,
 * with no evidence.
 */
package aiko.rulecore;

import java.util.Collections;
import java.util.List;

public final class RawKeepGenerator implements AikoRuleGenerator {
    @Override public AikoRuleId ruleId() { return AikoRuleId.RULE_001_RAW_PRESERVE; }
    @Override
    public List<AikoCandidate> generate(AikoInputFrame input, AikoMiniLexView lexicon) {
        return Collections.singletonList(new AikoCandidate(input.rawText, ruleId(), 0.10, null, Collections.emptyList(), true));
    }
}
