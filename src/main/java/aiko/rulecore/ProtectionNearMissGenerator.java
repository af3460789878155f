/*
 * Offers protected lexicon terms lying one or two jamo edits from an unknown all-syllable eojeol,
 * scored 0.66 or 0.54. Each candidate carries HOLD_ONLY evidence, which makes SimpleAmbiguityGate
 * hold rather than apply it, and at most the two best are returned.
 */
package aiko.rulecore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ProtectionNearMissGenerator implements AikoRuleGenerator {
    @Override public AikoRuleId ruleId() { return AikoRuleId.RULE_070_PROTECTION_GUARD; }

    @Override
    public List<AikoCandidate> generate(AikoInputFrame input, AikoMiniLexView view) {
        // Entries can only be enumerated through the concrete AikoMiniLex; any other view yields
        // nothing.
        if (!(view instanceof AikoMiniLex)) return Collections.emptyList();
        AikoMiniLex lex = (AikoMiniLex) view;
        String raw = input.activeEojeol;
        if (raw == null || raw.isEmpty() || !isHangulSyllableOnly(raw)) return Collections.emptyList();
        // A known surface needs no rescue.
        if (lex.containsSurface(raw)) return Collections.emptyList();

        String rawJ = HangulUtil.decompose(raw);
        ArrayList<AikoCandidate> out = new ArrayList<>();
        for (AikoMiniLex.Entry e : lex.entries()) {
            if (!isProtectedTarget(e)) continue;
            String target = e.surface;
            String targetJ = HangulUtil.decompose(target);
            if (rawJ.isEmpty() || targetJ.isEmpty()) continue;
            // The first jamo is the first syllable's initial consonant, so that must match.
            if (rawJ.charAt(0) != targetJ.charAt(0)) continue;
            // Cheap length filter before the edit distance: a length gap above one is rejected
            // even though the distance bound allows two.
            if (Math.abs(rawJ.length() - targetJ.length()) > 1) continue;
            int dist = UnknownRescueGenerator.boundedEditDistance(rawJ, targetJ, 2);
            // -1 means beyond the bound of 2; 0 would be an exact jamo match.
            if (dist <= 0) continue;
            double score = dist == 1 ? 0.66 : 0.54;
            out.add(new AikoCandidate(target, ruleId(), score, "¡",
                    Arrays.asList(new AikoEvidence(ruleId(), "PROTECTED_TARGET_NEAR_MATCH", rawJ + "->" + targetJ + ":d=" + dist, score),
                            new AikoEvidence(ruleId(), "HOLD_ONLY", "protected target rescue never AUTO in Alpha1", 1.0)), false));
        }
        // Highest score first before cutting to two; List.sort is stable, so ties keep lexicon
        // order.
        out.sort((a, b) -> Double.compare(b.score, a.score));
        if (out.size() > 2) return new ArrayList<>(out.subList(0, 2));
        return out;
    }

    private boolean isProtectedTarget(AikoMiniLex.Entry e) {
        if (e == null) return false;
        if (!"HANGUL".equals(e.scriptType)) return false;
        // Any one of the three markers makes a Hangul entry a protected target.
        return "STRONG".equals(e.protectLevel)
                || "PROTECT_TERM".equals(e.restoreHints)
                || "RAW_PRESERVE".equals(e.restoreHints);
    }

    private boolean isHangulSyllableOnly(String s) {
        for (int i = 0; i < s.length(); i++) if (!HangulUtil.isHangulSyllable(s.charAt(i))) return false;
        return true;
    }
}
