/*
 * Immutable outcome of scoring a particle repair: the inputs as passed, the numeric score, whether
 * the repair is allowed, whether protection blocked it, and a reason code.
 */
package com.evvodor.aiko.runtime;

public final class AikoLexiconRoleScore {
    public final String surface;
    public final String fromParticle;
    public final String toParticle;
    public final String roleFrame;
    public final int score;
    public final boolean allowed;
    public final boolean protectedBlocked;
    public final String reasonCode;

    /**
     * Null strings become empty so the echoed inputs and reason are always safe to print or
     * compare.
     */
    public AikoLexiconRoleScore(String surface, String fromParticle, String toParticle, String roleFrame, int score, boolean allowed, boolean protectedBlocked, String reasonCode) {
        this.surface = surface == null ? "" : surface;
        this.fromParticle = fromParticle == null ? "" : fromParticle;
        this.toParticle = toParticle == null ? "" : toParticle;
        this.roleFrame = roleFrame == null ? "" : roleFrame;
        this.score = score;
        this.allowed = allowed;
        this.protectedBlocked = protectedBlocked;
        this.reasonCode = reasonCode == null ? "" : reasonCode;
    }
}
