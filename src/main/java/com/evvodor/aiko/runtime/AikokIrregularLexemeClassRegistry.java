/*
 * Loads lexeme-class evidence from a TSV stream into a static map keyed by lemma, keeping only
 * EXPLICIT_ACTIVE rows. After loading it has AikokLemmaLexiconBase rebuild its derived indexes.
 * Every static method locks the class, so a load and a lookup never interleave. Each load first
 * clears the map, and a later row for the same lemma replaces the earlier one. Lookups only
 * reflect loaded data once one of the initialize methods has run, which isInitialized reports.
 */
package com.evvodor.aiko.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of lexeme class evidence per lemma, loaded from a TSV asset.
 *
 * <p>Only rows marked EXPLICIT_ACTIVE are kept. Until evidence is loaded the registry
 * is empty, so no lemma is reported as belonging to any class (fail-closed).
 */
public final class AikokIrregularLexemeClassRegistry {

    public static final String BUILD_ID =
            "GATE2I_IRREGULAR_LEXEME_CLASS_REGISTRY_R1";

    /** Immutable row-level evidence for one lexeme class membership. */
    public static final class Evidence {
        /**
         * Every field is trimmed, and null becomes "", so lookups compare trimmed text.
         */
        public final String lemma;
        public final String stem;
        public final String lexemeClass;
        public final String pos;
        public final String membershipStatus;
        public final String sourceAssetId;
        public final String sourceEntryId;
        public final String features;

        Evidence(String lemma, String stem, String lexemeClass, String pos, String membershipStatus,
                 String sourceAssetId, String sourceEntryId, String features) {
            this.lemma = clean(lemma);
            this.stem = clean(stem);
            this.lexemeClass = clean(lexemeClass);
            this.pos = clean(pos);
            this.membershipStatus = clean(membershipStatus);
            this.sourceAssetId = clean(sourceAssetId);
            this.sourceEntryId = clean(sourceEntryId);
            this.features = clean(features);
        }

        /** Only EXPLICIT_ACTIVE rows count as membership. */
        public boolean active() {
            return "EXPLICIT_ACTIVE".equals(membershipStatus);
        }
    }

    /**
     * False until the first initialize call and true after it, even when a null stream was given;
     * guarded by the class lock.
     */
    private static boolean initialized;
    /**
     * Insertion order is kept, so snapshot lists lemmas in the order they first appeared in the
     * file.
     */
    private static final Map<String, Evidence> BY_LEMMA = new LinkedHashMap<>();

    private AikokIrregularLexemeClassRegistry() {}

    /**
     * Loads evidence rows from a tab-separated stream whose first line is a header.
     * Rows with fewer than eight columns, an empty lemma or an inactive status are skipped.
     */
    public static synchronized void initializeFromTsv(InputStream in) throws IOException {
        // The map is cleared before the null check, so initializeFromTsv(null) wipes earlier rows
        // and refreshes the derived indexes. This method never closes the stream, and an
        // IOException partway leaves a partly filled map without refreshing the derived indexes.
        BY_LEMMA.clear();
        if (in == null) {
            initialized = true;
            AikokLemmaLexiconBase.refreshIrregularClassDerivedIndexes();
            return;
        }
        BufferedReader br = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        boolean header = true;
        while ((line = br.readLine()) != null) {
            if (header) {
                header = false;
                continue;
            }
            if (line.trim().length() == 0) continue;
            // The -1 limit keeps trailing empty fields, so a row ending in a tab still yields
            // eight columns with empty features; columns after the eighth are ignored.
            String[] c = line.split("\\t", -1);
            if (c.length < 8) continue;
            Evidence e = new Evidence(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]);
            // A duplicate lemma keeps the last active row, in the position of the first.
            if (e.lemma.length() != 0 && e.active()) BY_LEMMA.put(e.lemma, e);
        }
        initialized = true;
        // Runs after the map is complete, while the class lock is still held.
        AikokLemmaLexiconBase.refreshIrregularClassDerivedIndexes();
    }

    /**
     * Same result as loading from a null stream.
     */
    public static synchronized void initializeEmpty() {
        BY_LEMMA.clear();
        initialized = true;
        AikokLemmaLexiconBase.refreshIrregularClassDerivedIndexes();
    }

    public static synchronized boolean isInitialized() { return initialized; }
    public static synchronized int size() { return BY_LEMMA.size(); }

    /** Exact lemma evidence, or null when the lemma has no active row. */
    public static synchronized Evidence evidence(String lemma) {
        // The lemma is trimmed before lookup, so " x " finds an entry stored as "x".
        return BY_LEMMA.get(clean(lemma));
    }

    /** Whether the lemma has active evidence for the given lexeme class. */
    public static synchronized boolean isClass(String lemma, String lexemeClass) {
        Evidence e = evidence(lemma);
        // Stored rows are always active, because only active rows are put; the class names are
        // compared after trimming and case-sensitively.
        return e != null && e.active() && clean(lexemeClass).equals(e.lexemeClass);
    }

    public static synchronized Map<String, Evidence> snapshot() {
        // The map is copied so callers can iterate without holding the lock; the Evidence objects
        // are shared, and their fields are final.
        return Collections.unmodifiableMap(new LinkedHashMap<>(BY_LEMMA));
    }

    private static String clean(String s) { return s == null ? "" : s.trim(); }
}
