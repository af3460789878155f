/*
 * Immutable index record of a surface, its part of speech, semantic class and a pipe-separated
 * flag string, with a test for whole flags.
 */
package com.evvodor.aiko.runtime;

public final class AikoLexiconIndexEntry {
    public final String surface;
    public final String pos;
    public final String semanticClass;
    public final String flags;

    public AikoLexiconIndexEntry(String surface, String pos, String semanticClass, String flags) {
        this.surface = surface == null ? "" : surface;
        this.pos = pos == null ? "" : pos;
        this.semanticClass = semanticClass == null ? "" : semanticClass;
        this.flags = flags == null ? "" : flags;
    }

    /**
     * Flags must match whole tokens: "SUBJECT|OBJECT" has OBJECT but not OBJ, and an empty flag is
     * always false.
     */
    public boolean hasFlag(String flag) {
        if (flag == null || flag.length() == 0) return false;
        String[] parts = flags.split("\\|");
        for (String p : parts) if (flag.equals(p)) return true;
        return false;
    }
}
