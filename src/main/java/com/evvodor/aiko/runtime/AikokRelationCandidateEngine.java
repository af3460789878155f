/*
 * Relation candidates: forms of the active eojeol (and of each seed candidate) whose ending agrees
 * with its neighbours. A predicate ending takes the vowel that its stem's last vowel asks for
 * (ㅏ or ㅗ takes 아/았, any other 어/었), a particle takes the form that the stem's final consonant
 * asks for (을/를, 이/가, 은/는, 과/와), and an object particle before an intransitive or movement
 * predicate on the right becomes a subject or place particle. Only forms whose stem or lemma the
 * lexicon knows are offered; their reason codes start with AIKOK_RELATION.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AikokRelationCandidateEngine {
    public static final String REASON_PREFIX = "AIKOK_RELATION";
    private static final String[][] ENDINGS = {{"아요", "어요"}, {"았다", "었다"}, {"았어요", "었어요"}, {"아서", "어서"}};
    private static final String[][] PARTICLES = {{"을", "를"}, {"이", "가"}, {"은", "는"}, {"과", "와"}};

    private AikokRelationCandidateEngine() {}

    public static boolean isRelationCandidate(AikoRuntimeCandidate c) {
        return c != null && c.reasonCode.startsWith(REASON_PREFIX);
    }

    /** The active predicate with its 아/어 ending made to agree with its stem, or the active itself. */
    public static String deterministicPredicateFlow(String active) {
        String a = active == null ? "" : active.trim();
        for (String[] pair : ENDINGS) {
            for (int side = 0; side < 2; side++) {
                if (!a.endsWith(pair[side]) || a.length() <= pair[side].length()) continue;
                String stem = a.substring(0, a.length() - pair[side].length());
                AikokLemmaLexiconBase.Entry e = AikokLemmaLexiconBase.get(stem + "다");
                if (e == null || !e.pos.startsWith("V") || stem.endsWith("하")) continue;
                int want = brightVowel(stem.charAt(stem.length() - 1)) ? 0 : 1;
                if (want != side) return stem + pair[want];
            }
        }
        return a;
    }

    public static List<AikoRuntimeCandidate> generate(AikoRuntimeRequest req, List<AikoRuntimeCandidate> seeds) {
        LinkedHashMap<String, String> found = new LinkedHashMap<String, String>();
        String active = req.activeText.trim();
        String right = req.flowContext == null ? "" : req.flowContext.right;
        String next = right.length() == 0 ? "" : right.split(" ")[0];
        ArrayList<String> texts = new ArrayList<String>();
        texts.add(active);
        for (AikoRuntimeCandidate c : seeds) if (c != null) texts.add(c.commitText.trim());
        for (String t : texts) {
            put(found, active, deterministicPredicateFlow(t), "PREDICATE_VOWEL_HARMONY");
            put(found, active, particleForStem(t), "PARTICLE_FINAL_CONSONANT");
            put(found, active, particleForPredicate(t, next), "PARTICLE_PREDICATE_ROLE");
        }
        ArrayList<AikoRuntimeCandidate> out = new ArrayList<AikoRuntimeCandidate>();
        for (Map.Entry<String, String> e : found.entrySet()) {
            if (out.size() >= 3) break;
            String reason = REASON_PREFIX + "_" + e.getValue() + ":HOLD";
            double score = 5000.0 - out.size();
            out.add(new AikoRuntimeCandidate(e.getKey(), e.getKey(), reason, true, out.size() + 1, score,
                    new AikokCandidateEvidence(REASON_PREFIX, e.getValue(), next, score)));
        }
        return out;
    }

    private static void put(Map<String, String> found, String active, String form, String why) {
        if (form != null && form.length() > 0 && !form.equals(active) && !found.containsKey(form)) found.put(form, why);
    }

    private static String particleForStem(String t) {
        for (String[] pair : PARTICLES) {
            for (int side = 0; side < 2; side++) {
                if (!t.endsWith(pair[side]) || t.length() < 2) continue;
                String stem = t.substring(0, t.length() - 1);
                if (!AikokLemmaLexiconBase.containsSurface(stem)) continue;
                int want = hasFinal(stem.charAt(stem.length() - 1)) ? 0 : 1;
                return stem + pair[want];
            }
        }
        return null;
    }

    private static String particleForPredicate(String t, String next) {
        if (!(t.endsWith("을") || t.endsWith("를")) || t.length() < 2) return null;
        String stem = t.substring(0, t.length() - 1);
        AikokLemmaLexiconBase.Entry p = AikoSentenceStructureScorer.predicateEntry(next);
        if (!AikokLemmaLexiconBase.containsSurface(stem) || p == null || p.hasTag("TRANSITIVE")) return null;
        if (p.hasTag("MOVEMENT")) return stem + "에";
        return stem + (hasFinal(stem.charAt(stem.length() - 1)) ? "이" : "가");
    }

    private static boolean hasFinal(char ch) {
        return ch >= '가' && ch <= '힣' && (ch - '가') % 28 != 0;
    }

    private static boolean brightVowel(char ch) {
        if (ch < '가' || ch > '힣') return false;
        int jung = ((ch - '가') % 588) / 28;
        return jung == 0 || jung == 8;
    }
}
