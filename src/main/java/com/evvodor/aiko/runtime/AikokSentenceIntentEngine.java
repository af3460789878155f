/*
 * Proposes corrected versions of a Korean sentence by building, for each space-separated token, a
 * pool of replacement options and then searching combinations of those pools with a bounded beam.
 * Tokens are split into a core and trailing punctuation. Candidates come from local token repair,
 * relation generation and grammar reranking, and each must pass word-level guards before entering
 * a pool. A second pass re-queries relations using the repaired right neighbour as context; the
 * beam then combines the pools, and sentence-level guards plus the structure scorer filter the
 * results. The original sentence is always returned as the last path, and the decision is HOLD
 * only when at least one alternative passed.
 */
package com.evvodor.aiko.runtime;

import aiko.rulecore.AikoDecision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Whole-sentence beam engine over per-token candidate pools.
 * It proposes up to three guarded alternative sentences next to the original
 * and returns HOLD when any alternative survives. It never commits text itself.
 */
public final class AikokSentenceIntentEngine {
    public static final String BUILD_ID = "AIKOK_020_AIGAS_ENGINE_R1_RECOVERED_R1";

    /**
     * Sentences with more tokens than this are returned unchanged with a TOKEN_LIMIT audit event.
     */
    private static final int MAX_TOKENS = 20;
    /**
     * Number of partial sentences kept after each token step; with at most four options per token,
     * a step examines at most 1024 expansions.
     */
    private static final int MAX_BEAM_WIDTH = 256;
    /**
     * Caps both the ranked alternatives added per token in the repair path and the alternative
     * sentences returned.
     */
    private static final int MAX_ALTERNATIVES = 3;
    /**
     * Upper bound on the tokens a single proposal may change; the beam enforces it and
     * safeSentence checks it again.
     */
    private static final int MAX_CHANGES = 5;

    private AikokSentenceIntentEngine() {}

