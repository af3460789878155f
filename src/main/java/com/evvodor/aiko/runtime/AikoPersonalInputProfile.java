/*
 * Accumulates aggregate typing statistics: scalar counters fed by the note methods and
 * noteEpisodeTiming, five insertion-ordered keyed count maps capped at 96 keys each, and a sorted
 * set of protected terms. Every value is clamped: int counters to 0..1,000,000, long totals to
 * 0..1,000,000,000, map counts to 1..1,000,000. exportStoreText writes the counters and maps as
 * tab-separated lines that importStoreText reads back after clearing all state, so a load replaces
 * rather than merges. toSafeJsonLike renders a subset of counters plus all five maps as a
 * JSON-style summary.
 */
package com.evvodor.aiko.runtime;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Aggregate input-process statistics (counters and bounded keyed counts) with a
 * line-based store format and a JSON-like summary.
 */
public final class AikoPersonalInputProfile {
    /**
     * Emitted as the "build" value in toSafeJsonLike.
     */
    public static final String BUILD_LINE = "AIKO_PC_BETA_INPUT_MEMORY_U4P";

    /**
     * Written after '#' as the header of exportStoreText; importStoreText skips every '#' line, so
     * this header is not checked on import.
     */
    public static final String STORE_SCHEMA = "AIKOK_INPUT_PROCESS_PROFILE_V1";
    /**
     * Per-map key limit enforced by putBounded; when a map is full, adding a new key evicts its
     * earliest-inserted key.
     */
    private static final int MAX_STAT_KEYS = 96;
    /**
     * Upper bound for the int counters through capInt and for every map count through inc and
     * putBounded.
     */
    private static final int MAX_COUNT = 1000000;

    /**
     * Insertion order matters: putBounded evicts the first key in iteration order, and export and
     * summary list keys in this order; re-putting an existing key keeps its position.
     */
    private final LinkedHashMap<String, Integer> vowelDropStats = new LinkedHashMap<>();
    private final LinkedHashMap<String, Integer> boundaryShiftStats = new LinkedHashMap<>();
    private final LinkedHashMap<String, Integer> selectedSourceStats = new LinkedHashMap<>();
    private final LinkedHashMap<String, Integer> rejectedSourceStats = new LinkedHashMap<>();
    private final LinkedHashMap<String, Integer> shapeStats = new LinkedHashMap<>();
    /**
     * Holds trimmed terms of 1 to 64 characters in sorted order; emptied by clear and therefore by
     * importStoreText.
     */
    private final TreeSet<String> protectedTerms = new TreeSet<>();

    /**
     * The three int counters saturate at MAX_COUNT through capInt.
     */
    private int closedEpisodes;
    private int shortPuzzleEpisodes;
    private int rawMappingAttemptsBlocked;
    /**
     * The long totals saturate at 1,000,000,000 through capLong rather than MAX_COUNT.
     */
    private long totalKeyEvents;
    private long totalDeleteEvents;
    private long totalEpisodeDurationMs;
    private long totalInterKeyGapMs;
    /**
     * Divisor for averageInterKeyGapMs; only noteEpisodeTiming and import change it.
     */
    private long interKeyGapSamples;
    private long hesitationGapCount;
    private long veryLongGapCount;
    private long fastRepeatEvents;
    /**
     * Running maximum across episodes, not a sum.
     */
    private long maxObservedInterKeyGapMs;

    public int closedEpisodes() { return closedEpisodes; }
    public int shortPuzzleEpisodes() { return shortPuzzleEpisodes; }
    public int rawMappingAttemptsBlocked() { return rawMappingAttemptsBlocked; }
    public long totalKeyEvents() { return totalKeyEvents; }
    public long totalDeleteEvents() { return totalDeleteEvents; }
    public long totalEpisodeDurationMs() { return totalEpisodeDurationMs; }
    public long totalInterKeyGapMs() { return totalInterKeyGapMs; }
    public long interKeyGapSamples() { return interKeyGapSamples; }
    public long hesitationGapCount() { return hesitationGapCount; }
    public long veryLongGapCount() { return veryLongGapCount; }
    public long fastRepeatEvents() { return fastRepeatEvents; }
    public long maxObservedInterKeyGapMs() { return maxObservedInterKeyGapMs; }
    /**
     * Integer division truncates: 1,250 ms over 4 samples gives 312; zero samples gives 0 instead
     * of dividing by zero.
     */
    public long averageInterKeyGapMs() { return interKeyGapSamples > 0L ? totalInterKeyGapMs / interKeyGapSamples : 0L; }
    /**
     * Read-only views over the live maps, so later updates show through them.
     */
    public Map<String, Integer> vowelDropStats() { return Collections.unmodifiableMap(vowelDropStats); }
    public Map<String, Integer> boundaryShiftStats() { return Collections.unmodifiableMap(boundaryShiftStats); }
    public Map<String, Integer> selectedSourceStats() { return Collections.unmodifiableMap(selectedSourceStats); }
    public Map<String, Integer> rejectedSourceStats() { return Collections.unmodifiableMap(rejectedSourceStats); }
    public Map<String, Integer> shapeStats() { return Collections.unmodifiableMap(shapeStats); }
    public Set<String> protectedTerms() { return Collections.unmodifiableSet(protectedTerms); }

