/*
 * Holds one immutable audit record, with the stage clamped to 1..5 and each text field passed
 * through safe, and renders it as a single colon-separated line through compact.
 */
package com.evvodor.aiko.runtime;

import java.util.Locale;

/**
 * Bounded audit event.
 *
 * <p>The event is intentionally compact: it records what changed, why it changed,
 * and at which stage (1 to 5). Text fields are single-line and capped at 240 characters.</p>
 */
public final class AikokIntentAuditEvent {
    public final int stage;
    public final int tokenIndex;
    public final String action;
    public final String before;
    public final String after;
    public final String reason;
    public final double score;

    public AikokIntentAuditEvent(int stage, int tokenIndex, String action, String before,
                                 String after, String reason, double score) {
        // Out-of-range stages clamp, so 0 becomes 1 and 9 becomes 5; tokenIndex and score are kept
        // as given.
        this.stage = Math.max(1, Math.min(5, stage));
        this.tokenIndex = tokenIndex;
        this.action = safe(action);
        this.before = safe(before);
        this.after = safe(after);
        this.reason = safe(reason);
        this.score = score;
    }

    public String compact() {
        // Locale.ROOT keeps '.' as the decimal mark on every device; stage 2, token 3 and score
        // 0.75 give "S2:T3:<action>:<before>-><after>:<reason>:0.8".
        return "S" + stage + ":T" + tokenIndex + ":" + action + ":" + before + "->" + after
                + ":" + reason + ":" + String.format(Locale.ROOT, "%.1f", score);
    }

    private static String safe(String value) {
        if (value == null) return "";
        // Line breaks become spaces before trimming, and the 240-char cut happens after trimming.
        String trimmed = value.replace('\n', ' ').replace('\r', ' ').trim();
        return trimmed.length() <= 240 ? trimmed : trimmed.substring(0, 240);
    }
}
