/*
 * Immutable lexicon record giving a surface's part of speech, semantic class, and boolean traits
 * for noun, verb, proper name, protection and the attachment and role abilities. It takes all
 * traits at construction and cannot change afterward.
 */
package com.evvodor.aiko.runtime;

public final class AikoLexiconEntry {
    public final String surface;
    public final String pos;
    public final String semanticClass;
    public final boolean noun;
    public final boolean verb;
    public final boolean properName;
    public final boolean protectedToken;
    public final boolean canAttachSubject;
    public final boolean canAttachObject;
    public final boolean canBeFlowSubject;
    public final boolean canBeEatObject;

    /**
     * Null strings become empty; the booleans are stored exactly as passed, with no check of how
     * they combine.
     */
    public AikoLexiconEntry(String surface, String pos, String semanticClass,
                            boolean noun, boolean verb, boolean properName, boolean protectedToken,
                            boolean canAttachSubject, boolean canAttachObject,
                            boolean canBeFlowSubject, boolean canBeEatObject) {
        this.surface = surface == null ? "" : surface;
        this.pos = pos == null ? "" : pos;
        this.semanticClass = semanticClass == null ? "" : semanticClass;
        this.noun = noun;
        this.verb = verb;
        this.properName = properName;
        this.protectedToken = protectedToken;
        this.canAttachSubject = canAttachSubject;
        this.canAttachObject = canAttachObject;
        this.canBeFlowSubject = canBeFlowSubject;
        this.canBeEatObject = canBeEatObject;
    }
}
