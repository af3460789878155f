/*
 * Restores one input frame into a short ranked candidate list and a decision. Unless the
 * protection guard bypasses the input, every generator proposes candidates and each one is scored
 * by evidence. Candidates with the same text collapse to the highest score, and the survivors are
 * cut to three, with any raw-original candidate kept last. The ambiguity gate then sets the hold
 * flag, and the decision gate builds the result from the ranked list and that flag.
 */
package aiko.rulecore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public final class AikoRuleCore {
    private final AikoMiniLexView lexicon;
    private final ProtectionGuard guard = new ProtectionGuard();
    private final List<AikoRuleGenerator> generators;
    private final AikoScorer scorer = new AikoEvidenceScorer();
    private final AikoAmbiguityGate ambiguityGate = new SimpleAmbiguityGate();
    private final AikoDecisionGate decisionGate = new SimpleDecisionGate();

    public AikoRuleCore(AikoMiniLexView lexicon) {
        this.lexicon = Objects.requireNonNull(lexicon, "lexicon");
        // Order here sets insertion order, and the stable sorts below keep that order between
        // equal scores.
        this.generators = Arrays.asList(
                new JamoFlowGenerator(),
                new FormDistanceGenerator(),
                new FinalLossParticleGenerator(),
                new ParticleRoleRepairGenerator(),
                new ProtectionNearMissGenerator(),
                new UnknownRescueGenerator(),
                new RawKeepGenerator());
    }

    public AikoRestoreResult restore(AikoInputFrame input) {
        if (guard.bypass(input, lexicon)) {
            return new AikoRestoreResult(AikoDecision.BYPASS, Collections.<AikoCandidate>emptyList(), null);
        }

        ArrayList<AikoCandidate> all = new ArrayList<AikoCandidate>();
        for (AikoRuleGenerator g : generators) {
            for (AikoCandidate c : g.generate(input, lexicon)) {
                all.add(scorer.score(c, input, lexicon));
            }
        }

        // exact text merge, keep the highest scoring evidence pack.
        LinkedHashMap<String, AikoCandidate> best = new LinkedHashMap<String, AikoCandidate>();
        // Sorting first makes the first candidate seen for each text its best one, so a tie keeps
        // the earlier generator and the map holds texts in descending score order.
        all.sort((a, b) -> Double.compare(b.score, a.score));
        for (AikoCandidate c : all) {
            AikoCandidate prev = best.get(c.text);
            if (prev == null || c.score > prev.score) best.put(c.text, c);
        }

        ArrayList<AikoCandidate> ranked = rankMax3PreserveRaw(new ArrayList<AikoCandidate>(best.values()));
        boolean hold = ambiguityGate.mustHold(input, ranked);
        return decisionGate.decide(input, ranked, hold);
    }

    private static ArrayList<AikoCandidate> rankMax3PreserveRaw(ArrayList<AikoCandidate> candidates) {
        AikoCandidate raw = null;
        ArrayList<AikoCandidate> nonRaw = new ArrayList<AikoCandidate>();
        for (AikoCandidate c : candidates) {
            if (c.rawOriginal) {
                if (raw == null || c.score > raw.score) raw = c;
            } else {
                nonRaw.add(c);
            }
        }
        nonRaw.sort((a, b) -> Double.compare(b.score, a.score));
        ArrayList<AikoCandidate> out = new ArrayList<AikoCandidate>();
        // With a raw candidate only two non-raw slots remain: five non-raw plus one raw yields the
        // two best non-raw, then the raw, three in all.
        int nonRawLimit = raw == null ? 3 : 2;
        for (int i = 0; i < nonRaw.size() && out.size() < nonRawLimit; i++) out.add(nonRaw.get(i));
        if (raw != null) out.add(raw);
        return out;
    }
}
