/*
 * Scores whether a noun may take a new particle in a given role frame, using an adapter lookup. It
 * falls back to the static scorer when no adapter is given. Unknown surfaces are held at 0 and
 * protected ones are blocked at -100. Known surfaces earn points for particle and role fit and for
 * semantic class bonuses, and a total of 60 or more allows the repair.
 */
package com.evvodor.aiko.runtime;

public final class AikoLexiconAdapterRoleScoreRuntime {
    public static final String BUILD_LINE = "ADOCK_R405_LEXICON_ADAPTER_ROLE_SCORE_RUNTIME_PC395";

    private AikoLexiconAdapterRoleScoreRuntime() {}

    public static AikoLexiconRoleScore scoreRepair(AikoLexiconAdapterRuntime adapter, String surface, String fromParticle, String toParticle, String roleFrame) {
        // With no adapter, the static scorer gives the answer; it has fewer semantic bonuses.
        if (adapter == null) return AikoLexiconRoleScoreRuntime.scoreRepair(surface, fromParticle, toParticle, roleFrame);
        AikoLexiconAdapterResult r = adapter.query(surface, toParticle, roleFrame);
        // The unknown and protected checks come before any scoring, so a protected surface can
        // never be allowed.
        if (!r.exists) return new AikoLexiconRoleScore(surface, fromParticle, toParticle, roleFrame, 0, false, false, "ADAPTER_UNKNOWN_HOLD");
        if (r.protectedToken) return new AikoLexiconRoleScore(surface, fromParticle, toParticle, roleFrame, -100, false, true, "ADAPTER_PROTECTED_BLOCK");
        int score = 0;
        // Points are lost only when the caller asked for a particle or role. For example, a FOOD
        // entry asked for EAT_OBJECT that fits both particle and role scores 20+60+20=100.
        if (r.particleCompatible) score += 20; else if (toParticle != null && toParticle.length() > 0) score -= 30;
        if (r.roleCompatible) score += 60; else if (roleFrame != null && roleFrame.length() > 0) score -= 40;
        if ("NATURE_WATER".equals(r.semanticClass) && "FLOW_SUBJECT".equals(roleFrame)) score += 20;
        if ("FOOD".equals(r.semanticClass) && "EAT_OBJECT".equals(roleFrame)) score += 20;
        if ("PLACE".equals(r.semanticClass) && "PLACE_TARGET".equals(roleFrame)) score += 20;
        if ("ANIMAL".equals(r.semanticClass) && "ANIMAL_SUBJECT".equals(roleFrame)) score += 20;
        if (r.semanticClass != null && r.semanticClass.startsWith("NATURE_") && "NATURE_SUBJECT".equals(roleFrame)) score += 20;
        // HUMAN with EAT_OBJECT loses 50, so a role fit plus a particle fit gives 20+60-50=30 and
        // is held.
        if ("HUMAN".equals(r.semanticClass) && "EAT_OBJECT".equals(roleFrame)) score -= 50;
        if ("LYRIC_OR_PROPERLIKE".equals(r.semanticClass)) score -= 50;
        // The threshold of 60 means a role fit alone, with no particle asked and no bonus, is just
        // enough.
        boolean allowed = score >= 60 && !r.protectedToken;
        return new AikoLexiconRoleScore(surface, fromParticle, toParticle, roleFrame, score, allowed, false, allowed ? "ADAPTER_ROLE_SUPPORT" : "ADAPTER_ROLE_SCORE_HOLD_OR_REJECT");
    }
}
