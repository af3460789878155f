/*
 * Static text checks on a trimmed string: whether a word must be shown, whether the original
 * should lead, and whether a sentence review should be offered.
 */
package com.evvodor.aiko.runtime;

/** Small interaction invariants for the keyboard. */
public final class AikokInteractionContract {
    private AikokInteractionContract() {}

    public static boolean mustShowFinalizedWord(String surface) {
        return surface != null && surface.trim().length() > 0;
    }

    /**
     * True only for 1 to 4 chars, all in U+3130..U+318F: "ㄱㅏ" passes, "가" fails because it lies
     * outside that range, and five jamo fail on length.
     */
    public static boolean preferOriginalFirst(String surface) {
        String text = surface == null ? "" : surface.trim();
        if (text.length() == 0 || text.length() > 4) return false;
        boolean hasJamo = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x3130 || c > 0x318F) return false;
            hasJamo = true;
        }
        return hasJamo;
    }

    /**
     * Needs at least 4 chars after trimming and a final '.', '?', '!' or the one-char ellipsis:
     * "안녕하세요." passes, while "네." and "..." fail on length.
     */
    public static boolean shouldOfferSentenceReview(String sentence) {
        String text = sentence == null ? "" : sentence.trim();
        if (text.length() < 4) return false;
        char last = text.charAt(text.length() - 1);
        return last == '.' || last == '?' || last == '!' || last == '…';
    }
}
