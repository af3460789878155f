/*
 * Answers lexicon questions about a surface, first from an index parsed from TSV text and then
 * from the static restore lexicon. The index is built lazily on the first call that needs it, and
 * only once. query is the single lookup path, and the boolean helpers and counters all go through
 * it or through ensureIndex.
 */
package com.evvodor.aiko.runtime;

public final class AikoLexiconAdapterRuntime {
    public static final String BUILD_LINE = "ADOCK_R405_LEXICON_ADAPTER_RUNTIME_PC395";

    private final String tsvData;
    private AikoLexiconIndexRuntime index;
    /**
     * Set before construction is tried, so a failed build is never retried.
     */
    private boolean loadAttempted = false;
    private int loadCount = 0;

    public AikoLexiconAdapterRuntime(String tsvData) {
        this.tsvData = tsvData == null ? "" : tsvData;
    }

    /**
     * Surfaces are trimmed, and blank ones return at once with source EMPTY without building the
     * index.
     */
    public AikoLexiconAdapterResult query(String surface, String particle, String roleFrame) {
        String s = surface == null ? "" : surface.trim();
        if (s.length() == 0) return new AikoLexiconAdapterResult(s, false, false, false, false, "EMPTY", "", "", "EMPTY");
        AikoLexiconIndexRuntime idx = ensureIndex();
        if (idx != null) {
            AikoLexiconIndexEntry e = idx.lookup(s);
            if (e != null) {
                boolean protectedToken = idx.isProtected(s);
                // An empty role frame or particle yields false here, not an unchecked true.
                boolean role = roleFrame != null && roleFrame.length() > 0 && idx.canRole(s, roleFrame);
                boolean particleOk = particle != null && particle.length() > 0 && idx.canAttachParticle(s, particle);
                return new AikoLexiconAdapterResult(s, true, protectedToken, role, particleOk, "INDEX", e.pos, e.semanticClass, protectedToken ? "INDEX_PROTECTED" : "INDEX_HIT");
            }
        }
        // Reached when the index failed to build or has no entry; nulls become empty strings for
        // the static query.
        AikoLexiconResult fallback = AikoRestoreLexiconRuntime.query(s, particle == null ? "" : particle, roleFrame == null ? "" : roleFrame, false);
        // A fallback result counts as a miss only if it is neither existing nor protected, so a
        // protected but nonexistent token still passes through with source STATIC_FALLBACK.
        if (!fallback.exists && !fallback.protectedToken) return new AikoLexiconAdapterResult(s, false, false, false, false, "MISS", "", "", "ADAPTER_MISS");
        return new AikoLexiconAdapterResult(s, fallback.exists, fallback.protectedToken, fallback.roleCompatible, fallback.particleCompatible, "STATIC_FALLBACK", fallback.pos, fallback.semanticClass, fallback.reasonCode);
    }

    /**
     * Each helper passes empty strings for the unused arguments, so for example exists ignores
     * role and particle fit.
     */
    public boolean exists(String surface) { return query(surface, "", "").exists; }
    public boolean isProtected(String surface) { return query(surface, "", "").protectedToken; }
    public boolean canRole(String surface, String roleFrame) { return query(surface, "", roleFrame).roleCompatible; }
    public boolean canAttachParticle(String surface, String particle) { return query(surface, particle, "").particleCompatible; }
    /**
     * Forces the lazy load, so this reports 1 after the first call whether or not the build
     * succeeded.
     */
    public int loadCount() { ensureIndex(); return loadCount; }
    public int indexSize() { AikoLexiconIndexRuntime idx = ensureIndex(); return idx == null ? 0 : idx.size(); }
    /**
     * Returns -1 when the index could not be built, which tells that apart from an index with zero
     * bad lines.
     */
    public int malformedLines() { AikoLexiconIndexRuntime idx = ensureIndex(); return idx == null ? -1 : idx.malformedLines(); }

    private AikoLexiconIndexRuntime ensureIndex() {
        if (index != null) return index;
        if (loadAttempted) return index;
        loadAttempted = true;
        loadCount++;
        // Any exception while parsing leaves the index null, and queries then use only the static
        // fallback.
        try { index = new AikoLexiconIndexRuntime(tsvData); } catch (Exception e) { index = null; }
        return index;
    }
}
