/*
 * Answers lexical questions about a single surface string from a fixed in-memory table filled once
 * at class load. The main query normalizes the input, looks it up, and then runs checks in a fixed
 * order: protection, existence and part of speech, particle compatibility, and role compatibility.
 * It returns as soon as the caller's early-stop flag and the missing particle or role inputs
 * allow. The boolean helpers are thin wrappers that read one field of a query result. Nothing
 * mutates the table after seeding, so concurrent reads share it without locking.
 */
package com.evvodor.aiko.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lean Restore Lexicon Runtime.
 *
 * A small seeded lexicon that exposes observable lexical state:
 * exists / POS / semantic class / protected / attach compatibility.
 *
 * Conservative rule:
 * - If uncertain, return EXISTS/POS only and let the caller HOLD or recompose.
 */
public final class AikoRestoreLexiconRuntime {
    public static final String BUILD_LINE = "ACORE_R335_LEXICON_DECISION_GUARD_PC_PASS_LOCK";

    /**
     * Insertion-ordered and keyed by the exact surface string. A later add for the same key
     * replaces the earlier entry, and seedSize counts distinct keys only.
     */
    private static final Map<String, AikoLexiconEntry> LEX = new LinkedHashMap<String, AikoLexiconEntry>();
    static {
        // Core noun seeds.
        addNoun("강물", "NATURE_WATER", true, false, false);
        addNoun("물", "NATURE_WATER", true, false, false);
        addNoun("밥", "FOOD", false, true, false);
        addNoun("죽", "FOOD", false, true, false);
        addNoun("라면", "FOOD", false, true, false);
        addNoun("사람", "HUMAN", false, false, false);
        addNoun("하늘", "NATURE_SKY", false, false, false);
        addNoun("구름", "NATURE_CLOUD", false, false, false);
        addNoun("가을", "TIME_SEASON", false, false, false);

        // Protected tokens.
        addProtected("AIKO", "PROTECTED_BRAND");
        addProtected("아이폰12", "PROTECTED_PRODUCT");

        // Verb stems are listed as lexical-state evidence only.
        addVerb("흐르", "FLOW_VERB");
        addVerb("흘러가", "FLOW_VERB");
        addVerb("먹", "EAT_VERB");
        addVerb("보", "SEE_VERB");
    }

    private AikoRestoreLexiconRuntime() {}

    public static AikoLexiconResult query(String surface) {
        return query(surface, "", "", false);
    }

    /**
     * Early-stop contract:
     * - protected/proper noun -> immediate stop
     * - exists=false -> stop/hold
     * - particle incompatible -> stop/hold
     * - particle compatible but role unknown + early stop -> stop with compatibility only
     * - role compatible -> full state emitted
     */
    public static AikoLexiconResult query(String surface, String particle, String roleFrame, boolean earlyStopWhenEnough) {
        // Trim is the only normalization. There is no case folding, so "aiko" misses the "AIKO"
        // entry and falls through to the ASCII bypass below.
        String s = normalize(surface);
        if (s.length() == 0) {
            // The numeric argument climbs with depth: 0 for empty input, 1 after the lookup stage,
            // 2 after the particle stage and 4 after the role stage.
            return new AikoLexiconResult(s, false, "", "", false, false, false, true, 0, "EMPTY");
        }
        AikoLexiconEntry e = LEX.get(s);
        // This branch runs only on a miss. An unseeded surface such as "iphone13" returns the
        // bypass code, while the seeded "AIKO" is handled by the protected branch instead.
        if (e == null && containsAsciiOrDigit(s)) {
            return new AikoLexiconResult(s, false, "", "", true, false, false, true, 1, "ASCII_DIGIT_PROTECT_BYPASS");
        }
        if (e == null) {
            return new AikoLexiconResult(s, false, "", "", false, false, false, true, 1, "UNKNOWN_NO_LEXICON_HIT");
        }
        // Protected and proper entries stop here, so no particle or role input can ever mark them
        // compatible.
        if (e.protectedToken || e.properName) {
            return new AikoLexiconResult(s, true, e.pos, e.semanticClass, true, false, false, true, 1, "PROTECTED_OR_PROPER_EARLY_STOP");
        }
        // exists() and isProtected() take this path for ordinary seeded entries, so they cost one
        // lookup and no compatibility work.
        if (earlyStopWhenEnough && empty(particle) && empty(roleFrame)) {
            return new AikoLexiconResult(s, true, e.pos, e.semanticClass, false, false, false, true, 1, "EXISTS_POS_EARLY_STOP");
        }
        // particleCompatible returns false for an empty particle. The rejection just below
        // therefore fires only when a particle was actually supplied.
        boolean particleOk = particleCompatible(e, particle);
        if (!empty(particle) && !particleOk) {
            return new AikoLexiconResult(s, true, e.pos, e.semanticClass, false, false, false, true, 2, "PARTICLE_INCOMPATIBLE_STOP");
        }
        // With early stop and an empty particle, the method has already returned above. This
        // branch therefore needs a supplied particle that passed the check.
        if (earlyStopWhenEnough && particleOk && empty(roleFrame)) {
            return new AikoLexiconResult(s, true, e.pos, e.semanticClass, false, true, false, true, 2, "PARTICLE_COMPATIBLE_EARLY_STOP");
        }
        // This is reached when early stop is off, or when a role frame was given. An empty frame
        // makes roleOk false and yields the HOLD reason.
        boolean roleOk = roleCompatible(e, roleFrame);
        return new AikoLexiconResult(s, true, e.pos, e.semanticClass, false, particleOk, roleOk, true, 4, roleOk ? "ROLE_COMPATIBLE" : "ROLE_UNKNOWN_OR_INCOMPATIBLE_HOLD");
    }

