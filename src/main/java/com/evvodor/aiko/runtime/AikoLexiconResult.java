/*
 * Immutable result of a restore lexicon query, with existence, part of speech, semantic class,
 * protection, particle and role fit, an early-stop flag, the stage number reached and a reason
 * code.
 */
package com.evvodor.aiko.runtime;

public final class AikoLexiconResult {
    public final String surface;
    public final boolean exists;
    public final String pos;
    public final String semanticClass;
    public final boolean protectedToken;
    public final boolean particleCompatible;
    public final boolean roleCompatible;
    public final boolean earlyStop;
    public final int stageReached;
    public final String reasonCode;

    /**
     * Null strings become empty; earlyStop and stageReached are stored as given, with no range
     * check.
     */
    public AikoLexiconResult(String surface, boolean exists, String pos, String semanticClass,
                             boolean protectedToken, boolean particleCompatible,
                             boolean roleCompatible, boolean earlyStop, int stageReached, String reasonCode) {
        this.surface = surface == null ? "" : surface;
        this.exists = exists;
        this.pos = pos == null ? "" : pos;
        this.semanticClass = semanticClass == null ? "" : semanticClass;
        this.protectedToken = protectedToken;
        this.particleCompatible = particleCompatible;
        this.roleCompatible = roleCompatible;
        this.earlyStop = earlyStop;
        this.stageReached = stageReached;
        this.reasonCode = reasonCode == null ? "" : reasonCode;
    }
}
