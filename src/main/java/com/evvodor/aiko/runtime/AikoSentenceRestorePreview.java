/*
 * Stores an original and a previewed sentence together with the active text, candidate text, a
 * changed flag and an audit reason. Null strings become "". The changed flag is taken as given,
 * not derived by comparing the two lines.
 */
package com.evvodor.aiko.runtime;

/**
 * Result object for sentence restore preview.
 *
 * autoAllowed and boldAllowed are always false: the preview must not
 * auto-commit or emphasize the changed word.
 */
public final class AikoSentenceRestorePreview {
    public static final String BUILD_LINE = "A_FP_UI156P_SENTENCE_RESTORE_PREVIEW_R1";

    public final String originalLine;
    public final String previewLine;
    public final String activeText;
    public final String candidateText;
    /**
     * Set by the caller: the runtime passes whether the preview differs from the original, while
     * grammar repair always passes true.
     */
    public final boolean changed;
    public final boolean autoAllowed;
    public final boolean boldAllowed;
    public final String auditReason;

    public AikoSentenceRestorePreview(String originalLine,
                                      String previewLine,
                                      String activeText,
                                      String candidateText,
                                      boolean changed,
                                      String auditReason) {
        this.originalLine = originalLine == null ? "" : originalLine;
        this.previewLine = previewLine == null ? "" : previewLine;
        this.activeText = activeText == null ? "" : activeText;
        this.candidateText = candidateText == null ? "" : candidateText;
        this.changed = changed;
        this.autoAllowed = false;
        this.boldAllowed = false;
        this.auditReason = auditReason == null ? "" : auditReason;
    }
}