    /**
     * Adds in long before capping, so a counter already at 1,000,000 stays there instead of
     * overflowing.
     */
    public void noteClosedEpisode() { closedEpisodes = capInt(closedEpisodes + 1L); }
    public void noteShortPuzzleEpisode() { shortPuzzleEpisodes = capInt(shortPuzzleEpisodes + 1L); }
    public void noteRawMappingAttemptBlocked() { rawMappingAttemptsBlocked = capInt(rawMappingAttemptsBlocked + 1L); }

    /**
     * Each negative argument counts as zero and each sum saturates at 1,000,000,000; maxGapMs only
     * raises the running maximum. Example: gapSumMs 900 with gapSamples 3 on empty totals makes
     * averageInterKeyGapMs 300.
     */
    public void noteEpisodeTiming(int keyCount, int deleteCount, long durationMs, long gapSumMs, int gapSamples, long maxGapMs, int hesitationGaps, int veryLongGaps, int fastRepeats) {
        totalKeyEvents = capLong(totalKeyEvents + Math.max(0, keyCount));
        totalDeleteEvents = capLong(totalDeleteEvents + Math.max(0, deleteCount));
        totalEpisodeDurationMs = capLong(totalEpisodeDurationMs + Math.max(0L, durationMs));
        totalInterKeyGapMs = capLong(totalInterKeyGapMs + Math.max(0L, gapSumMs));
        interKeyGapSamples = capLong(interKeyGapSamples + Math.max(0, gapSamples));
        hesitationGapCount = capLong(hesitationGapCount + Math.max(0, hesitationGaps));
        veryLongGapCount = capLong(veryLongGapCount + Math.max(0, veryLongGaps));
        fastRepeatEvents = capLong(fastRepeatEvents + Math.max(0, fastRepeats));
        maxObservedInterKeyGapMs = Math.max(maxObservedInterKeyGapMs, Math.max(0L, maxGapMs));
    }

    /**
     * safeKey turns null or blank input into "", which inc ignores, so such calls record nothing.
     */
    public void noteVowelDrop(String vowel) { inc(vowelDropStats, safeKey(vowel)); }
    public void noteBoundaryShift(String kind) { inc(boundaryShiftStats, safeKey(kind)); }
    public void noteSelectedSource(String source) { inc(selectedSourceStats, safeKey(source)); }
    public void noteRejectedSource(String source) { inc(rejectedSourceStats, safeKey(source)); }
    public void noteShape(String shape) { inc(shapeStats, safeKey(shape)); }

    /**
     * Null, blank, or over-64-character terms are silently dropped; duplicates collapse in the
     * set.
     */
    public void addProtectedTerm(String term) {
        if (term == null) return;
        String t = term.trim();
        if (t.length() == 0 || t.length() > 64) return;
        protectedTerms.add(t);
    }

    /**
     * importStoreText calls this first, which is what makes a load replace the current state.
     */
    public void clear() {
        vowelDropStats.clear();
        boundaryShiftStats.clear();
        selectedSourceStats.clear();
        rejectedSourceStats.clear();
        shapeStats.clear();
        protectedTerms.clear();
        closedEpisodes = 0;
        shortPuzzleEpisodes = 0;
        rawMappingAttemptsBlocked = 0;
        totalKeyEvents = 0L;
        totalDeleteEvents = 0L;
        totalEpisodeDurationMs = 0L;
        totalInterKeyGapMs = 0L;
        interKeyGapSamples = 0L;
        hesitationGapCount = 0L;
        veryLongGapCount = 0L;
        fastRepeatEvents = 0L;
        maxObservedInterKeyGapMs = 0L;
    }

