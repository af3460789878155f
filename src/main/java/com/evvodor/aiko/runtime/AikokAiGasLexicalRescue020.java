/*
 * Lexical rescue for an eojeol that the lexicon does not know and for which the earlier stages
 * found nothing: lexicon surfaces one or two jamo edits away, nearest first, at most three, each
 * tagged with its lemma. Known surfaces and inputs with candidates already get nothing.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AikokAiGasLexicalRescue020 {
    public static final String REASON = "AIKOK_020_AIGAS_LEXICAL_RESCUE";

    private AikokAiGasLexicalRescue020() {}

    public static List<AikoRuntimeCandidate> generate(AikoRuntimeRequest req, List<AikoRuntimeCandidate> existing) {
        String active = req.activeText.trim();
        if (active.length() < 2 || !existing.isEmpty() || AikokLemmaLexiconBase.containsSurface(active)) {
            return Collections.emptyList();
        }
        String flat = AikokLemmaLexiconBase.flatJamo(active);
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        for (int d = 1; d <= 2 && out.size() < 3; d++) {
            for (AikokLemmaLexiconBase.Entry e : AikokLemmaLexiconBase.entries()) {
                if (out.size() >= 3) break;
                if (!e.allowCandidate || AikokLemmaLexiconBase.jamoDistance(flat, AikokLemmaLexiconBase.flatJamo(e.surface)) != d) continue;
                double score = 900.0 - d * 100.0;
                String reason = REASON + ":d=" + d + ":lemma=" + e.lemma;
                out.add(new AikoRuntimeCandidate(e.surface, e.surface, reason, true, out.size() + 1, score,
                        AikokCandidateEvidence.fromReason(reason, score)));
            }
        }
        return out;
    }
}
