/*
 * Immutable record of one candidate sentence, whether it is the original, how many tokens it
 * changed, its score and the audit events that support it.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AikokIntentPath {
    public final String sentence;
    public final boolean original;
    public final int changedTokenCount;
    public final double score;
    public final List<AikokIntentAuditEvent> evidence;

    public AikokIntentPath(String sentence, boolean original, int changedTokenCount, double score,
                           List<AikokIntentAuditEvent> evidence) {
        // A null sentence becomes "" and the text is trimmed, matching the trimming
        // AikokIntentResult applies to the original sentence.
        this.sentence = sentence == null ? "" : sentence.trim();
        this.original = original;
        // Negative counts clamp to 0.
        this.changedTokenCount = Math.max(0, changedTokenCount);
        this.score = score;
        // Copied and wrapped, so the caller's later list changes are not visible; null gives an
        // empty list.
        this.evidence = Collections.unmodifiableList(
                evidence == null ? new ArrayList<AikokIntentAuditEvent>() : new ArrayList<>(evidence));
    }
}
