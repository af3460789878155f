/*
 * Scores a proposed particle repair against the static restore lexicon alone. Inputs are trimmed,
 * unknown nouns are held at 0, and protected nouns are blocked at -100. Known nouns are scored on
 * particle fit, role fit and a few semantic class adjustments, and a score of 60 or more is
 * allowed.
 */
package com.evvodor.aiko.runtime;

public final class AikoLexiconRoleScoreRuntime {
    public static final String BUILD_LINE = "ADOCK_R360_LEXICON_ROLE_SCORE_RUNTIME_PC355";

    private AikoLexiconRoleScoreRuntime() {}

    public static AikoLexiconRoleScore scoreRepair(String surface, String fromParticle, String toParticle, String roleFrame) {
        // Trimming here means whitespace-only particles and roles count as absent, so they bring
        // no penalty.
        String s = surface == null ? "" : surface.trim();
        String from = fromParticle == null ? "" : fromParticle.trim();
        String to = toParticle == null ? "" : toParticle.trim();
        String role = roleFrame == null ? "" : roleFrame.trim();

        AikoLexiconResult noun = AikoRestoreLexiconRuntime.query(s, to, role, false);
        if (!noun.exists) return new AikoLexiconRoleScore(s, from, to, role, 0, false, false, "LEX_ROLE_UNKNOWN_HOLD");
        if (noun.protectedToken) return new AikoLexiconRoleScore(s, from, to, role, -100, false, true, "LEX_ROLE_PROTECTED_BLOCK");

        int score = 0;
        String reason = "LEX_ROLE_SUPPORT";
        // Example: an unknown particle asked for but a role fit gives -30+60=30, which is held; a
        // role fit with no particle asked gives 60, which is allowed.
        if (noun.particleCompatible) score += 20; else if (to.length() > 0) score -= 30;
        if (noun.roleCompatible) score += 60; else if (role.length() > 0) score -= 40;
        if ("NATURE_WATER".equals(noun.semanticClass) && "FLOW_SUBJECT".equals(role)) score += 20;
        if ("FOOD".equals(noun.semanticClass) && "EAT_OBJECT".equals(role)) score += 20;
        if ("HUMAN".equals(noun.semanticClass) && "EAT_OBJECT".equals(role)) score -= 50;
        // LYRIC_OR_PROPERLIKE loses 50 in every frame, so even a full fit of 80 drops to 30.
        if ("LYRIC_OR_PROPERLIKE".equals(noun.semanticClass)) score -= 50;

        boolean allowed = score >= 60 && !noun.protectedToken;
        if (!allowed) reason = "LEX_ROLE_SCORE_HOLD_OR_REJECT";
        return new AikoLexiconRoleScore(s, from, to, role, score, allowed, false, reason);
    }

    /**
     * Gives only the allow decision and drops the score and reason.
     */
    public static boolean strongAllow(String surface, String fromParticle, String toParticle, String roleFrame) {
        return scoreRepair(surface, fromParticle, toParticle, roleFrame).allowed;
    }
}
