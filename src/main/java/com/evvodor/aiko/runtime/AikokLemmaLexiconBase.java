/*
 * The lemma lexicon: rows of the 13-column word list aikok_lemma_lexicon.tsv, shipped beside this
 * class and loaded once when the class is first used, through AikoMiniLex. It answers surface and
 * lemma lookups, the flat jamo form, and the candidate pool of one eojeol: a known surface is kept
 * with no candidates, any other one is restored by the rule core over the same lexicon. Lemmas of
 * active irregular-class evidence count as user approved next to the lexicon's own lemmas.
 */
package com.evvodor.aiko.runtime;

import aiko.rulecore.AikoBoundary;
import aiko.rulecore.AikoCandidate;
import aiko.rulecore.AikoDecision;
import aiko.rulecore.AikoInputFrame;
import aiko.rulecore.AikoMiniLex;
import aiko.rulecore.AikoRestoreResult;
import aiko.rulecore.AikoRuleCore;
import aiko.rulecore.HangulUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AikokLemmaLexiconBase {
    public static final String ASSET = "aikok_lemma_lexicon.tsv";

    /**
     * One lexicon row: a surface, its lemma, its fine part of speech (the subpos column: NNG, VV,
     * VA...) and whether it may be offered; hasTag reads the row's other columns.
     */
    public static final class Entry {
        public final String surface;
        public final String lemma;
        public final String pos;
        public final boolean allowCandidate;
        private final AikoMiniLex.Entry row;

        Entry(AikoMiniLex.Entry e) {
            this.row = e;
            this.surface = e.surface;
            this.lemma = e.lemma;
            this.pos = e.subpos;
            // Rows marked BLOCK stay known surfaces but are never offered as candidates.
            this.allowCandidate = !"BLOCK".equals(e.protectLevel);
        }

        public boolean hasTag(String tag) { return row.hasTag(tag); }
    }

    private static final AikoMiniLex LEX = load();
    private static final AikoRuleCore CORE = new AikoRuleCore(LEX);
    private static final Map<String, Entry> BY_SURFACE = new LinkedHashMap<String, Entry>();
    private static final Map<String, Entry> BY_LEMMA = new LinkedHashMap<String, Entry>();
    private static volatile Set<String> approvedLemmas = Collections.emptySet();

    static {
        for (AikoMiniLex.Entry e : LEX.entries()) {
            Entry entry = new Entry(e);
            BY_SURFACE.put(entry.surface, entry);
            if (!BY_LEMMA.containsKey(entry.lemma)) BY_LEMMA.put(entry.lemma, entry);
        }
        refreshIrregularClassDerivedIndexes();
    }

    private AikokLemmaLexiconBase() {}

    private static AikoMiniLex load() {
        try (InputStream in = AikokLemmaLexiconBase.class.getResourceAsStream(ASSET)) {
            return AikoMiniLex.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("lemma lexicon " + ASSET, e);
        }
    }

    public static int size() { return BY_SURFACE.size(); }

    public static List<Entry> entries() { return new ArrayList<Entry>(BY_SURFACE.values()); }

    /** The entry of this surface, else the first entry of this lemma, else null. */
    public static Entry get(String word) {
        String w = clean(word);
        Entry e = BY_SURFACE.get(w);
        return e != null ? e : BY_LEMMA.get(w);
    }

    public static boolean containsSurface(String surface) {
        return BY_SURFACE.containsKey(clean(surface));
    }

    public static String flatJamo(String s) {
        return HangulUtil.decomposeFlat(s == null ? "" : s);
    }

    /** Levenshtein distance between two flat jamo strings. */
    public static int jamoDistance(String a, String b) {
        int[] prev = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int[] cur = new int[b.length() + 1];
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int sub = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(sub, Math.min(prev[j], cur[j - 1]) + 1);
            }
            prev = cur;
        }
        return prev[b.length()];
    }

    /** A correct word of the lexicon that must not be corrected away. */
    public static boolean isProtectedNormalSurface(String surface) {
        Entry e = BY_SURFACE.get(clean(surface));
        return e != null && e.allowCandidate;
    }

    public static boolean isUserApprovedLemma(String lemma) {
        String l = clean(lemma);
        return l.length() > 0 && approvedLemmas.contains(l);
    }

    /**
     * Rebuilds the approved lemma set from the lexicon and the active irregular-class evidence.
     * The registry calls this while it holds its own lock, so nothing here takes a second lock.
     */
    public static void refreshIrregularClassDerivedIndexes() {
        HashSet<String> next = new HashSet<String>();
        for (Entry e : BY_SURFACE.values()) if (e.allowCandidate) next.add(e.lemma);
        next.addAll(AikokIrregularLexemeClassRegistry.snapshot().keySet());
        approvedLemmas = next;
    }

    /**
     * An unfinished ending: the text ends in a bare jamo after a syllable, or adding 다 or 요
     * makes a known surface (습니 before 습니다).
     */
    public static boolean isLikelyIncompleteEomiPrefix(String active) {
        String a = clean(active);
        if (a.length() < 2 || !HangulUtil.isHangulSyllable(a.charAt(0))) return false;
        if (HangulUtil.isJamo(a.charAt(a.length() - 1))) return true;
        return !BY_SURFACE.containsKey(a) && (BY_SURFACE.containsKey(a + "다") || BY_SURFACE.containsKey(a + "요"));
    }

    /**
     * The candidate pool of the request's eojeol, at most limit long, before hierarchical
     * reranking: KEEP for a known surface, else the rule core's candidates other than the raw text.
     */
    public static AikoRuntimeResponse evaluateCandidatePool(AikoRuntimeRequest req, int limit) {
        String active = clean(req.activeText);
        if (active.length() == 0 || containsSurface(active)) return new AikoRuntimeResponse(AikoDecision.KEEP);
        AikoBoundary boundary = req.punctuationBoundary ? AikoBoundary.PUNCTUATION : AikoBoundary.NONE;
        AikoRestoreResult result = CORE.restore(new AikoInputFrame(active, active, req.leftContext, boundary, req.isDeleting));
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        for (AikoCandidate c : result.candidates) {
            if (c.rawOriginal || c.text.equals(active) || out.size() >= limit) continue;
            String reason = "RULECORE_" + c.ruleId.name() + ":lemma=" + lemmaOf(c.text);
            out.add(new AikoRuntimeCandidate(c.displayText(), c.text, reason, c.uiMarker != null && c.uiMarker.length() > 0,
                    out.size() + 1, c.score, AikokCandidateEvidence.fromReason(reason, c.score)));
        }
        return new AikoRuntimeResponse(out.isEmpty() ? result.decision : AikoDecision.HOLD, out, null);
    }

    private static String lemmaOf(String surface) {
        Entry e = BY_SURFACE.get(surface);
        return e == null ? surface : e.lemma;
    }

    private static String clean(String s) { return s == null ? "" : s.trim(); }
}
