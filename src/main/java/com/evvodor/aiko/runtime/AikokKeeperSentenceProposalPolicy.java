/*
 * Trims both sentences and rejects empty or identical inputs. It accepts a proposal that differs
 * only in whitespace. Otherwise it pairs whitespace-separated tokens by position, strips edge
 * punctuation, and asks WordEvidence about every pair whose cores differ.
 */
package com.evvodor.aiko.runtime;

/**
 * AikoK 문장 교정 후보 적용 안전 정책.
 *
 * 이 정책은 문장 토큰을 다시 검사해서 공백만 달라졌거나, 바뀐 토큰이 모두
 * evidence로 뒷받침되는 후보만 허용한다.
 */
public final class AikokKeeperSentenceProposalPolicy {

    public interface WordEvidence {
        boolean supports(String originalCoreJamo, String proposalCoreJamo);
    }

    private AikokKeeperSentenceProposalPolicy() {}

    public static boolean shouldDisplay(String original, String proposal, WordEvidence evidence) {
        String o = clean(original);
        String p = clean(proposal);
        if (o.length() == 0 || p.length() == 0 || o.equals(p)) return false;

        // Covers re-spacing only. For example, "가나 다" and "가 나다" both become "가나다", so the
        // proposal is displayed without consulting evidence.
        if (removeWhitespace(o).equals(removeWhitespace(p))) {
            return true;
        }

        String[] ot = splitTokens(o);
        String[] pt = splitTokens(p);
        // Tokens are paired by index, so a proposal that merges or splits words and also changes
        // spelling is rejected here.
        if (ot.length != pt.length || ot.length == 0) return false;

        boolean changed = false;
        for (int i = 0; i < ot.length; i++) {
            String oc = tokenCore(ot[i]);
            String pc = tokenCore(pt[i]);
            if (oc.equals(pc)) continue;
            changed = true;

            // evidence 밖의 핵심 자모열 변화는 허용하지 않는다.
            if (evidence == null || !evidence.supports(oc, pc)) {
                return false;
            }
        }
        // Stays false when tokens differ only in edge punctuation. For example, "가나." against
        // "가나!" yields equal cores "가나", so the proposal is not displayed.
        return changed;
    }

    /**
     * Trims, then strips edge punctuation from both ends while keeping inner characters. "(가나)."
     * becomes "가나", and a token made only of punctuation becomes "".
     */
    static String tokenCore(String s) {
        String v = clean(s);
        int start = 0;
        int end = v.length();
        while (start < end && isEdgePunctuation(v.charAt(start))) start++;
        while (end > start && isEdgePunctuation(v.charAt(end - 1))) end--;
        return v.substring(start, end);
    }

    /**
     * Counts characters in the Hangul Jamo block (U+1100–U+11FF) and the Hangul Compatibility Jamo
     * block (U+3130–U+318F). Precomposed syllables such as "가" add nothing.
     */
    static int looseJamoCount(String s) {
        int n = 0;
        String v = clean(s);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if ((c >= 'ᄀ' && c <= 'ᇿ') || (c >= '㄰' && c <= '㆏')) n++;
        }
        return n;
    }

    private static String[] splitTokens(String s) {
        String v = clean(s);
        // An empty string yields zero tokens rather than the single empty token that split would
        // return.
        return v.length() == 0 ? new String[0] : v.split("\\s+");
    }

    private static String removeWhitespace(String s) {
        return clean(s).replaceAll("\\s+", "");
    }

    private static boolean isEdgePunctuation(char c) {
        return c == '.' || c == ',' || c == '?' || c == '!' || c == '…'
                || c == ':' || c == ';' || c == '"' || c == '\'' || c == '('
                || c == ')' || c == '[' || c == ']' || c == '{' || c == '}';
    }

    private static String clean(String s) {
        return s == null ? "" : s.trim();
    }
}
