/*
 * Proposes corrected subject and object particles for a whitespace-split sentence, judging the
 * last word as the predicate by its lexicon tags. An object particle on the first word before an
 * intransitive predicate becomes a subject particle, and the first subject-marked word before a
 * transitive predicate becomes object-marked; each pass yields at most one candidate scored 0.70.
 */
package aiko.rulecore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ParticleRoleRepairGenerator implements AikoRuleGenerator {
    @Override public AikoRuleId ruleId() { return AikoRuleId.RULE_040_PARTICLE_ROLE_REPAIR; }

    @Override
    public List<AikoCandidate> generate(AikoInputFrame input, AikoMiniLexView lexicon) {
        String[] w = input.rawText.trim().split("\\s+");
        // A single word has no separate predicate to check against.
        if (w.length < 2) return Collections.emptyList();
        String first = w[0], pred = w[w.length - 1];
        ArrayList<AikoCandidate> out = new ArrayList<>();

        if ((first.endsWith("을") || first.endsWith("를")) && (lexicon.hasTag(pred, "INTRANSITIVE") || lexicon.hasTag(pred, "ROLE_SUBJECT"))) {
            String stem = first.substring(0, first.length() - 1);
            // The particle follows the stem's last syllable: 물을 becomes 물이 because 물 has a final,
            // while a stem ending in a vowel takes 가.
            String candFirst = stem + (hasFinalConsonant(stem) ? "이" : "가");
            StringBuilder sb = new StringBuilder(candFirst);
            // Words are rejoined with single spaces, so a candidate can differ from rawText in
            // spacing alone.
            for (int i = 1; i < w.length; i++) sb.append(' ').append(w[i]);
            String cand = sb.toString();
            if (!cand.equals(input.rawText)) out.add(new AikoCandidate(cand, ruleId(), 0.70, "¡",
                    Arrays.asList(new AikoEvidence(ruleId(), "INTRANSITIVE_PREDICATE_NEEDS_SUBJECT", pred, 0.70)), false));
        }

        if (lexicon.hasTag(pred, "TRANSITIVE") || lexicon.hasTag(pred, "ROLE_OBJECT")) {
            // The predicate itself is excluded from the scan.
            for (int i = 0; i < w.length - 1; i++) {
                String x = w[i];
                if (x.endsWith("이") || x.endsWith("가")) {
                    String stem = x.substring(0, x.length() - 1);
                    String repl = stem + (hasFinalConsonant(stem) ? "을" : "를");
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < w.length; j++) { if (j > 0) sb.append(' '); sb.append(j == i ? repl : w[j]); }
                    String cand = sb.toString();
                    if (!cand.equals(input.rawText)) out.add(new AikoCandidate(cand, ruleId(), 0.70, "¡",
                            Arrays.asList(new AikoEvidence(ruleId(), "TRANSITIVE_PREDICATE_NEEDS_OBJECT", pred, 0.70)), false));
                    // Only the first matching word is rewritten.
                    break;
                }
            }
        }
        return out;
    }

    private static boolean hasFinalConsonant(String stem) {
        if (stem == null || stem.length() == 0) return false;
        char ch = stem.charAt(stem.length() - 1);
        if (!HangulUtil.isHangulSyllable(ch)) return false;
        // Worked example: (0xBB3C for 물 - 0xAC00) % 28 = 3900 % 28 = 8, a final; 과 gives 252 % 28
        // = 0, none. An empty stem or a non-syllable last character counts as no final.
        return ((ch - 0xAC00) % 28) != 0;
    }
}
