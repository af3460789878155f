/*
 * Suggests ordinary nouns and verbs from the local lexicon that lie one or two jamo edits from an
 * all-syllable eojeol the lexicon lacks. Entries must be Hangul with no protection marker, and
 * targets must share the first jamo and differ in length by at most one. Distance 1 scores 0.62,
 * distance 2 scores 0.50, and the two best are returned.
 */
package aiko.rulecore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Unknown rescue only uses the local AikoMiniLex view; its candidates are held, not applied. */
public final class UnknownRescueGenerator implements AikoRuleGenerator {
    @Override
    public AikoRuleId ruleId() { return AikoRuleId.RULE_060_UNKNOWN_RESCUE_HOLD; }

    @Override
    public List<AikoCandidate> generate(AikoInputFrame input, AikoMiniLexView view) {
        // Entries can only be enumerated through the concrete AikoMiniLex.
        if (!(view instanceof AikoMiniLex)) return Collections.emptyList();
        AikoMiniLex lex = (AikoMiniLex) view;
        String raw = input.activeEojeol;
        // Any non-syllable character, jamo or space included, skips the rule.
        if (raw == null || raw.isEmpty() || !isHangulSyllableOnly(raw)) return Collections.emptyList();
        if (lex.containsSurface(raw)) return Collections.emptyList();

        String rawJ = HangulUtil.decompose(raw);
        ArrayList<AikoCandidate> out = new ArrayList<>();
        for (AikoMiniLex.Entry e : lex.entries()) {
            if (!isAllowedEntry(e)) continue;
            String target = e.surface;
            if (target.equals(raw)) continue;
            String targetJ = HangulUtil.decompose(target);
            if (rawJ.isEmpty() || targetJ.isEmpty()) continue;
            if (rawJ.charAt(0) != targetJ.charAt(0)) continue;
            int dist = boundedEditDistance(rawJ, targetJ, 2);
            // -1 means the distance exceeded 2.
            if (dist < 0) continue;
            if (Math.abs(rawJ.length() - targetJ.length()) > 1) continue;
            // Distance 0 maps to 0.00 and is dropped just below.
            double score = dist == 0 ? 0.00 : (dist == 1 ? 0.62 : 0.50);
            if (("STRONG".equals(e.protectLevel) || "PROTECT_TERM".equals(e.restoreHints)) && score > 0.58) score = 0.58;
            if (score <= 0.0) continue;
            AikoCandidate c = new AikoCandidate(target, ruleId(), score, "¡",
                    Arrays.asList(new AikoEvidence(ruleId(), "JAMO_EDIT_DISTANCE", rawJ + "->" + targetJ + ":d=" + dist, score)), false);
            out.add(c);
        }
        // Highest score first; the cut keeps at most two.
        out.sort((a, b) -> Double.compare(b.score, a.score));
        if (out.size() > 2) return new ArrayList<>(out.subList(0, 2));
        return out;
    }

    private boolean isAllowedEntry(AikoMiniLex.Entry e) {
        if (e == null) return false;
        if (!"HANGUL".equals(e.scriptType)) return false;
        if ("ABSOLUTE".equals(e.protectLevel)) return false;
        if ("RAW_PRESERVE".equals(e.restoreHints)) return false;
        if ("STRONG".equals(e.protectLevel) || "PROTECT_TERM".equals(e.restoreHints) || "RAW_PRESERVE".equals(e.restoreHints)) return false;
        return "NOUN".equals(e.pos) || "VERB".equals(e.pos);
    }

    private boolean isHangulSyllableOnly(String s) {
        for (int i = 0; i < s.length(); i++) if (!HangulUtil.isHangulSyllable(s.charAt(i))) return false;
        return true;
    }

    /**
     * Levenshtein distance over chars with two rolling rows, returning -1 once it must exceed max.
     * It stops early when every cell of a row exceeds max, since no later cell can fall below the
     * previous row's minimum. Example: ㄱㅏ against ㄱㅓ gives 1.
     */
    static int boundedEditDistance(String a, String b, int max) {
        int n = a.length(), m = b.length();
        if (Math.abs(n - m) > max) return -1;
        int[] prev = new int[m + 1], cur = new int[m + 1];
        for (int j = 0; j <= m; j++) prev[j] = j;
        for (int i = 1; i <= n; i++) {
            cur[0] = i;
            int rowMin = cur[0];
            for (int j = 1; j <= m; j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                int v = Math.min(Math.min(prev[j] + 1, cur[j - 1] + 1), prev[j - 1] + cost);
                cur[j] = v;
                if (v < rowMin) rowMin = v;
            }
            if (rowMin > max) return -1;
            // Swapping leaves prev holding the row just filled, so prev[m] is the final distance
            // after the loop.
            int[] tmp = prev; prev = cur; cur = tmp;
        }
        return prev[m] <= max ? prev[m] : -1;
    }
}