    /**
     * Returns the normalized text, a decision, the candidate paths, per-token conflicts and the
     * full audit trail; each early return yields KEEP with only the original path.
     */
    public static AikokIntentResult evaluate(String raw) {
        String text = normalize(raw);
        ArrayList<AikokIntentAuditEvent> audit = new ArrayList<AikokIntentAuditEvent>();
        ArrayList<AikokIntentConflict> conflicts = new ArrayList<AikokIntentConflict>();
        ArrayList<AikokIntentPath> paths = new ArrayList<AikokIntentPath>();
        // Built up front because every exit appends it; in the main path it is added after the
        // alternatives, so it is always last.
        AikokIntentPath original = new AikokIntentPath(
                text,
                true,
                0,
                0.0d,
                Collections.singletonList(new AikokIntentAuditEvent(
                        4,
                        -1,
                        "ORIGINAL_PATH",
                        text,
                        text,
                        "ORIGINAL_ALWAYS_PRESERVED",
                        0.0d)));
        // eligible rejects text shorter than 2 or longer than 240 chars, text without any Hangul,
        // and text that still holds a char below 32 after normalize.
        if (!eligible(text)) {
            paths.add(original);
            audit.add(new AikokIntentAuditEvent(4, -1, "KEEP", text, text, "INELIGIBLE_OR_UNSAFE_SENTENCE", 0.0d));
            return new AikokIntentResult(text, AikoDecision.KEEP, paths, conflicts, audit);
        }

        String[] rawParts = text.split(" ");
        if (rawParts.length == 0 || rawParts.length > MAX_TOKENS) {
            paths.add(original);
            audit.add(new AikokIntentAuditEvent(4, -1, "KEEP", text, text, "TOKEN_LIMIT", 0.0d));
            return new AikokIntentResult(text, AikoDecision.KEEP, paths, conflicts, audit);
        }

        ArrayList<Token> tokens = new ArrayList<Token>();
        // Each token keeps its full form plus a core without trailing terminal punctuation, so
        // 먹었어요?! gives core 먹었어요 and terminal ?!.
        for (String item : rawParts) tokens.add(Token.parse(item));

        ArrayList<List<Option>> optionSets = new ArrayList<List<Option>>();
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            ArrayList<Option> options = new ArrayList<Option>();
            // Index 0 of every pool is the unchanged token with score 0; the beam treats any other
            // index as a change, so this position must be kept.
            options.add(Option.original(token.full));

            // Tokens holding digits, Latin letters or protected symbols reach generation only when
            // they look like a single short embedded fragment.
            if (token.core.length() > 0 && safeToken(token.core)) {
                // Protected normal words skip repair generation; they only get relation
                // candidates below, with the original token kept as the fallback.
                if (!AikokLemmaLexiconBase.isProtectedNormalSurface(token.core)) {
                    // Left and right context are the full neighbour tokens, punctuation included.
                    String left = joinTokens(tokens, 0, i);
                    String right = joinTokens(tokens, i + 1, tokens.size());
                    AikokFlowContextWindow flow = new AikokFlowContextWindow(left, token.core, right);
                    AikoRuntimeRequest request = new AikoRuntimeRequest(
                            token.core,
                            toContextList(left),
                            "LIVE_FAST_UI02",
                            false,
                            token.terminal.length() > 0,
                            false,
                            false,
                            flow,
                            AikokTraceSnapshot.EMPTY,
                            48);
                    AikoRuntimeResponse localResponse = AikokLiveCandidatePath.evaluateTokenLocal(request);
                    ArrayList<AikoRuntimeCandidate> candidates = new ArrayList<AikoRuntimeCandidate>();
                    // A null response or null candidate list is treated as no local candidates.
                    if (localResponse != null && localResponse.candidates != null) candidates.addAll(localResponse.candidates);
                    // Relation candidates are generated with the local ones as input and appended
                    // after them; blank or multi-word surfaces are dropped because a replacement
                    // must stay one token.
                    List<AikoRuntimeCandidate> relationCandidates = AikokRelationCandidateEngine.generate(request, candidates);
                    if (relationCandidates != null) {
                        for (AikoRuntimeCandidate candidate : relationCandidates) {
                            if (candidate == null || candidate.commitText == null) continue;
                            String candidateCore = candidate.commitText.trim();
                            if (candidateCore.length() == 0 || candidateCore.indexOf(' ') >= 0) continue;
                            candidates.add(candidate);
                        }
                    }
                    audit.add(new AikokIntentAuditEvent(
                            2,
                            i,
                            "LOCAL_GENERATE",
                            token.core,
                            summarize(candidates),
                            "CANDIDATES=" + candidates.size(),
                            0.0d));

                    // These surfaces are collected before reranking, so the ranker may only
                    // reorder or drop them; anything new it returns is logged as BLOCK_INVENTED
                    // and skipped.
                    LinkedHashSet<String> allowedSurfaces = surfaces(candidates);
                    AikoContextWindow ranker = new AikoContextWindow(left, token.core, right, token.isSentenceTerminal(), System.currentTimeMillis());
                    List<AikoRuntimeCandidate> ranked = AikoSentenceGrammarRanker.rerank(ranker, token.core, candidates);
                    int added = 0;
                    if (ranked != null) {
                        for (AikoRuntimeCandidate candidate : ranked) {
                            if (candidate == null || candidate.commitText == null) continue;
                            String candidateCore = candidate.commitText.trim();
                            if (!allowedSurfaces.contains(candidateCore)) {
                                audit.add(new AikokIntentAuditEvent(
                                        3,
                                        i,
                                        "BLOCK_INVENTED",
                                        token.core,
                                        candidateCore,
                                        "CONTEXT_MAY_NOT_CREATE",
                                        candidate.generationScore));
                                continue;
                            }
                            if (!safeReplacement(token.core, candidateCore)) continue;
                            // The token's own trailing punctuation is re-attached so the
                            // sentence's terminal run does not change.
                            String replacement = candidateCore + token.terminal;
                            int grammar = AikoSentenceGrammarRanker.score(ranker, token.core, candidateCore);
                            // Example: generationScore 100 with grammar hint 2 gives 100 + 64 - 70
                            // = 94.
                            double tokenScore = candidate.generationScore + grammar * 32.0d - 70.0d;
                            List<AikokIntentAuditEvent> evidence = new ArrayList<AikokIntentAuditEvent>();
                            evidence.add(new AikokIntentAuditEvent(2, i, "LOCAL_CANDIDATE", token.full, replacement, candidate.reasonCode, candidate.generationScore));
                            evidence.add(new AikokIntentAuditEvent(3, i, "CONTEXT_RERANK", token.full, replacement, "GRAMMAR_HINT=" + grammar, tokenScore));
                            options.add(new Option(replacement, tokenScore, evidence, candidate.reasonCode));
                            audit.add(evidence.get(1));
                            added++;
                            // Only candidates that passed every filter count toward the cap of
                            // three.
                            if (added >= MAX_ALTERNATIVES) break;
                        }
                    }
                }
            }

            // Runs independently of the block above and is reached only by protected tokens;
            // relation generation gets an empty candidate list and a last argument of 24 instead
            // of 48.
            if (token.core.length() > 0 && AikokLemmaLexiconBase.isProtectedNormalSurface(token.core)) {
                audit.add(new AikokIntentAuditEvent(
                        2,
                        i,
                        "PROTECT_NORMAL",
                        token.core,
                        token.core,
                        "SOURCE_BACKED_NORMAL_SURFACE",
                        0.0d));
                String left = joinTokens(tokens, 0, i);
                String right = joinTokens(tokens, i + 1, tokens.size());
                AikoRuntimeRequest protectedRequest = new AikoRuntimeRequest(
                        token.core,
                        toContextList(left),
                        "LIVE_FAST_UI02",
                        false,
                        token.terminal.length() > 0,
                        false,
                        false,
                        new AikokFlowContextWindow(left, token.core, right),
                        AikokTraceSnapshot.EMPTY,
                        24);
                List<AikoRuntimeCandidate> relationCandidates = AikokRelationCandidateEngine.generate(protectedRequest, Collections.<AikoRuntimeCandidate>emptyList());
                if (relationCandidates != null) {
                    for (AikoRuntimeCandidate candidate : relationCandidates) {
                        if (candidate == null || candidate.commitText == null) continue;
                        String candidateCore = candidate.commitText.trim();
                        if (candidateCore.length() == 0 || candidateCore.indexOf(' ') >= 0) continue;
                        if (!safeReplacement(token.core, candidateCore)) continue;
                        String replacement = candidateCore + token.terminal;
                        List<AikokIntentAuditEvent> evidence = new ArrayList<AikokIntentAuditEvent>();
                        evidence.add(new AikokIntentAuditEvent(2, i, "RELATION_FROM_PROTECTED_NORMAL", token.full, replacement, candidate.reasonCode, candidate.generationScore));
                        // These relation options are not capped and skip grammar reranking, so
                        // their score is just generationScore minus 70.
                        options.add(new Option(replacement, candidate.generationScore - 70.0d, evidence, candidate.reasonCode));
                        audit.add(evidence.get(0));
                    }
                }
            }
            // Dedupe also sorts the alternatives by descending score, which makes index 1 the best
            // alternative that addConflict, the right-predicate pass and the beam's four-option
            // cut all rely on.
            options = dedupeOptions(options);
            optionSets.add(options);
            // Conflicts are recorded before the right-predicate pass, so options added there never
            // raise a conflict.
            addConflict(i, token.full, options, conflicts);
        }