    /**
     * Output is the header line, twelve "S<tab>key<tab>value" lines, then one
     * "M<tab>TYPE<tab>key=count" line per map entry in insertion order; keys went through safeKey,
     * so they hold no tab or line break.
     */
    public String exportStoreText() {
        StringBuilder sb = new StringBuilder();
        sb.append('#').append(STORE_SCHEMA).append('\n');
        scalar(sb, "closedEpisodes", closedEpisodes);
        scalar(sb, "shortPuzzleEpisodes", shortPuzzleEpisodes);
        scalar(sb, "rawMappingAttemptsBlocked", rawMappingAttemptsBlocked);
        scalar(sb, "totalKeyEvents", totalKeyEvents);
        scalar(sb, "totalDeleteEvents", totalDeleteEvents);
        scalar(sb, "totalEpisodeDurationMs", totalEpisodeDurationMs);
        scalar(sb, "totalInterKeyGapMs", totalInterKeyGapMs);
        scalar(sb, "interKeyGapSamples", interKeyGapSamples);
        scalar(sb, "hesitationGapCount", hesitationGapCount);
        scalar(sb, "veryLongGapCount", veryLongGapCount);
        scalar(sb, "fastRepeatEvents", fastRepeatEvents);
        scalar(sb, "maxObservedInterKeyGapMs", maxObservedInterKeyGapMs);
        mapLines(sb, "VOWEL", vowelDropStats);
        mapLines(sb, "BOUNDARY", boundaryShiftStats);
        mapLines(sb, "SELECTED", selectedSourceStats);
        mapLines(sb, "REJECTED", rejectedSourceStats);
        mapLines(sb, "SHAPE", shapeStats);
        return sb.toString();
    }

    /**
     * Lines split on LF or CRLF; blank and '#' lines are skipped, and each line splits into at
     * most three tab fields so the third keeps any later tabs. Unknown tags, scalar keys and map
     * types are ignored. Example: "M<tab>SHAPE<tab>abc=5" becomes putImportedMap("SHAPE", "abc",
     * 5).
     */
    public void importStoreText(String text) {
        clear();
        if (text == null || text.length() == 0) return;
        String[] lines = text.split("\\r?\\n");
        for (String line : lines) {
            if (line == null || line.length() == 0 || line.charAt(0) == '#') continue;
            String[] p = line.split("\\t", 3);
            if (p.length < 2) continue;
            if ("S".equals(p[0]) && p.length >= 3) {
                // An unparsable value becomes 0 through parseLong.
                long v = parseLong(p[2]);
                assignScalar(p[1], v);
            } else if ("M".equals(p[0]) && p.length >= 3) {
                String[] kv = p[2].split("=(?=[^=]*$)", 2);
                // The split is at the last '=', since a key may hold one. The count is capped to
                // 0..1,000,000 first; zero results are then dropped by putImportedMap, and lines
                // without '=' are skipped.
                if (kv.length == 2) putImportedMap(p[1], safeKey(kv[0]), capInt(parseLong(kv[1])));
            }
        }
    }

    /**
     * Clamps to 0..1,000,000,000, and the int fields further to MAX_COUNT: -5 becomes 0, and
     * 2,000,000 for closedEpisodes becomes 1,000,000. Unknown keys change nothing.
     */
    private void assignScalar(String key, long value) {
        long v = Math.max(0L, Math.min(1000000000L, value));
        if ("closedEpisodes".equals(key)) closedEpisodes = capInt(v);
        else if ("shortPuzzleEpisodes".equals(key)) shortPuzzleEpisodes = capInt(v);
        else if ("rawMappingAttemptsBlocked".equals(key)) rawMappingAttemptsBlocked = capInt(v);
        else if ("totalKeyEvents".equals(key)) totalKeyEvents = v;
        else if ("totalDeleteEvents".equals(key)) totalDeleteEvents = v;
        else if ("totalEpisodeDurationMs".equals(key)) totalEpisodeDurationMs = v;
        else if ("totalInterKeyGapMs".equals(key)) totalInterKeyGapMs = v;
        else if ("interKeyGapSamples".equals(key)) interKeyGapSamples = v;
        else if ("hesitationGapCount".equals(key)) hesitationGapCount = v;
        else if ("veryLongGapCount".equals(key)) veryLongGapCount = v;
        else if ("fastRepeatEvents".equals(key)) fastRepeatEvents = v;
        else if ("maxObservedInterKeyGapMs".equals(key)) maxObservedInterKeyGapMs = v;
    }