    public static boolean exists(String surface) { return query(surface, "", "", true).exists; }
    public static boolean isProtected(String surface) { return query(surface, "", "", true).protectedToken; }
    /**
     * Early stop is off and a role frame is given, so a seeded, unprotected entry always reaches
     * the role check.
     */
    public static boolean canBeFlowSubject(String surface) { return query(surface, "", "FLOW_SUBJECT", false).roleCompatible; }
    public static boolean canBeEatObject(String surface) { return query(surface, "", "EAT_OBJECT", false).roleCompatible; }

    public static int seedSize() { return LEX.size(); }

    private static void addNoun(String s, String semantic, boolean flowSubject, boolean eatObject, boolean protectedToken) {
        LEX.put(s, new AikoLexiconEntry(s, "NOUN", semantic, true, false, false, protectedToken, true, true, flowSubject, eatObject));
    }

    private static void addVerb(String stem, String semantic) {
        LEX.put(stem, new AikoLexiconEntry(stem, "VERB_STEM", semantic, false, true, false, false, false, false, false, false));
    }

    private static void addProtected(String s, String semantic) {
        LEX.put(s, new AikoLexiconEntry(s, "PROTECTED", semantic, false, false, false, true, false, false, false, false));
    }

    private static void addProper(String s, String semantic) {
        LEX.put(s, new AikoLexiconEntry(s, "PROPER_NOUN", semantic, true, false, true, true, true, true, false, false));
    }

    /**
     * Subject particles 이/가/은/는 follow canAttachSubject and object particles 을/를 follow
     * canAttachObject. The locative and comparative set passes for any noun. Any other particle,
     * any non-noun, and any protected entry gives false.
     */
    private static boolean particleCompatible(AikoLexiconEntry e, String particle) {
        if (empty(particle) || e == null || !e.noun || e.protectedToken) return false;
        if ("이".equals(particle) || "가".equals(particle) || "은".equals(particle) || "는".equals(particle)) return e.canAttachSubject;
        if ("을".equals(particle) || "를".equals(particle)) return e.canAttachObject;
        if ("에".equals(particle) || "에서".equals(particle) || "에게".equals(particle) || "처럼".equals(particle) || "까지".equals(particle)) return e.noun;
        return false;
    }

    /**
     * An unrecognized frame name yields false rather than an error. ANY_NOUN excludes protected
     * entries even when they are nouns.
     */
    private static boolean roleCompatible(AikoLexiconEntry e, String roleFrame) {
        if (e == null || empty(roleFrame)) return false;
        if ("FLOW_SUBJECT".equals(roleFrame)) return e.canBeFlowSubject;
        if ("EAT_OBJECT".equals(roleFrame)) return e.canBeEatObject;
        if ("ANY_NOUN".equals(roleFrame)) return e.noun && !e.protectedToken;
        return false;
    }

    private static boolean containsAsciiOrDigit(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Character.isDigit also accepts non-ASCII digits, but only the ASCII letter ranges
            // count. Full-width Latin letters therefore do not trigger the bypass.
            if (Character.isDigit(c) || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) return true;
        }
        return false;
    }

    private static boolean empty(String s) { return s == null || s.length() == 0; }
    private static String normalize(String s) { return s == null ? "" : s.trim(); }
}
