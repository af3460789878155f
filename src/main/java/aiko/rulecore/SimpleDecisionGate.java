/*
 * Returns KEEP when deleting or when no candidate is non-raw, with null treated as an empty list,
 * and HOLD otherwise; the ranked list is passed through with a null third argument.
 */
package aiko.rulecore;

import java.util.Collections;
import java.util.List;

public final class SimpleDecisionGate implements AikoDecisionGate {
    @Override
    public AikoRestoreResult decide(AikoInputFrame input, List<AikoCandidate> ranked, boolean ambiguityHold) {
        List<AikoCandidate> safe = ranked == null ? Collections.<AikoCandidate>emptyList() : ranked;
        if (input != null && input.deleting) return new AikoRestoreResult(AikoDecision.KEEP, safe, null);
        boolean hasNonRaw = false;
        for (AikoCandidate c : safe) if (!c.rawOriginal) { hasNonRaw = true; break; }
        if (!hasNonRaw) return new AikoRestoreResult(AikoDecision.KEEP, safe, null);
        return new AikoRestoreResult(AikoDecision.HOLD, safe, null);
    }
}
