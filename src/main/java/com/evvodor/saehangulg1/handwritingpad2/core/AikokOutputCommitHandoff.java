/*
 * Decides whether held candidate text is released to the target editor. decide maps a user choice,
 * the held buffer and two candidates to an immutable HandoffResult. Text is committed, and the
 * hold buffer marked for clearing, only when the user pressed output and chose neither
 * continue-edit nor cancel. Every other path keeps the hold untouched and returns empty commit
 * text.
 */
package com.evvodor.saehangulg1.handwritingpad2.core;

/**
 * Keeps held Aikok candidate text from becoming editor text before an
 * explicit user output selection.
 */
public final class AikokOutputCommitHandoff {

    public enum State {
        HOLD_BUFFER_READY,
        USER_CHOICE_READY,
        COMMIT_REQUESTED,
        COMMIT_TEXT,
        CLEAR_HOLD_BUFFER,
        HOLD_RETAINED
    }

    public enum Choice {
        KEEP_ORIGINAL,
        APPLY_PARTIAL,
        APPLY_FULL,
        CONTINUE_EDIT,
        CANCEL_OUTPUT
    }

    public static final class HandoffResult {
        public final State state;
        public final String commitText;
        public final boolean shouldCommitToTargetApp;
        public final boolean shouldClearHoldBuffer;
        public final boolean autoAllowed;

        public HandoffResult(State state, String commitText, boolean shouldCommitToTargetApp, boolean shouldClearHoldBuffer) {
            this.state = state;
            // Null commit text becomes empty, so callers can read commitText without a null check.
            this.commitText = commitText == null ? "" : commitText;
            this.shouldCommitToTargetApp = shouldCommitToTargetApp;
            this.shouldClearHoldBuffer = shouldClearHoldBuffer;
            this.autoAllowed = false;
        }

        @Override
        public String toString() {
            return state + "|commit=" + shouldCommitToTargetApp + "|clear=" + shouldClearHoldBuffer + "|text=" + commitText;
        }
    }

    public HandoffResult decide(Choice choice,
                                String holdBuffer,
                                String partialCandidate,
                                String fullCandidate,
                                boolean userPressedOutput) {
        String original = holdBuffer == null ? "" : holdBuffer;
        // Without an output press the choice is ignored, so even APPLY_FULL returns HOLD_RETAINED.
        if (choice == Choice.CONTINUE_EDIT || !userPressedOutput) {
            return new HandoffResult(State.HOLD_RETAINED, "", false, false);
        }
        if (choice == Choice.CANCEL_OUTPUT) {
            return new HandoffResult(State.HOLD_RETAINED, "", false, false);
        }

        // Empty candidates fall back to the held original text.
        String commit = original;
        // KEEP_ORIGINAL passes through unchanged. For example, APPLY_PARTIAL with a null partial
        // commits the held buffer, and a null buffer commits the empty string.
        if (choice == Choice.APPLY_PARTIAL && partialCandidate != null && !partialCandidate.isEmpty()) {
            commit = partialCandidate;
        } else if (choice == Choice.APPLY_FULL && fullCandidate != null && !fullCandidate.isEmpty()) {
            commit = fullCandidate;
        }

        return new HandoffResult(State.COMMIT_TEXT, commit, true, true);
    }
}
