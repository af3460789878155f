/*
 * Produces up to six rewritten variants of one Korean sentence, each tagged with a kind and a
 * fixed reason code. advise normalizes whitespace and then runs several string rewrites, plus one
 * chained pass that applies three of them in turn. The rewrites cover omission wording, contrast
 * with a conjecture ending, a noun plus request ending, guess endings and promise endings. Each
 * rewrite strips one terminal punctuation mark, rewrites the core, and re-appends the mark, or
 * returns its input when its pattern does not match. add then drops unchanged or repeated texts,
 * so the output keeps call order.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Sentence-level advisory authority for keyboard IME.
 *
 * <p>This class owns sentence semantic suggestion candidates only. It does not filter
 * candidates, rank candidates, write storage, or emit events.</p>
 */
public final class AikokSentenceIntentAdvisor {
    private AikokSentenceIntentAdvisor() {}

    public enum Kind {
        GRAMMAR_STYLE,
        GRAMMAR_STRUCTURE,
        INTENT_FORMALITY,
        INTENT_CLARITY
    }

    /**
     * Immutable result; the text is already whitespace-normalized by add.
     */
    public static final class Suggestion {
        public final Kind kind;
        public final String text;
        public final String reason;
        Suggestion(Kind kind, String text, String reason) {
            this.kind = kind;
            this.text = text;
            this.reason = reason;
        }
    }

    public static List<Suggestion> advise(String original) {
        ArrayList<Suggestion> out = new ArrayList<>();
        if (original == null) return out;
        String s = normalize(original);
        // Null input, or input whose normalized length is outside 2 to 256 characters, yields an
        // empty list.
        if (s.length() < 2 || s.length() > 256) return out;
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        // Seeding with the input itself makes add discard any rewrite that changed nothing.
        seen.add(s);

        String concept = clarifyDocumentOmission(s);
        String contrast = restructureContrastConjecture(concept);
        add(out, seen, Kind.INTENT_CLARITY, contrast, "STAGE3_SENTENCE_CONTEXT_PLUS_STRUCTURE_INTENT_HOLD");
        add(out, seen, Kind.INTENT_CLARITY, concept, "STAGE3_INTENT_CONTEXTUAL_OMISSION_CLARITY_HOLD");
        String requestFormal = formalizeNominalHaRequest(s);
        add(out, seen, Kind.INTENT_FORMALITY, requestFormal, "STAGE3_INTENT_REQUEST_FORMALITY_HOLD");
        String styleGuess = formalizeGuessEnding(s);
        add(out, seen, Kind.GRAMMAR_STYLE, styleGuess, "STAGE3_SENTENCE_STYLE_GUESS_TO_FORMAL_HOLD");
        String style = formalizePromiseEnding(s);
        add(out, seen, Kind.INTENT_FORMALITY, style, "STAGE3_SENTENCE_INTENT_PROMISE_TO_FORMAL_HOLD");
        // Chains all three rewrites; when the contrast step already produced an ending in 보입니다,
        // the promise step leaves it alone, and the duplicate is then dropped by add.
        String combined = restructureContrastConjecture(clarifyDocumentOmission(s));
        combined = formalizePromiseEnding(combined);
        add(out, seen, Kind.INTENT_CLARITY, combined, "STAGE3_SENTENCE_COMBINED_INTENT_CLARITY_HOLD");
        return out;
    }

    private static void add(List<Suggestion> out, LinkedHashSet<String> seen, Kind kind, String candidate, String reason) {
        if (candidate == null) return;
        String c = normalize(candidate);
        if (c.length() == 0) return;
        // A text already produced by an earlier call is skipped, so the first reason code wins.
        if (!seen.add(c)) return;
        out.add(new Suggestion(kind, c, reason));
    }

    static String clarifyDocumentOmission(String s) {
        String t = normalize(s);
        // Only sentences mentioning a document or checking word are rewritten; otherwise the
        // normalized text comes back unchanged.
        if (!hasAny(t, new String[]{"자료", "문서", "내용", "항목", "목록", "보고서", "원고", "검토", "확인", "점검", "기록"})) return t;
        if (t.contains("빠진 게")) return t.replace("빠진 게", "누락된 내용이");
        if (t.contains("빠진 것이")) return t.replace("빠진 것이", "누락된 내용이");
        return t;
    }

    static String restructureContrastConjecture(String s) {
        // "A했는데 B 것 같아요" -> "A했지만 B 것으로 보입니다"
        String[] p = splitTerminalPunctuation(normalize(s));
        String core = p[0];
        String tail = p[1];
        String conjecture = null;
        if (core.endsWith("것 같아요")) conjecture = "것 같아요";
        else if (core.endsWith("거 같아요")) conjecture = "거 같아요";
        if (conjecture == null) return s;
        // Takes the rightmost start of any marker: in 자료 검토했는데 the inner 했는데 starts later than
        // 검토했는데, so left becomes 자료 검토 and the rebuilt text ends up the same.
        int boundary = lastContrastBoundary(core);
        if (boundary < 0) return s;
        String left = core.substring(0, boundary);
        String marker = contrastMarkerAt(core, boundary);
        String right = core.substring(boundary + marker.length()).trim();
        // A marker at the very start, or nothing between marker and conjecture, leaves the
        // sentence as is.
        if (left.length() == 0 || right.length() == 0) return s;
        String newLeft;
        if (marker.equals("했는데")) newLeft = left + "했지만";
        else if (marker.equals("봤는데")) newLeft = left + "봤지만";
        else if (marker.equals("보았는데")) newLeft = left + "보았지만";
        else if (marker.equals("확인했는데")) newLeft = left + "확인했지만";
        else if (marker.equals("검토했는데")) newLeft = left + "검토했지만";
        else return s;
        // Strips the conjecture ending from the right part, e.g. 누락된 내용이 있는 것 같아요 becomes 누락된 내용이
        // 있는, which then gets 것으로 보입니다.
        String rr = right.substring(0, right.length() - conjecture.length()).trim();
        String cj = conjecture.startsWith("것") ? "것으로 보입니다" : "것으로 보입니다";
        return normalize(newLeft + " " + rr + " " + cj + tail);
    }

