/*
 * Turns an eojeol typed as loose jamo into composed syllables and offers the result as a candidate
 * scored 0.72, but only when composing changed the text and the lexicon knows the composed
 * surface.
 */
package aiko.rulecore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class JamoFlowGenerator implements AikoRuleGenerator {
    @Override
    public AikoRuleId ruleId() { return AikoRuleId.RULE_050_JAMO_FLOW_REORDER; }

    @Override
    public List<AikoCandidate> generate(AikoInputFrame input, AikoMiniLexView lexicon) {
        String t = input.activeEojeol;
        // Mixed or empty input yields no candidates.
        if (!HangulUtil.isPlainJamoSequence(t)) return Collections.emptyList();
        String composed = HangulUtil.composeSimpleJamoSequence(t);
        if (composed.equals(t) || !lexicon.containsSurface(composed)) return Collections.emptyList();
        return Collections.singletonList(new AikoCandidate(composed, ruleId(), 0.72, "¡",
                Arrays.asList(new AikoEvidence(ruleId(), "JAMO_SEQUENCE_COMPOSED", t, 0.72)), false));
    }
}
