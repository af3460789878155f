/*
 * Static checks that classify one typed literal as a word boundary or a sentence terminal, and
 * decide from the gate2mPending flag whether word, sentence or pending-resolution steps may run.
 * Each check compares the whole string, so a literal of two or more characters never matches.
 */
package com.evvodor.aiko.runtime;

/**
 * AikoK word-boundary policy.
 */
public final class AikokKeeperBoundaryPolicy {
    private AikokKeeperBoundaryPolicy() {}

    public static boolean isEojeolBoundary(String literal) {
        return " ".equals(literal)
                || ".".equals(literal)
                || ",".equals(literal)
                || "!".equals(literal)
                || "?".equals(literal)
                || "\n".equals(literal)
                || "…".equals(literal);
    }

    public static boolean isSentenceTerminal(String literal) {
        return ".".equals(literal)
                || "!".equals(literal)
                || "?".equals(literal)
                || "\n".equals(literal)
                || "…".equals(literal);
    }

    /**
     * Scans from the last character back and returns the first terminal that is not a newline. For
     * example, "끝.\n" gives "." and "가나" gives "". A null cluster is treated as empty.
     */
    public static String lastSentenceTerminalLiteral(String cluster) {
        String safe = cluster == null ? "" : cluster;
        for (int i = safe.length() - 1; i >= 0; i--) {
            String one = String.valueOf(safe.charAt(i));
            // Newlines are skipped; the last visible terminal is returned.
            if (isSentenceTerminal(one) && !"\n".equals(one)) return one;
        }
        return "";
    }

    public static boolean mayAutoWordAtBoundary(boolean gate2mPending, String literal) {
        // A space or any sentence terminal allows the step, but only while nothing is pending.
        return !gate2mPending && (" ".equals(literal) || isSentenceTerminal(literal));
    }

    public static boolean mayReviewSentence(boolean gate2mPending, String literal) {
        return !gate2mPending && isSentenceTerminal(literal);
    }

    /**
     * Pending state is resolved only on a space or newline with no continuation, not on
     * punctuation such as "." or "?".
     */
    public static boolean shouldResolvePendingOnDisplayBoundary(boolean gate2mPending, boolean hasContinuation, String literal) {
        return gate2mPending && !hasContinuation && (" ".equals(literal) || "\n".equals(literal));
    }

    public static boolean invalidatesSentenceProposal(boolean hangulOrLiteralInput, boolean delete, boolean cursorMove) {
        return hangulOrLiteralInput || delete || cursorMove;
    }
}
