/*
 * Makes lexicon-based decisions for the unified runtime and checks particle repairs. evaluate
 * returns BYPASS only for surfaces the restore lexicon marks as both existing and protected, and
 * KEEP otherwise. The other helpers answer narrower protect and repair questions from the same
 * static query.
 */
package com.evvodor.aiko.runtime;

import aiko.rulecore.AikoDecision;

public final class AikoLexiconDecisionGuardRuntime {

    public static final String BUILD_LINE = "ADOCK_R340_LEXICON_DECISION_GUARD_RUNTIME_PC335";

    private AikoLexiconDecisionGuardRuntime() {}

    public static AikoUnifiedRuntimeResponse evaluate(String input) {
        String raw = input == null ? "" : input.trim();
        // Blank input keeps as is, with a reason code of its own, before any lexicon query.
        if (raw.length() == 0) {
            return new AikoUnifiedRuntimeResponse(
                    AikoDecision.KEEP,
                    raw,
                    null,
                    "R607_EMPTY_KEEP",
                    "LEXICON_GUARD");
        }

        // The final argument here is true, the same as in shouldProtectSurface, while the repair
        // check passes false.
        AikoLexiconResult lex = AikoRestoreLexiconRuntime.query(raw, "", "", true);
        if (lex.exists && lex.protectedToken) {
            return new AikoUnifiedRuntimeResponse(
                    AikoDecision.BYPASS,
                    raw,
                    null,
                    "LEXICON_PROTECTED_BYPASS",
                    "LEXICON_GUARD");
        }

        return new AikoUnifiedRuntimeResponse(
                AikoDecision.KEEP,
                raw,
                null,
                "R607_LEXICON_GUARD_KEEP",
                "LEXICON_GUARD");
    }

    /**
     * Rejects unknown or protected nouns. It checks particle and role fit only when the caller
     * supplies them, so empty particle and role on a known, unprotected noun return true.
     */
    public static boolean canRepairParticleByRole(String nounSurface, String fromParticle, String toParticle, String roleFrame) {
        AikoLexiconResult noun = AikoRestoreLexiconRuntime.query(nounSurface, toParticle, roleFrame, false);
        if (!noun.exists || noun.protectedToken) return false;
        if (toParticle != null && toParticle.length() > 0 && !noun.particleCompatible) return false;
        if (roleFrame != null && roleFrame.length() > 0 && !noun.roleCompatible) return false;
        return true;
    }

    public static boolean shouldProtectSurface(String surface) {
        return AikoRestoreLexiconRuntime.query(surface, "", "", true).protectedToken;
    }

    /**
     * Joins reasons with '+': ("A","B") gives "A+B", and an empty or null reason gives just "B".
     */
    private static String withLexReason(String reason, String extra) {
        if (reason == null || reason.length() == 0) return extra;
        return reason + "+" + extra;
    }
}
