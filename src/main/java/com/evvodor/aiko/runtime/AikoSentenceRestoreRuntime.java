/*
 * Turns a ranked candidate list into a preview of the sentence with one word replaced.
 * previewTopCandidate picks the first candidate whose commit text is non-blank and differs from
 * the active text. previewExistingCandidate checks it with isSafeActiveReplacement, then joins
 * left context, candidate and right context. The check compares Hangul initial-consonant
 * skeletons, so only near-spellings of the active word pass. A rejected candidate or an empty list
 * still yields a preview object, with changed false and a reason code.
 */
package com.evvodor.aiko.runtime;

import java.util.List;

/**
 * Sentence restore preview runtime.
 *
 * Composes sentence-slot context (left + active + right), inspects a
 * candidate, and produces a preview of the restored sentence. This class
 * never auto-commits and never marks a changed word as bold/accepted text.
 */
public final class AikoSentenceRestoreRuntime {
    public static final String BUILD_LINE = "A_FP_UI156P_SENTENCE_RESTORE_R1";

    public AikoSentenceRestorePreview previewTopCandidate(AikoContextWindow window,
                                                          String activeText,
                                                          List<AikoRuntimeCandidate> ranked) {
        if (ranked == null || ranked.isEmpty()) return unchanged(window, activeText, "UI156P_NO_CANDIDATE");
        for (AikoRuntimeCandidate c : ranked) {
            if (c == null) continue;
            String commit = clean(c.commitText);
            // Only the first qualifying candidate is tried; if it fails the safety check, that
            // rejection is returned and later candidates are never considered.
            if (commit.length() == 0 || commit.equals(clean(activeText))) continue;
            return previewExistingCandidate(window, activeText, commit);
        }
        return unchanged(window, activeText, "UI156P_RAW_ONLY");
    }

    public AikoSentenceRestorePreview previewExistingCandidate(AikoContextWindow window,
                                                               String activeText,
                                                               String existingCandidate) {
        String active = clean(activeText);
        String cand = clean(existingCandidate);
        // A null window is replaced by one built from the active text, so the left and right reads
        // below do not fail on null.
        if (window == null) window = new AikoContextWindow("", active, "");

        String original = join(window.left, active, window.right);
        if (!isSafeActiveReplacement(active, cand)) {
            return new AikoSentenceRestorePreview(original, original, active, cand, false,
                    "UI156P_REJECT_NOT_ACTIVE_EOJEOL_REPLACEMENT");
        }
        String preview = join(window.left, cand, window.right);
        // changed compares whole joined lines, and join has already normalised whitespace, so
        // spacing differences alone do not count.
        boolean changed = !preview.equals(original);
        AikoSentenceRestorePreview result;
        result = new AikoSentenceRestorePreview(original, preview, active, cand, changed,
                changed ? "UI156P_ACTIVE_EOJEOL_PREVIEW_ONLY:NO_AUTO:NO_BOLD" : "UI156P_UNCHANGED");
        return result;
    }

    public boolean isSafeActiveReplacement(String activeText, String candidateText) {
        String active = clean(activeText);
        String cand = clean(candidateText);
        if (active.length() == 0 || cand.length() == 0) return false;
        /* Restore preview must not become sentence rewriting. Keep it on one eojeol. */
        if (cand.indexOf(' ') >= 0 || cand.indexOf('\n') >= 0 || cand.indexOf('\r') >= 0 || cand.indexOf('\t') >= 0) return false;
        if (cand.equals(active)) return false;
        // The words must at least share the first initial consonant. When both are shorter than
        // four characters that is enough; otherwise two must match. E.g. active "학교에서" and
        // candidate "학교에" share the skeleton ㅎㄱㅇ, and 3 ≥ 2, so they pass.
        int shared = sharedHangulSkeletonPrefix(active, cand);
        if (shared <= 0) return false;
        return Math.max(active.length(), cand.length()) < 4 || shared >= 2;
    }

    private AikoSentenceRestorePreview unchanged(AikoContextWindow window, String activeText, String reason) {
        String active = clean(activeText);
        if (window == null) window = new AikoContextWindow("", active, "");
        String original = join(window.left, active, window.right);
        return new AikoSentenceRestorePreview(original, original, active, "", false, reason);
    }

    /**
     * Skips blank parts so no doubled or edge spaces appear, then collapses any internal
     * whitespace runs to single spaces.
     */
    private static String join(String left, String middle, String right) {
        StringBuilder b = new StringBuilder();
        if (clean(left).length() > 0) b.append(clean(left));
        if (clean(middle).length() > 0) {
            if (b.length() > 0) b.append(' ');
            b.append(clean(middle));
        }
        if (clean(right).length() > 0) {
            if (b.length() > 0) b.append(' ');
            b.append(clean(right));
        }
        return b.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Only trims and keeps internal whitespace, which the single-word check in
     * isSafeActiveReplacement relies on to see spaces.
     */
    private static String clean(String s) { return s == null ? "" : s.trim(); }

    private static int sharedHangulSkeletonPrefix(String a, String b) {
        String aa = consonantSkeleton(a);
        String bb = consonantSkeleton(b);
        int n = Math.min(aa.length(), bb.length());
        int i = 0;
        while (i < n && aa.charAt(i) == bb.charAt(i)) i++;
        return i;
    }

    /**
     * Maps each precomposed syllable to its initial consonant: the syllable offset divided by 588
     * (21 vowels × 28 finals) indexes the 19 initial jamo, e.g. 한국 becomes ㅎㄱ. Lone initial jamo
     * are kept and all other characters are dropped, so a non-Hangul word yields an empty skeleton
     * and fails the check.
     */
    private static String consonantSkeleton(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '가' && ch <= '힣') {
                int x = ch - '가';
                int ci = x / 588;
                out.append("ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".charAt(ci));
            } else if ("ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".indexOf(ch) >= 0) {
                out.append(ch);
            }
        }
        return out.toString();
    }
}