    private static int lastContrastBoundary(String core) {
        String[] ms = new String[]{"확인했는데", "검토했는데", "보았는데", "봤는데", "했는데"};
        int best = -1;
        for (String m : ms) {
            int i = core.lastIndexOf(m);
            if (i > best) best = i;
        }
        return best;
    }

    private static String contrastMarkerAt(String core, int at) {
        for (String m : new String[]{"확인했는데","검토했는데","보았는데","봤는데","했는데"}) {
            if (core.startsWith(m, at)) return m;
        }
        return "";
    }

    static String formalizeNominalHaRequest(String s) {
        String[] p = splitTerminalPunctuation(normalize(s));
        String core = p[0];
        String tail = p[1];
        // Requires the spaced form 해 주세요; 자료 확인해 주세요. gives noun 자료 확인 and action 확인.
        if (!core.endsWith("해 주세요")) return s;
        String noun = core.substring(0, core.length() - "해 주세요".length()).trim();
        // Only the last word is looked up; earlier words are kept as a prefix with its trailing
        // space.
        int sp = noun.lastIndexOf(' ');
        String prefix = sp >= 0 ? noun.substring(0, sp + 1) : "";
        String action = sp >= 0 ? noun.substring(sp + 1) : noun;
        if (action.length() == 0) return s;
        AikokLemmaLexiconBase.Entry e = AikokLemmaLexiconBase.get(action);
        if (e == null || !e.allowCandidate) return s;
        // The action must be a lexicon entry allowed as a candidate and tagged NNG or NNP, so 자료
        // 확인 부탁드립니다. is produced only for known nouns.
        if (!("NNG".equals(e.pos) || "NNP".equals(e.pos))) return s;
        return normalize(prefix + action + " 부탁드립니다" + tail);
    }

    static String formalizeGuessEnding(String s) {
        String[] punct = splitTerminalPunctuation(normalize(s));
        String core = punct[0];
        String tail = punct[1];
        if (core.endsWith("것 같아요")) {
            return core.substring(0, core.length() - "것 같아요".length()) + "것 같습니다" + tail;
        }
        if (core.endsWith("거 같아요")) {
            return core.substring(0, core.length() - "거 같아요".length()) + "거 같습니다" + tail;
        }
        return s;
    }

    /**
     * Example: 할게요 gives 하겠습니다 through the syllable branch, and 먹을게요 gives 먹겠습니다 through the 을
     * branch.
     */
    static String formalizePromiseEnding(String s) {
        String[] punct = splitTerminalPunctuation(normalize(s));
        String core = punct[0];
        String tail = punct[1];
        // Needs at least one syllable before 게요.
        if (!core.endsWith("게요") || core.length() < 3) return s;

        // Formal transform only: 먹을게요 -> 먹겠습니다, 할게요 -> 하겠습니다 (final ㄹ dropped).
        String left = core.substring(0, core.length() - 2);
        // The length check keeps a lone 을 from being stripped to an empty stem.
        if (left.endsWith("을") && left.length() > 1) {
            return left.substring(0, left.length() - 1) + "겠습니다" + tail;
        }
        char last = left.charAt(left.length() - 1);
        // Only precomposed Hangul syllables (U+AC00 to U+D7A3) are decomposed.
        if (last >= 0xAC00 && last <= 0xD7A3) {
            int code = last - 0xAC00;
            // Under Unicode syllable composition, code % 28 is the final-consonant index and 8 is
            // ㄹ; subtracting 8 gives the same syllable without a final, e.g. 할 (U+D560) becomes 하
            // (U+D558).
            boolean consonant = (code % 28) == 8;
            if (consonant) {
                // A verb stem that itself ends in ㄹ keeps it: 만들게요 gives 만들겠습니다.
                AikokLemmaLexiconBase.Entry stem = AikokLemmaLexiconBase.get(left + "다");
                char noL = stem != null && stem.pos.startsWith("V") ? last : (char) (last - 8);
                return left.substring(0, left.length() - 1) + noL + "겠습니다" + tail;
            }
        }
        return s;
    }

    private static String[] splitTerminalPunctuation(String s) {
        if (s.length() == 0) return new String[]{"", ""};
        char c = s.charAt(s.length() - 1);
        // Only the last character is split off, so a text ending in ?! keeps the ? in its core.
        if (c == '.' || c == '?' || c == '!' || c == '。') {
            return new String[]{s.substring(0, s.length() - 1), String.valueOf(c)};
        }
        return new String[]{s, ""};
    }

    private static boolean hasAny(String s, String[] xs) { for (String x : xs) if (s.contains(x)) return true; return false; }
    private static String normalize(String s) { return s == null ? "" : s.trim().replaceAll("\\s+", " "); }
}
