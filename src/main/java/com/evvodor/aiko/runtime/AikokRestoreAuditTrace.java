/*
 * Provides restore tracing hooks that currently do nothing, plus a formatter that summarizes
 * candidates without revealing their text. describe lists at most three candidates. Each shows its
 * position, its commit text length and any reason code.
 */
package com.evvodor.aiko.runtime;

import java.util.List;

/**
 * Restore trace hooks. Tracing is disabled, so the hooks do nothing.
 *
 * The formatter never exposes candidate text, only its length and reason code.
 */
public final class AikokRestoreAuditTrace {
    public static final boolean ENABLED = false;

    public static final String TAG_INPUT = "AIKO_RESTORE_INPUT";
    public static final String TAG_GEN = "AIKO_RESTORE_GEN";
    public static final String TAG_SCORE = "AIKO_RESTORE_SCORE";
    public static final String TAG_GUARD = "AIKO_RESTORE_GUARD";
    public static final String TAG_OUTPUT = "AIKO_RESTORE_OUTPUT";

    private AikokRestoreAuditTrace() {}

    public static void input(String token, String stage) {
    }

    public static void generated(String token, String source, int count, String top3) {
    }

    public static void scored(String token, AikoRuntimeResponse response) {
    }

    public static void guard(String token, boolean autoCommitAllowed, String reason) {
    }

    public static void output(String token, int count, String top3) {
    }

    /** Safe report formatter: text lengths and reason codes only, never candidate text. */
    public static String describe(List<AikoRuntimeCandidate> candidates) {
        // Null or empty input gives an empty string.
        if (candidates == null || candidates.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        int limit = Math.min(3, candidates.size());
        for (int i = 0; i < limit; i++) {
            AikoRuntimeCandidate c = candidates.get(i);
            if (i > 0) sb.append(" | ");
            if (c == null) {
                sb.append("null");
            } else {
                // For example, commitText "abc" with reason "X" at index 0 gives
                // "candidate#1:<len=3>{X}", and entries are joined with " | ".
                sb.append("candidate#").append(i + 1).append(":").append(privateText(c.commitText));
                if (c.reasonCode != null && c.reasonCode.length() > 0) {
                    sb.append("{").append(safeCode(c.reasonCode)).append("}");
                }
            }
        }
        return sb.toString();
    }

    private static String safeCode(String s) {
        // Replaces CR and LF with spaces so a reason code cannot break a one-line report.
        return s == null ? "" : s.replace('\n', ' ').replace('\r', ' ');
    }

    private static String privateText(String s) {
        // The length counts UTF-16 chars, not code points.
        return s == null ? "<null>" : "<len=" + s.length() + ">";
    }
}
