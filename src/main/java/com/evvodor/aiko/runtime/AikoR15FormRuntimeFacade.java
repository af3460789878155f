/*
 * Static entry points for lexicon initialization and request evaluation that hold no state, so
 * evaluate gives the same answer whether or not either initializer ran first.
 */
package com.evvodor.aiko.runtime;

import aiko.rulecore.AikoDecision;

import java.io.InputStream;

/**
 * Stub facade: initialization does nothing and every request evaluates to KEEP.
 */
public final class AikoR15FormRuntimeFacade {
    public static final String BUILD_LINE = "A_AIKO_26_RUNTIME_LEGACY_PURGE_GUARD_STUB";

    private AikoR15FormRuntimeFacade() {}

    public static synchronized void initializeEmptyLexiconForReboot() {}

    /**
     * The three streams are neither read nor closed here, so the caller keeps ownership of them.
     */
    public static synchronized void initializeLargeLexicon(InputStream seed3000, InputStream coreDict, InputStream r15Tsv) {}

    public static AikoRuntimeResponse evaluate(AikoRuntimeRequest req) {
        return new AikoRuntimeResponse(AikoDecision.KEEP);
    }
}
