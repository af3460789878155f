/*
 * Proposes noun-plus-particle spellings whose jamo decomposition, after
 * HangulUtil.removeSilentIeungBeforeVowel, equals the raw word's decomposition. It needs the full
 * AikoMiniLex and tries each of the four particles that a noun entry lists as compatible. Every
 * match gets a fixed 0.76 score and one evidence record as a non-raw candidate.
 */
package aiko.rulecore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** RULE_030: missing final consonant / restored ㅇ receiver-particle repair. */
public final class FinalLossParticleGenerator implements AikoRuleGenerator {
    private static final String[] PARTICLES = {"이", "을", "은", "에"};

    @Override public AikoRuleId ruleId() { return AikoRuleId.RULE_030_FINAL_LOSS_PARTICLE; }

    @Override public List<AikoCandidate> generate(AikoInputFrame input, AikoMiniLexView view) {
        // Any other lexicon view yields no candidates.
        if (!(view instanceof AikoMiniLex)) return Collections.emptyList();
        AikoMiniLex lex = (AikoMiniLex) view;
        String raw = input.activeEojeol;
        String rawJ = HangulUtil.decompose(raw);
        ArrayList<AikoCandidate> out = new ArrayList<AikoCandidate>();
        for (AikoMiniLex.Entry e : lex.entries()) {
            if (!"NOUN".equals(e.pos)) continue;
            for (String p : PARTICLES) {
                if (!e.particleCompat.contains(p)) continue;
                String cand = e.surface + p;
                String candJ = HangulUtil.decompose(cand);
                // A spelling identical to the raw input is skipped, since proposing it would
                // change nothing.
                if (raw.equals(cand)) continue;
                // Accept both ordinary final-loss and ㅇ-as-real-syllable-initial ambiguity.
                if (rawJ.equals(HangulUtil.removeSilentIeungBeforeVowel(candJ))) {
                    out.add(new AikoCandidate(cand, ruleId(), 0.76, "¡",
                            Arrays.asList(new AikoEvidence(ruleId(), "FINAL_OR_IEUNG_FLOW", e.surface + "+" + p, 0.76)), false));
                }
            }
        }
        return out;
    }
}
