/*
 * Bundles the trimmed original sentence, a decision defaulting to HOLD, and unmodifiable copies of
 * the paths, conflicts and audit events. autoCommitText is set to "" whatever the inputs.
 * preservesOriginalPath and alternatives split the paths by their original flag.
 */
package com.evvodor.aiko.runtime;

import aiko.rulecore.AikoDecision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AikokIntentResult {
    public final String originalSentence;
    public final AikoDecision decision;
    public final List<AikokIntentPath> paths;
    public final List<AikokIntentConflict> conflicts;
    public final List<AikokIntentAuditEvent> auditEvents;
    public final String autoCommitText;

    public AikokIntentResult(String originalSentence, AikoDecision decision,
                             List<AikokIntentPath> paths,
                             List<AikokIntentConflict> conflicts,
                             List<AikokIntentAuditEvent> auditEvents) {
        this.originalSentence = originalSentence == null ? "" : originalSentence.trim();
        // A null decision is stored as HOLD.
        this.decision = decision == null ? AikoDecision.HOLD : decision;
        this.paths = Collections.unmodifiableList(
                paths == null ? new ArrayList<AikokIntentPath>() : new ArrayList<>(paths));
        this.conflicts = Collections.unmodifiableList(
                conflicts == null ? new ArrayList<AikokIntentConflict>() : new ArrayList<>(conflicts));
        this.auditEvents = Collections.unmodifiableList(
                auditEvents == null ? new ArrayList<AikokIntentAuditEvent>() : new ArrayList<>(auditEvents));
        // Results are only proposed; no text is ever auto-committed.
        this.autoCommitText = "";
    }

    /**
     * True only if a non-null path is flagged original and its trimmed sentence equals the trimmed
     * originalSentence exactly; a flagged path with different text does not count.
     */
    public boolean preservesOriginalPath() {
        for (AikokIntentPath path : paths) {
            if (path != null && path.original && originalSentence.equals(path.sentence)) return true;
        }
        return false;
    }

    /**
     * Returns a new mutable list in input order on each call, skipping null entries and every path
     * flagged original, even one whose text differs from the original sentence.
     */
    public List<AikokIntentPath> alternatives() {
        ArrayList<AikokIntentPath> alternatives = new ArrayList<>();
        for (AikokIntentPath path : paths) {
            if (path != null && !path.original) alternatives.add(path);
        }
        return alternatives;
    }
}