        // Must run after every pool is built, because it reads the best repair of each right
        // neighbour.
        enrichRelationsFromRepairedRightPredicate(tokens, optionSets, audit);
        ArrayList<Proposal> proposals = new ArrayList<Proposal>();
        addBeamCombinations(tokens, optionSets, proposals);
        // Higher beam score comes first, then fewer changes, then the sentence in lexicographic
        // order, so ties resolve deterministically.
        Collections.sort(proposals, new Comparator<Proposal>() {
            public int compare(Proposal a, Proposal b) {
                int s = Double.compare(b.score, a.score);
                if (s != 0) return s;
                if (a.changes != b.changes) return a.changes - b.changes;
                return a.sentence.compareTo(b.sentence);
            }
        });

        LinkedHashSet<String> seen = new LinkedHashSet<String>();
        int added = 0;
        for (Proposal proposal : proposals) {
            // Proposals equal to the input or already seen are skipped silently, with no audit
            // event.
            if (proposal == null || proposal.sentence.equals(text)) continue;
            if (!seen.add(proposal.sentence)) continue;
            // Both the local length and punctuation check and the semantic role policy must
            // accept; a rejected sentence does not count toward the three alternatives.
            if (!safeSentence(text, proposal.sentence, proposal.changes)
                    || !AikokSemanticRolePolicy.allowSentence(text, proposal.sentence, proposal.changes)) {
                audit.add(new AikokIntentAuditEvent(4, -1, "BLOCK_SENTENCE", text, proposal.sentence, "SAFETY_OR_CHANGE_LIMIT", proposal.score));
                continue;
            }
            List<AikokIntentAuditEvent> evidence = new ArrayList<AikokIntentAuditEvent>(proposal.evidence);
            int finalGrammar = AikoSentenceStructureScorer.scoreRepair(text, proposal.sentence);
            // Example: beam score -36, structure score 3 and one change give -36 + 72 - 35 = 1.
            // This score is only recorded on the path; paths keep the beam-score order.
            double finalScore = proposal.score + finalGrammar * 24.0d - proposal.changes * 35.0d;
            evidence.add(new AikokIntentAuditEvent(4, -1, "SENTENCE_COMBINE", text, proposal.sentence, proposal.reason + ":STRUCTURE=" + finalGrammar, finalScore));
            paths.add(new AikokIntentPath(proposal.sentence, false, proposal.changes, finalScore, evidence));
            audit.add(evidence.get(evidence.size() - 1));
            added++;
            if (added >= MAX_ALTERNATIVES) break;
        }
        paths.add(original);

