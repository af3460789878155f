/*
 * Contract for rescoring one candidate against the input and lexicon.
 */
package aiko.rulecore;

/** RULE_080: score by evidence, not by a static generator rank. */
public interface AikoScorer {
    AikoCandidate score(AikoCandidate candidate, AikoInputFrame input, AikoMiniLexView lexicon);
}
