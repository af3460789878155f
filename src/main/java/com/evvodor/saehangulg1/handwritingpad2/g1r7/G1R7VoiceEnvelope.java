/*
 * Immutable record of one voice result, tagged with the session, target, epoch, field, editor
 * snapshot and recognizer generation it was produced for. matches tells whether all six still
 * equal the current values, so a result from an outdated context can be discarded.
 */
package com.evvodor.saehangulg1.handwritingpad2.g1r7;

public final class G1R7VoiceEnvelope {
    public enum Target { BODY, COMMAND }

    public final long sessionId;
    public final Target target;
    public final long interactionEpoch;
    public final String fieldIdentity;
    public final String editorSnapshotToken;
    public final long recognizerGeneration;
    public final String payload;

    public G1R7VoiceEnvelope(long sessionId, Target target, long interactionEpoch, String fieldIdentity,
                             String editorSnapshotToken, long recognizerGeneration, String payload) {
        this.sessionId = sessionId;
        this.target = target;
        this.interactionEpoch = interactionEpoch;
        // Null strings are stored as empty, and matches maps null current values the same way, so
        // null and empty count as equal.
        this.fieldIdentity = fieldIdentity == null ? "" : fieldIdentity;
        this.editorSnapshotToken = editorSnapshotToken == null ? "" : editorSnapshotToken;
        this.recognizerGeneration = recognizerGeneration;
        this.payload = payload == null ? "" : payload;
    }

    public boolean matches(long currentSession, Target currentTarget, long currentEpoch,
                           String currentFieldIdentity, String currentSnapshotToken, long currentGeneration) {
        // target is compared by identity, so two null targets match.
        return sessionId == currentSession
                && target == currentTarget
                && interactionEpoch == currentEpoch
                && recognizerGeneration == currentGeneration
                && fieldIdentity.equals(currentFieldIdentity == null ? "" : currentFieldIdentity)
                && editorSnapshotToken.equals(currentSnapshotToken == null ? "" : currentSnapshotToken);
    }
}