        // HOLD means at least one alternative survived; the engine never picks one itself.
        AikoDecision decision = paths.size() > 1 ? AikoDecision.HOLD : AikoDecision.KEEP;
        return new AikokIntentResult(text, decision, paths, conflicts, audit);
    }

    /**
     * Builds sentences left to right. Each beam entry is extended with up to the first four
     * options of the next token (the original plus the three best alternatives), the result is
     * pruned to MAX_BEAM_WIDTH, and at the end every entry with at least one change becomes a
     * Proposal.
     */
    private static void addBeamCombinations(List<Token> tokens, List<List<Option>> optionSets, List<Proposal> out) {
        ArrayList<Beam> beam = new ArrayList<Beam>();
        // The starting entry has an all-null values array, which join skips.
        beam.add(new Beam(new String[tokens.size()], 0.0d, 0, new ArrayList<AikokIntentAuditEvent>()));
        for (int i = 0; i < tokens.size(); i++) {
            List<Option> options = optionSets.get(i);
            ArrayList<Beam> next = new ArrayList<Beam>();
            int maxOptions = Math.min(4, options.size());
            for (Beam current : beam) {
                for (int k = 0; k < maxOptions; k++) {
                    Option option = options.get(k);
                    boolean changed = k > 0;
                    int changes = current.changes + (changed ? 1 : 0);
                    // Expansions that would exceed MAX_CHANGES are dropped here, so every proposal
                    // has between one and five changes.
                    if (changes > MAX_CHANGES) continue;
                    // Cloning keeps sibling expansions from writing into the parent's shared
                    // array.
                    String[] values = current.values.clone();
                    values[i] = option.text;
                    List<AikokIntentAuditEvent> evidence = new ArrayList<AikokIntentAuditEvent>(current.evidence);
                    if (changed) evidence.addAll(option.evidence);
                    // Every changed token pays a fixed penalty on top of its option score.
                    double score = current.score + (changed ? (option.score - 130.0d) : 0.0d);
                    // Example: an option scored 94 adds 94 - 130 = -36, so a change ranks below
                    // the unchanged path unless its option score exceeds 130.
                    next.add(new Beam(values, score, changes, evidence));
                }
            }
            // Same ordering as the final proposal sort: on equal scores, fewer changes win, then
            // the joined text decides.
            Collections.sort(next, new Comparator<Beam>() {
                public int compare(Beam a, Beam b) {
                    int s = Double.compare(b.score, a.score);
                    if (s != 0) return s;
                    if (a.changes != b.changes) return a.changes - b.changes;
                    return join(a.values).compareTo(join(b.values));
                }
            });
            beam = new ArrayList<Beam>();
            for (Beam b : next) {
                beam.add(b);
                if (beam.size() >= MAX_BEAM_WIDTH) break;
            }
        }
        for (Beam b : beam) {
            // The unchanged entry is excluded here; the caller adds the original path separately.
            if (b.changes <= 0) continue;
            out.add(new Proposal(join(b.values), b.score, "BEAM_TOKENS=" + b.changes, b.changes, b.evidence));
        }
    }

    
    /**
     * Re-runs relation generation for each token with the best repair of the
     * token to its right as right context, and merges the results into that
     * token's option pool.
     */
    private static void enrichRelationsFromRepairedRightPredicate(List<Token> tokens, List<List<Option>> optionSets, List<AikokIntentAuditEvent> audit) {
        // Null inputs or pools whose count differs from the tokens leave everything untouched.
        if (tokens == null || optionSets == null || tokens.size() != optionSets.size()) return;
        // Iterates left to right and rewrites only pool i, so the neighbour pool read at i + 1 has
        // not yet been enriched in this pass.
        for (int i = 0; i + 1 < tokens.size(); i++) {
            Token current = tokens.get(i);
            List<Option> nextOptions = optionSets.get(i + 1);
            // Needs a next pool with at least one alternative; index 1 is its best one after
            // dedupeOptions sorted it.
            if (current.core.length() == 0 || nextOptions == null || nextOptions.size() <= 1) continue;
            // Re-parsing strips the repaired neighbour's punctuation, so only its core becomes
            // right context; tokens further right are not passed.
            Token repairedNext = Token.parse(nextOptions.get(1).text);
            if (repairedNext.core.length() == 0) continue;

            String left = joinTokens(tokens, 0, i);
            AikokFlowContextWindow flow = new AikokFlowContextWindow(left, current.core, repairedNext.core);
            AikoRuntimeRequest relationRequest = new AikoRuntimeRequest(
                    current.core,
                    toContextList(left),
                    "LIVE_FAST_UI02",
                    false,
                    current.terminal.length() > 0,
                    false,
                    false,
                    flow,
                    AikokTraceSnapshot.EMPTY,
                    24);
            List<AikoRuntimeCandidate> relationCandidates = AikokRelationCandidateEngine.generate(relationRequest, Collections.<AikoRuntimeCandidate>emptyList());
            if (relationCandidates == null || relationCandidates.isEmpty()) continue;

            ArrayList<Option> updated = new ArrayList<Option>(optionSets.get(i));
            for (AikoRuntimeCandidate candidate : relationCandidates) {
                if (candidate == null || candidate.commitText == null) continue;
                String core = candidate.commitText.trim();
                if (core.length() == 0 || core.indexOf(' ') >= 0) continue;
                // Same guards and base score (generationScore - 70) as the protected-token
                // relation path.
                if (!safeReplacement(current.core, core)) continue;
                String replacement = core + current.terminal;
                List<AikokIntentAuditEvent> evidence = new ArrayList<AikokIntentAuditEvent>();
                evidence.add(new AikokIntentAuditEvent(2, i, "RELATION_FROM_REPAIRED_RIGHT", current.full, replacement, candidate.reasonCode, candidate.generationScore));
                updated.add(new Option(replacement, candidate.generationScore - 70.0d, evidence, candidate.reasonCode));
                audit.add(evidence.get(0));
            }
            // Re-deduping keeps the original first and re-sorts, so new relation options can push
            // earlier ones out of the top three that the beam reads.
            optionSets.set(i, dedupeOptions(updated));
        }
    }

    /**
     * Flags a token whose two best alternatives are within 140 points. Example: scores 94 and -10
     * differ by 104, so a conflict with both texts is recorded. Pools with fewer than two
     * alternatives never conflict.
     */
    private static void addConflict(int index, String original, List<Option> options, List<AikokIntentConflict> conflicts) {
        if (options == null || options.size() < 3) return;
        Option a = options.get(1), b = options.get(2);
        if (Math.abs(a.score - b.score) > 140.0d) return;
        ArrayList<String> values = new ArrayList<String>();
        values.add(a.text); values.add(b.text);
        conflicts.add(new AikokIntentConflict(index, original, values, "CLOSE_CONTEXT_RANKS_HOLD"));
    }

    /**
     * Keeps one option per text, the highest scoring; the first-inserted text stays at index 0 and
     * the rest follow in descending score. Empty texts are dropped.
     */
    private static ArrayList<Option> dedupeOptions(List<Option> options) {
        LinkedHashMap<String, Option> map = new LinkedHashMap<String, Option>();
        if (options != null) for (Option option : options) {
            if (option == null || option.text.length() == 0) continue;
            Option current = map.get(option.text);
            if (current == null || option.score > current.score) map.put(option.text, option);
        }
        ArrayList<Option> out = new ArrayList<Option>();
        // LinkedHashMap.put on an existing key keeps that key's position, so the first-inserted
        // text stays first even when its option is replaced.
        if (!map.isEmpty()) { Option first = map.values().iterator().next(); out.add(first); ArrayList<Option> rest = new ArrayList<Option>(); boolean skipped = false; for (Option o : map.values()) { if (!skipped) { skipped = true; continue; } rest.add(o); } Collections.sort(rest, new Comparator<Option>() { public int compare(Option a, Option b) { return Double.compare(b.score, a.score); } }); out.addAll(rest); }
        return out;
    }

    /**
     * Trimmed commitText of each candidate, used as the whitelist for reranked output.
     */
    private static LinkedHashSet<String> surfaces(List<AikoRuntimeCandidate> candidates) {
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        if (candidates != null) for (AikoRuntimeCandidate c : candidates) if (c != null && c.commitText != null) out.add(c.commitText.trim());
        return out;
    }

    /**
     * Pipe-joined surfaces for the audit log; appending stops once the text passes 180 chars, so
     * the last surface may take it slightly beyond.
     */
    private static String summarize(List<AikoRuntimeCandidate> candidates) {
        StringBuilder b = new StringBuilder();
        if (candidates != null) for (AikoRuntimeCandidate c : candidates) {
            if (c == null || c.commitText == null) continue;
            if (b.length() > 0) b.append('|');
            b.append(c.commitText.trim());
            if (b.length() > 180) break;
        }
        return b.toString();
    }

    /**
     * Sentence-level guard: one to five changes that match an actual token diff, an identical
     * trailing punctuation run, no control chars, and a length within 24 chars of the original.
     */
    private static boolean safeSentence(String original, String candidate, int changes) {
        if (candidate == null || candidate.length() == 0 || candidate.equals(original)) return false;
        if (changes < 1 || changes > MAX_CHANGES) return false;
        if (changedTokenCount(original, candidate) != changes) return false;
        // Example: 밥 먹었어? has the terminal run ?, so a proposal ending in . is rejected.
        if (!terminalClass(original).equals(terminalClass(candidate))) return false;
        if (containsControl(candidate)) return false;
        if (candidate.length() > original.length() + 24 || candidate.length() + 24 < original.length()) return false;
        return true;
    }

    /**
     * Word-level guard on cores: one token, different from the original, with no control chars.
     */
    private static boolean safeReplacement(String original, String candidate) {
        if (candidate == null || candidate.length() == 0 || candidate.equals(original)) return false;
        if (candidate.indexOf(' ') >= 0 || containsControl(candidate)) return false;
        // A replacement may not introduce digits, Latin letters or protected symbols.
        if (protectedSymbol(candidate)) return false;
        if (protectedSymbol(original) && !isSourceValidatedEmbeddedFragmentReplacement(original, candidate)) return false;
        // When both original and candidate end in 다, the candidate must itself be a protected
        // normal surface.
        if (original != null && original.endsWith("다") && candidate.endsWith("다") && !AikokLemmaLexiconBase.isProtectedNormalSurface(candidate)) return false;
        String a = AikokLemmaLexiconBase.flatJamo(original);
        String b = AikokLemmaLexiconBase.flatJamo(candidate);
        // Lengths are compared after flatJamo; a difference of more than 6 is rejected.
        return Math.abs(a.length() - b.length()) <= 6;
    }

    private static boolean eligible(String text) { return text.length() >= 2 && text.length() <= 240 && containsHangul(text) && !containsControl(text); }
    /**
     * Tokens longer than 48 chars are rejected; tokens without protected symbols pass directly.
     */
    private static boolean safeToken(String token) {
        if (token == null || token.length() == 0 || token.length() > 48) return false;
        if (!protectedSymbol(token)) return true;
        return looksLikeEmbeddedFragmentTokenForSentence(token);
    }

    /**
     * True when the token holds exactly one short digit or symbol run (at most
     * three chars) enclosed by composed Hangul syllables; runs that do not fit
     * are ignored.
     */
    private static boolean looksLikeEmbeddedFragmentTokenForSentence(String token) {
        // The fragment must sit inside the token, so tokens under 3 chars or holding a space fail.
        if (token == null || token.length() < 3 || token.indexOf(' ') >= 0) return false;
        int fragmentStart = -1;
        int fragmentEnd = -1;
        int runs = 0;
        // The scan skips the first and last chars, so a run touching either end never qualifies.
        for (int i = 1; i + 1 < token.length(); i++) {
            char c = token.charAt(i);
            if (!isSentenceFragmentChar(c)) continue;
            int start = i;
            while (i + 1 < token.length() && isSentenceFragmentChar(token.charAt(i))) i++;
            int end = i;
            // Example: 가1나 gives start 1 and end 2, a one-char run between two syllables, so runs
            // becomes 1 and the method returns true.
            if (start > 0 && end < token.length() && end - start <= 3
                    && isComposedHangul(token.charAt(start - 1)) && isComposedHangul(token.charAt(end))) {
                fragmentStart = start;
                fragmentEnd = end;
                runs++;
            }
        }
        // Two qualifying runs, as in 가1나2다, make this false.
        return runs == 1 && fragmentStart > 0 && fragmentEnd > fragmentStart;
    }

    /**
     * Lets a symbol-bearing token be replaced only by that same token with its fragment removed.
     */
    private static boolean isSourceValidatedEmbeddedFragmentReplacement(String original, String candidate) {
        if (!looksLikeEmbeddedFragmentTokenForSentence(original)) return false;
        int fragmentStart = -1;
        int fragmentEnd = -1;
        // Uses only the first fragment run, with the same end convention as the checker above.
        for (int i = 1; i + 1 < original.length(); i++) {
            if (!isSentenceFragmentChar(original.charAt(i))) continue;
            fragmentStart = i;
            while (i + 1 < original.length() && isSentenceFragmentChar(original.charAt(i))) i++;
            fragmentEnd = i;
            break;
        }
        if (fragmentStart <= 0 || fragmentEnd <= fragmentStart || fragmentEnd >= original.length()) return false;
        if (fragmentEnd - fragmentStart > 3) return false;
        // A token that starts with 제 followed directly by a digit never has its digits stripped.
        if (Character.isDigit(original.charAt(fragmentStart)) && fragmentStart == 1 && original.charAt(0) == '제') return false;
        // Example: 사1랑 loses its 1 and becomes 사랑, which must then equal the candidate.
        String remainder = original.substring(0, fragmentStart) + original.substring(fragmentEnd);
        // Accept only when dropping the fragment yields exactly the candidate and
        // the candidate is a protected normal surface.
        return remainder.equals(candidate) && AikokLemmaLexiconBase.isProtectedNormalSurface(candidate);
    }

    /**
     * ASCII digits count as fragment chars; letters, whitespace, Hangul syllables and
     * compatibility jamo never do. Anything else counts only in the listed punctuation and symbol
     * categories, which include . , ? and !.
     */
    private static boolean isSentenceFragmentChar(char c) {
        if (c >= '0' && c <= '9') return true;
        if (c >= 'A' && c <= 'Z') return false;
        if (c >= 'a' && c <= 'z') return false;
        if (Character.isWhitespace(c)) return false;
        if (isComposedHangul(c) || (c >= '\u3131' && c <= '\u318e')) return false;
        int type = Character.getType(c);
        switch (type) {
            case Character.CONNECTOR_PUNCTUATION:
            case Character.DASH_PUNCTUATION:
            case Character.START_PUNCTUATION:
            case Character.END_PUNCTUATION:
            case Character.FINAL_QUOTE_PUNCTUATION:
            case Character.INITIAL_QUOTE_PUNCTUATION:
            case Character.OTHER_PUNCTUATION:
            case Character.MATH_SYMBOL:
            case Character.CURRENCY_SYMBOL:
            case Character.MODIFIER_SYMBOL:
            case Character.OTHER_SYMBOL:
                return true;
            default:
                return false;
        }
    }

    private static boolean isComposedHangul(char c) { return c >= 0xAC00 && c <= 0xD7A3; }
    /**
     * Digits, ASCII letters and the chars in the literal mark a string as protected.
     */
    private static boolean protectedSymbol(String s) { if (s == null) return false; for (int i=0;i<s.length();i++){char c=s.charAt(i); if (c>='0'&&c<='9' || c>='A'&&c<='Z'||c>='a'&&c<='z'||"@/#\\:_=+%".indexOf(c)>=0) return true;} return false; }
    /**
     * Any char below 32 counts as a control char.
     */
    private static boolean containsControl(String s) { if (s == null) return false; for (int i=0;i<s.length();i++) if (s.charAt(i) < 32) return true; return false; }
    private static boolean containsHangul(String s) { for(int i=0;i<s.length();i++){char c=s.charAt(i); if((c>=0xAC00&&c<=0xD7A3)||(c>=0x3131&&c<=0x318E)) return true;} return false; }
    /**
     * Compares normalized space-split tokens position by position; when the token counts differ,
     * it returns the larger count.
     */
    private static int changedTokenCount(String a, String b) { String[] x=normalize(a).split(" "), y=normalize(b).split(" "); if(x.length!=y.length) return Math.max(x.length,y.length); int n=0; for(int i=0;i<x.length;i++) if(!x[i].equals(y[i])) n++; return n; }
    /**
     * Returns the run of trailing terminal chars; the result is empty when the sentence ends in a
     * word.
     */
    private static String terminalClass(String s) { s=normalize(s); int i=s.length(); while(i>0 && isTerminal(s.charAt(i-1))) i--; return s.substring(i); }
    private static boolean isTerminal(char c) { return c=='.'||c==','||c=='?'||c=='!'||c=='…'||c==';'||c==':'; }
    /**
     * Splits the left context into tokens; empty input gives an empty list.
     */
    private static List<String> toContextList(String left) { ArrayList<String> out=new ArrayList<String>(); left=normalize(left); if(left.length()==0) return out; for(String s: left.split(" ")) if(s.length()>0) out.add(s); return out; }
    /**
     * Joins the full tokens in the range [start, end) with single spaces; an empty range gives an
     * empty string.
     */
    private static String joinTokens(List<Token> tokens,int start,int end){ StringBuilder b=new StringBuilder(); for(int i=start;i<end;i++) if(tokens.get(i).full.length()!=0){ if(b.length()>0)b.append(' '); b.append(tokens.get(i).full);} return b.toString(); }
    private static String[] originalTokenValues(List<Token> tokens){ String[] out=new String[tokens.size()]; for(int i=0;i<tokens.size();i++) out[i]=tokens.get(i).full; return out; }
    /**
     * Null and empty slots are skipped, so unfilled beam positions add no extra spaces.
     */
    private static String join(String[] values){ StringBuilder b=new StringBuilder(); for(String v: values) if(v!=null && v.length()!=0){ if(b.length()>0)b.append(' '); b.append(v);} return b.toString(); }
    /**
     * Turns newlines, carriage returns and tabs into spaces, trims, and collapses runs of
     * whitespace, so null becomes empty and split(" ") yields no empty tokens from non-empty text.
     */
    private static String normalize(String s){ if(s==null)return ""; s=s.replace('\n',' ').replace('\r',' ').replace('\t',' ').trim(); return s.replaceAll("\\s+"," "); }

    /**
     * terminal holds the trailing chars accepted by isTerminal; isSentenceTerminal is true only
     * for . ? ! and …, not for , ; or :.
     */
    private static final class Token { final String full, core, terminal; Token(String f,String c,String t){full=f;core=c;terminal=t;} static Token parse(String raw){ String f=raw==null?"":raw.trim(); int end=f.length(); while(end>0 && isTerminal(f.charAt(end-1))) end--; return new Token(f,f.substring(0,end),f.substring(end)); } boolean isSentenceTerminal(){ return terminal.indexOf('.')>=0||terminal.indexOf('?')>=0||terminal.indexOf('!')>=0||terminal.indexOf('…')>=0; } }
    /**
     * A null text becomes empty and is later dropped by dedupeOptions; the original option always
     * scores 0 and carries no evidence.
     */
    private static final class Option { final String text; final double score; final List<AikokIntentAuditEvent> evidence; final String reason; Option(String t,double s,List<AikokIntentAuditEvent> e,String r){text=t==null?"":t;score=s;evidence=e==null?Collections.<AikokIntentAuditEvent>emptyList():e;reason=r!=null?r:"";} static Option original(String text){return new Option(text,0.0d,Collections.<AikokIntentAuditEvent>emptyList(),"ORIGINAL");} }
    private static final class Proposal { final String sentence, reason; final double score; final int changes; final List<AikokIntentAuditEvent> evidence; Proposal(String s,double sc,String r,int c,List<AikokIntentAuditEvent> e){sentence=s==null?"":s;score=sc;reason=r!=null?r:"";changes=c;evidence=e==null?Collections.<AikokIntentAuditEvent>emptyList():e;} }
    /**
     * values has one slot per token, filled as the beam advances; evidence collects the events of
     * changed tokens only.
     */
    private static final class Beam { final String[] values; final double score; final int changes; final List<AikokIntentAuditEvent> evidence; Beam(String[] v,double s,int c,List<AikokIntentAuditEvent> e){values=v;score=s;changes=c;evidence=e;} }
}
