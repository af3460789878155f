/*
 * Answers lexicon questions and short candidate lists for a single word. Lexicon size, membership,
 * jamo flattening and the harness sample all read AikokLemmaLexiconBase, while buildCandidates
 * sends the cleaned word to AikoRuntimeFacade and cuts its reply down to at most three distinct
 * commit texts.
 */
package com.evvodor.aiko.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dictionary candidate facade.
 *
 * <p>The lemma lexicon is used for known-surface checks. Automatic runtime candidates
 * pass through {@link AikoRuntimeFacade}.</p>
 */
public final class AikoDictionaryCandidateEngine {

    public static final String BUILD_TAG = "WORD2_CLEAN_COMPAT_NO_DIRECT_MAP";

    private AikoDictionaryCandidateEngine() {}

    public static synchronized void clear() {
        // No-op: the lemma lexicon is fixed.
    }

    public static synchronized void loadFromTsv(InputStream in) throws IOException {
        // No-op: the lemma lexicon is fixed.
    }

    public static boolean isLoaded() {
        return AikokLemmaLexiconBase.size() > 0;
    }

    public static synchronized int size() {
        return AikokLemmaLexiconBase.size();
    }

    public static boolean isKnownSurface(String surface) {
        return AikokLemmaLexiconBase.containsSurface(surface);
    }

    public static synchronized List<String> knownSurfacesForHarness(int limit) {
        // Clamps the limit into 0..5000, so a limit of -3 yields an empty list and 9000 yields at
        // most 5000 surfaces, taken in the lexicon's entry order.
        int safe = Math.max(0, Math.min(5000, limit));
        if (safe == 0) return Collections.emptyList();
        ArrayList<String> out = new ArrayList<String>();
        for (AikokLemmaLexiconBase.Entry e : AikokLemmaLexiconBase.entries()) {
            // Null entries, entries not allowed as candidates and empty surfaces are skipped and
            // do not count toward the limit.
            if (e == null || !e.allowCandidate || e.surface.length() == 0) continue;
            out.add(e.surface);
            if (out.size() >= safe) break;
        }
        return out;
    }

    public static List<String> buildCandidates(String activeText, String mode) {
        String active = clean(activeText);
        // Only a single non-empty token is evaluated; text holding a plain space returns an empty
        // list before the facade is called.
        if (active.length() == 0 || active.indexOf(' ') >= 0) return Collections.emptyList();

        AikoRuntimeResponse response = AikoRuntimeFacade.evaluate(new AikoRuntimeRequest(
                active,
                Collections.<String>emptyList(),
                mode,
                false,
                false,
                false,
                false,
                null,
                AikokTraceSnapshot.EMPTY,
                24
        ));
        if (response == null || response.candidates == null || response.candidates.isEmpty()) return Collections.emptyList();
        ArrayList<String> out = new ArrayList<String>();
        for (AikoRuntimeCandidate c : response.candidates) {
            if (c == null) continue;
            String value = clean(c.commitText);
            // Commit texts are trimmed, then blanks, echoes of the input and repeats are dropped;
            // for input "x" and commit texts "a", " b ", "a", "x", "c", "d" the result is a, b, c.
            if (value.length() == 0 || value.equals(active) || out.contains(value)) continue;
            out.add(value);
            if (out.size() >= 3) break;
        }
        return out;
    }

    public static List<String> buildFullTextCandidates(String source) {
        return Collections.emptyList();
    }

    public static String normalizeSpaces(String source) {
        String s = source == null ? "" : source.trim();
        // Trims, then collapses each whitespace run to one space; null gives an empty string.
        return s.replaceAll("\\s+", " ");
    }

    public static String flatJamo(String s) {
        return AikokLemmaLexiconBase.flatJamo(s);
    }

    private static String clean(String s) { return s == null ? "" : s.trim(); }
}
