/*
 * Holds the outcome of one adapter lookup: whether a surface is known or protected, whether it
 * fits the requested role frame and particle, which source answered, and that entry's part of
 * speech, semantic class and reason code.
 */
package com.evvodor.aiko.runtime;

public final class AikoLexiconAdapterResult {
    public final String surface;
    public final boolean exists;
    public final boolean protectedToken;
    public final boolean roleCompatible;
    public final boolean particleCompatible;
    public final String source;
    public final String pos;
    public final String semanticClass;
    public final String reasonCode;

    /**
     * Null strings are stored as empty, so readers can compare fields without checking for null.
     */
    public AikoLexiconAdapterResult(String surface, boolean exists, boolean protectedToken, boolean roleCompatible, boolean particleCompatible, String source, String pos, String semanticClass, String reasonCode) {
        this.surface = surface == null ? "" : surface;
        this.exists = exists;
        this.protectedToken = protectedToken;
        this.roleCompatible = roleCompatible;
        this.particleCompatible = particleCompatible;
        this.source = source == null ? "" : source;
        this.pos = pos == null ? "" : pos;
        this.semanticClass = semanticClass == null ? "" : semanticClass;
        this.reasonCode = reasonCode == null ? "" : reasonCode;
    }
}
