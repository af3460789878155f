/*
 * AiGAS sentence evaluation: the whole-sentence beam of AikokSentenceIntentEngine, its alternative
 * sentences (at most three) given as runtime candidates, HOLD when there is one, else KEEP.
 */
package com.evvodor.aiko.runtime;

import aiko.rulecore.AikoDecision;

import java.util.ArrayList;

public final class AikokAiGasEngine020 {
    private AikokAiGasEngine020() {}

    public static AikoRuntimeResponse evaluate(String source) {
        AikokIntentResult result = AikokSentenceIntentEngine.evaluate(source);
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        for (AikokIntentPath p : result.alternatives()) {
            if (out.size() >= 3) break;
            out.add(new AikoRuntimeCandidate(p.sentence, p.sentence, "AIKOK_020_AIGAS_SENTENCE:HOLD", true, out.size() + 1,
                    p.score, AikokCandidateEvidence.fromReason("AIKOK_020_AIGAS_SENTENCE", p.score)));
        }
        return new AikoRuntimeResponse(out.isEmpty() ? AikoDecision.KEEP : AikoDecision.HOLD, out, null);
    }
}