    /**
     * Empty keys and non-positive counts are skipped. putBounded still applies the 96-key limit,
     * so a store with 100 distinct keys for one type keeps only the last 96 read.
     */
    private void putImportedMap(String type, String key, int value) {
        if (key.length() == 0 || value <= 0) return;
        if ("VOWEL".equals(type)) putBounded(vowelDropStats, key, value);
        else if ("BOUNDARY".equals(type)) putBounded(boundaryShiftStats, key, value);
        else if ("SELECTED".equals(type)) putBounded(selectedSourceStats, key, value);
        else if ("REJECTED".equals(type)) putBounded(rejectedSourceStats, key, value);
        else if ("SHAPE".equals(type)) putBounded(shapeStats, key, value);
    }

    private static void scalar(StringBuilder sb, String key, long value) {
        sb.append("S\t").append(key).append('\t').append(value).append('\n');
    }

    private static void mapLines(StringBuilder sb, String type, LinkedHashMap<String, Integer> map) {
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            sb.append("M\t").append(type).append('\t').append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
    }

    /**
     * A new key starts at 1 and an existing one increments, saturating at MAX_COUNT. Frequent hits
     * do not move a key, so a busy key can still be the one evicted.
     */
    private static void inc(LinkedHashMap<String, Integer> map, String key) {
        if (key.length() == 0) return;
        Integer n = map.get(key);
        putBounded(map, key, n == null ? 1 : Math.min(MAX_COUNT, n + 1));
    }

    // Evicts the oldest key when a new key would exceed the limit.
    private static void putBounded(LinkedHashMap<String, Integer> map, String key, int value) {
        // Eviction happens only when the key is new and the map is full; updating an existing key
        // never evicts.
        if (!map.containsKey(key) && map.size() >= MAX_STAT_KEYS) {
            Iterator<String> it = map.keySet().iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        // The stored value is clamped to 1..MAX_COUNT, so even 0 or a negative value is kept as 1.
        map.put(key, Math.max(1, Math.min(MAX_COUNT, value)));
    }

    /**
     * Replaces tab, CR and LF with '_' so a key cannot break a store line, then truncates to 48
     * characters; null becomes "".
     */
    private static String safeKey(String s) {
        if (s == null) return "";
        String t = s.trim().replace("\t", "_").replace("\r", "_").replace("\n", "_");
        if (t.length() > 48) t = t.substring(0, 48);
        return t;
    }

    /**
     * Any failure, including null, blank or out-of-range text, yields 0 rather than throwing.
     */
    private static long parseLong(String s) {
        try { return Long.parseLong(s == null ? "0" : s.trim()); }
        catch (Throwable e) { return 0L; }
    }

    /**
     * capInt clamps to 0..MAX_COUNT, capLong to 0..1,000,000,000.
     */
    private static int capInt(long value) { return (int) Math.max(0L, Math.min(MAX_COUNT, value)); }
    private static long capLong(long value) { return Math.max(0L, Math.min(1000000000L, value)); }

    /**
     * Includes only build, closedEpisodes, the average gap, three gap and repeat counters, and the
     * five maps; other totals and the protected terms are left out.
     */
    public String toSafeJsonLike() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"build\": \"").append(BUILD_LINE).append("\",\n");
        sb.append("  \"closedEpisodes\": ").append(closedEpisodes).append(",\n");
        sb.append("  \"averageInterKeyGapMs\": ").append(averageInterKeyGapMs()).append(",\n");
        sb.append("  \"hesitationGapCount\": ").append(hesitationGapCount).append(",\n");
        sb.append("  \"veryLongGapCount\": ").append(veryLongGapCount).append(",\n");
        sb.append("  \"fastRepeatEvents\": ").append(fastRepeatEvents).append(",\n");
        appendMap(sb, "vowelDropStats", vowelDropStats); sb.append(",\n");
        appendMap(sb, "boundaryShiftStats", boundaryShiftStats); sb.append(",\n");
        appendMap(sb, "selectedSourceStats", selectedSourceStats); sb.append(",\n");
        appendMap(sb, "rejectedSourceStats", rejectedSourceStats); sb.append(",\n");
        appendMap(sb, "shapeStats", shapeStats); sb.append("\n");
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Renders one map as a single-line object in insertion order; an empty map gives {}.
     */
    private static void appendMap(StringBuilder sb, String name, LinkedHashMap<String, Integer> map) {
        sb.append("  \"").append(name).append("\": {");
        boolean first = true;
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            if (!first) sb.append(", ");
            first = false;
            sb.append("\"").append(escape(e.getKey())).append("\": ").append(e.getValue());
        }
        sb.append("}");
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled
     * again.
     */
    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
