/*
 * Builds an in-memory lexicon from tab-separated text: surface, part of speech, semantic class and
 * pipe flags per line. Entries go into an exact map by trimmed surface and into per-length lists
 * in file order. Lookups answer existence, protection, role-frame fit and particle fit. A
 * protected entry fails every role and particle check.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AikoLexiconIndexRuntime {
    public static final String BUILD_LINE = "ADOCK_R405_LEXICON_INDEX_RUNTIME_PC395";

    /**
     * A later line with the same surface replaces the earlier one here.
     */
    private final Map<String, AikoLexiconIndexEntry> exact = new LinkedHashMap<>();
    /**
     * Unlike the exact map, each list keeps every parsed line, so a repeated surface appears twice
     * and the bucket sizes can add up to more than size().
     */
    private final Map<Integer, List<AikoLexiconIndexEntry>> lengthBuckets = new LinkedHashMap<>();
    /**
     * Counts lines with too few columns or a blank surface or part of speech; blank and '#' lines
     * are not counted.
     */
    private int malformedLines = 0;

    public AikoLexiconIndexRuntime(String tsv) {
        load(tsv);
    }

    /**
     * The key is trimmed before lookup, and a blank key returns null without a map lookup.
     */
    public AikoLexiconIndexEntry lookup(String surface) {
        String s = norm(surface);
        if (s.length() == 0) return null;
        return exact.get(s);
    }

    public boolean exists(String surface) { return lookup(surface) != null; }

    public boolean isProtected(String surface) {
        AikoLexiconIndexEntry e = lookup(surface);
        // An entry is protected by the PROTECTED flag or when its part of speech is PROTECTED or
        // PROPER_NOUN.
        return e != null && (e.hasFlag("PROTECTED") || "PROTECTED".equals(e.pos) || "PROPER_NOUN".equals(e.pos));
    }

    /**
     * Each known frame needs the flag of the same name, except NATURE_SUBJECT, which also accepts
     * any NATURE_ semantic class; unknown frames, including null, return false.
     */
    public boolean canRole(String surface, String roleFrame) {
        AikoLexiconIndexEntry e = lookup(surface);
        if (e == null || isProtected(surface)) return false;
        if ("FLOW_SUBJECT".equals(roleFrame)) return e.hasFlag("FLOW_SUBJECT");
        if ("EAT_OBJECT".equals(roleFrame)) return e.hasFlag("EAT_OBJECT");
        if ("PLACE_TARGET".equals(roleFrame)) return e.hasFlag("PLACE_TARGET");
        if ("ANIMAL_SUBJECT".equals(roleFrame)) return e.hasFlag("ANIMAL_SUBJECT");
        if ("NATURE_SUBJECT".equals(roleFrame)) return e.hasFlag("NATURE_SUBJECT") || e.semanticClass.startsWith("NATURE_");
        if ("ANY_NOUN".equals(roleFrame)) return "NOUN".equals(e.pos) && !isProtected(surface);
        return false;
    }

    /**
     * PROPER_NOUN passes the part-of-speech test, but isProtected has already rejected it, so in
     * practice only NOUN entries can attach.
     */
    public boolean canAttachParticle(String surface, String particle) {
        AikoLexiconIndexEntry e = lookup(surface);
        if (e == null || isProtected(surface)) return false;
        if (!"NOUN".equals(e.pos) && !"PROPER_NOUN".equals(e.pos)) return false;
        // Subject and topic particles both need the SUBJECT flag.
        if ("이".equals(particle) || "가".equals(particle) || "은".equals(particle) || "는".equals(particle)) return e.hasFlag("SUBJECT");
        if ("을".equals(particle) || "를".equals(particle)) return e.hasFlag("OBJECT");
        // Locative particles accept the LOCATIVE flag or a PLACE semantic class even without the
        // flag.
        if ("에".equals(particle) || "에서".equals(particle) || "에게".equals(particle)) return e.hasFlag("LOCATIVE") || "PLACE".equals(e.semanticClass);
        return false;
    }

    /**
     * Returns at most limit surfaces of the given length in file order; a zero or negative limit,
     * or an absent length, gives an empty list.
     */
    public List<String> candidatesByLength(int len, int limit) {
        List<String> out = new ArrayList<>();
        List<AikoLexiconIndexEntry> bucket = lengthBuckets.get(len);
        if (bucket == null || limit <= 0) return out;
        for (AikoLexiconIndexEntry e : bucket) {
            out.add(e.surface);
            if (out.size() >= limit) break;
        }
        return out;
    }

    public int size() { return exact.size(); }
    public int bucketSize(int len) { List<AikoLexiconIndexEntry> b = lengthBuckets.get(len); return b == null ? 0 : b.size(); }
    public int malformedLines() { return malformedLines; }

    private void load(String tsv) {
        if (tsv == null) return;
        // Splitting on optional CR before LF handles both Unix and Windows line endings.
        String[] lines = tsv.split("\\r?\\n");
        for (String line : lines) {
            if (line == null) continue;
            String t = line.trim();
            if (t.length() == 0 || t.startsWith("#")) continue;
            // The untrimmed line is split, and the -1 limit keeps trailing empty fields, so
            // "x\tNOUN\t\t" still has four columns and counts as valid; columns past the fourth are
            // ignored.
            String[] p = line.split("\\t", -1);
            if (p.length < 4) { malformedLines++; continue; }
            String s = norm(p[0]);
            String pos = norm(p[1]);
            String sem = norm(p[2]);
            String flags = norm(p[3]);
            if (s.length() == 0 || pos.length() == 0) { malformedLines++; continue; }
            AikoLexiconIndexEntry e = new AikoLexiconIndexEntry(s, pos, sem, flags);
            exact.put(s, e);
            // Length is counted in Java chars, so each precomposed Hangul syllable counts as one.
            Integer len = s.length();
            List<AikoLexiconIndexEntry> bucket = lengthBuckets.get(len);
            if (bucket == null) { bucket = new ArrayList<>(); lengthBuckets.put(len, bucket); }
            bucket.add(e);
        }
    }

    private static String norm(String s) { return s == null ? "" : s.trim(); }
}
