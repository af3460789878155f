/*
 * Decides whether ranked candidates must be held rather than applied. It holds when input is null
 * or deleting, when a non-raw candidate carries HOLD_ONLY evidence or comes from one of the five
 * listed rules, and when any non-raw candidate remains; only an empty list or raw-only candidates
 * pass.
 */
package aiko.rulecore;

import java.util.ArrayList;
import java.util.List;

public final class SimpleAmbiguityGate implements AikoAmbiguityGate {
    public static final double CLOSE_SCORE_DELTA = 0.12;

    @Override
    public boolean mustHold(AikoInputFrame input, List<AikoCandidate> ranked) {
        if (input == null || input.deleting) return true;
        if (ranked == null || ranked.isEmpty()) return false;

        ArrayList<AikoCandidate> nonRaw = new ArrayList<>();
        for (AikoCandidate c : ranked) {
            // Raw originals never force a hold and are left out of the comparison.
            if (c.rawOriginal) continue;
            if (isHoldOnly(c)) return true;
            if (isHoldRule(c.ruleId)) return true;
            nonRaw.add(c);
        }
        if (nonRaw.isEmpty()) return false;
        if (nonRaw.size() > 1 && Math.abs(nonRaw.get(0).score - nonRaw.get(1).score) < CLOSE_SCORE_DELTA) return true;
        return true;
    }

    private static boolean isHoldOnly(AikoCandidate c) {
        for (AikoEvidence evidence : c.evidence) {
            if ("HOLD_ONLY".equals(evidence.evidenceType)) return true;
        }
        return false;
    }

    private static boolean isHoldRule(AikoRuleId id) {
        switch (id) {
            case RULE_030_FINAL_LOSS_PARTICLE:
            case RULE_040_PARTICLE_ROLE_REPAIR:
            case RULE_050_JAMO_FLOW_REORDER:
            case RULE_060_UNKNOWN_RESCUE_HOLD:
            case RULE_070_PROTECTION_GUARD:
                return true;
            default:
                return false;
        }
    }
}
