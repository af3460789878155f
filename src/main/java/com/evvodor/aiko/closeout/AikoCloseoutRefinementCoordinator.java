/*
 * Builds an ordered list of text candidates from one raw input: the raw text, a locally cleaned
 * copy, and, when a provider is given, the provider's refinement and optionally its intent prompt.
 * Each stage feeds the previous stage's text forward, and a null or blank provider answer keeps
 * the previous text. The Result holds the raw input alongside the candidates, and last returns the
 * furthest stage reached.
 */
package com.evvodor.aiko.closeout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Aiko closeout refinement coordinator.
 *
 * Runs the sequence:
 * raw → fast local clean → optional provider refine → optional provider intent prompt.
 * A missing provider or an empty provider answer falls back to the previous candidate.
 */
public final class AikoCloseoutRefinementCoordinator {
    public enum Stage {
        RAW,
        CLEAN,
        REFINE,
        INTENT_PROMPT
    }

    public interface CandidateProvider {
        String refine(String text);
        String intentPrompt(String text);
    }

    public static final class Candidate {
        public final Stage stage;
        public final String text;
        /**
         * Set by evaluate as a stage rank: 0 or 1 for CLEAN, 1 or 2 for REFINE, 2 or 3 for
         * INTENT_PROMPT, the higher value when that stage changed the text.
         */
        public final int changeDistance;
        public final boolean userConfirmationRequired;

        Candidate(Stage stage, String text, int changeDistance, boolean confirm) {
            this.stage = stage;
            this.text = text == null ? "" : text;
            this.changeDistance = changeDistance;
            this.userConfirmationRequired = confirm;
        }
    }

    public static final class Result {
        public final String raw;
        public final List<Candidate> candidates;
        public final boolean originalPreserved;

        Result(String raw, List<Candidate> candidates) {
            this.raw = raw == null ? "" : raw;
            this.candidates = Collections.unmodifiableList(new ArrayList<Candidate>(candidates));
            this.originalPreserved = true;
        }

        public Candidate last() {
            return candidates.isEmpty() ? null : candidates.get(candidates.size() - 1);
        }
    }

    public Result evaluate(String input, CandidateProvider provider, boolean requestIntentPrompt) {
        String raw = input == null ? "" : input;
        ArrayList<Candidate> out = new ArrayList<Candidate>();
        out.add(new Candidate(Stage.RAW, raw, 0, false));

        String clean = fastClean(raw);
        out.add(new Candidate(Stage.CLEAN, clean, clean.equals(raw) ? 0 : 1, false));

        // Without a provider the result stops at RAW and CLEAN, and requestIntentPrompt has no
        // effect.
        if (provider == null) return new Result(raw, out);
        String refined = safe(provider.refine(clean), clean);
        boolean refineChanged = !refined.equals(clean);
        // Confirmation is flagged only when the provider changed the text; the reply is trimmed
        // first, so one differing only in outer whitespace counts as unchanged.
        out.add(new Candidate(Stage.REFINE, refined, refineChanged ? 2 : 1, refineChanged));

        if (requestIntentPrompt) {
            String intent = safe(provider.intentPrompt(refined), refined);
            boolean intentChanged = !intent.equals(refined);
            out.add(new Candidate(Stage.INTENT_PROMPT, intent, intentChanged ? 3 : 2, intentChanged));
        }
        return new Result(raw, out);
    }

    static String fastClean(String source) {
        if (source == null || source.length() == 0) return "";
        String s = source.replace('\u00a0', ' ');
        // Example: tabs and line breaks in "a b\n\nb c" become one space, giving "a b b c", and
        // the loop below drops the second b to give "a b c".
        s = s.replaceAll("[\\t\\r\\n]+", " ");
        s = s.replaceAll(" {2,}", " ").trim();
        // Drops a short plain token when it repeats the token right before it.
        String[] parts = s.split(" ");
        StringBuilder b = new StringBuilder();
        String prev = null;
        for (String part : parts) {
            // Only tokens of one to six Hangul syllables, ASCII letters or digits can be dropped;
            // longer tokens or ones with punctuation stay even when repeated.
            boolean smallPlain = part.matches("[가-힣A-Za-z0-9]{1,6}");
            // prev is the last kept token, so a run like "b b b" collapses to a single b.
            if (prev != null && smallPlain && part.equals(prev)) continue;
            if (b.length() > 0) b.append(' ');
            b.append(part);
            prev = part;
        }
        return b.toString();
    }

    private static String safe(String candidate, String fallback) {
        if (candidate == null) return fallback;
        String trimmed = candidate.trim();
        return trimmed.length() == 0 ? fallback : trimmed;
    }
}
