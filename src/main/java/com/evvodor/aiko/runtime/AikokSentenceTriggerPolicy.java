/*
 * Decides whether the IME's floating suggestion panel may appear for the current text, and whether
 * a context window should restart. The text must be long enough, contain Hangul, and end either in
 * hard punctuation or in a last space-separated token whose ending marks a finished phrase.
 */
package com.evvodor.aiko.runtime;

/**
 * Sentence-completion trigger policy for the IME.
 *
 * <p>A floating recommendation panel should not appear until the current text contains
 * Hangul (syllables or jamo) and looks like the end of a phrase/sentence.</p>
 */
public final class AikokSentenceTriggerPolicy {

    public static final String BUILD_TAG = "UI147_SENTENCE_TRIGGER_R1";
    public static final int MIN_KOREAN_CHARS_FOR_PANEL = 4;
    public static final long IDLE_PANEL_DELAY_MS = 140L;
    public static final int MAX_WINDOW_EOJEOL = 8;
    public static final int MAX_RUNTIME_EOJEOL = 20;

    private AikokSentenceTriggerPolicy() {}

    public static boolean shouldShowPanel(String text, boolean recentDelete) {
        String t = text == null ? "" : text.trim();
        if (recentDelete) return false;
        // Counts every character of the trimmed text, not only Korean ones.
        if (t.length() < MIN_KOREAN_CHARS_FOR_PANEL) return false;
        // A text such as abcd. passes the length check but is rejected here.
        if (!containsHangulOrJamo(t)) return false;
        return looksLikeSentenceBoundary(text);
    }

    public static boolean looksLikeSentenceBoundary(String text) {
        String t = text == null ? "" : text.trim();
        if (t.length() == 0) return false;
        if (endsWithHardPunctuation(text)) return true;
        String last = lastToken(t);
        return looksLikeFinalToken(last);
    }

    /**
     * A null or blank window yields an empty token and therefore false.
     */
    public static boolean shouldResetWindowAfterBoundary(String previousWindow) {
        return looksLikeFinalToken(lastToken(previousWindow));
    }

    public static String lastToken(String text) {
        if (text == null) return "";
        String t = text.trim();
        if (t.length() == 0) return "";
        String[] parts = t.split("\\s+");
        return parts.length == 0 ? "" : parts[parts.length - 1];
    }

    public static boolean looksLikeFinalToken(String token) {
        if (token == null) return false;
        String t = token.trim();
        if (t.length() == 0) return false;
        // Many listed endings are already covered by 다 or 요, so in effect any token ending in 다,
        // 요, 해, 만세, 완료, 확인 or 끝 counts as final.
        return t.endsWith("다")
                || t.endsWith("요")
                || t.endsWith("니다")
                || t.endsWith("이다")
                || t.endsWith("했다")
                || t.endsWith("였다")
                || t.endsWith("었다")
                || t.endsWith("한다")
                || t.endsWith("된다")
                || t.endsWith("해")
                || t.endsWith("만세")
                || t.endsWith("완료")
                || t.endsWith("확인")
                || t.endsWith("끝");
    }

    public static boolean endsWithHardPunctuation(String text) {
        if (text == null) return false;
        String t = text.trim();
        return t.endsWith(".") || t.endsWith("?") || t.endsWith("!") || text.endsWith("\n");
    }

    /**
     * Accepts precomposed syllables (U+AC00 to U+D7A3) and compatibility jamo (U+3130 to U+318F),
     * so a half-typed ㅎ already counts.
     */
    public static boolean containsHangulOrJamo(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch >= '\uAC00' && ch <= '\uD7A3') || (ch >= '\u3130' && ch <= '\u318F')) return true;
        }
        return false;
    }
}
