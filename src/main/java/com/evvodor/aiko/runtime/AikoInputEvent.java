/*
 * Records one input action as an immutable snapshot holding a time, a type and the text fields
 * that type uses. The constructor turns null strings into empty ones, a null type into KEY and a
 * negative count into zero. Because of this, readers such as AikoInputEpisode can call length()
 * and equals() without null checks. The static factories fill the fields a type does not use with
 * empty strings and zero.
 */
package com.evvodor.aiko.runtime;

/** A coarse input event snapshot. */
public final class AikoInputEvent {
    public enum Type {
        KEY,
        DELETE,
        CANDIDATES_SHOWN,
        CANDIDATE_SELECTED,
        CANDIDATES_IGNORED,
        COMMIT,
        CURSOR_MOVE
    }

    public final long timeMs;
    public final Type type;
    public final String keyLabel;
    public final String jamo;
    public final String composingBefore;
    public final String composingAfter;
    /**
     * Only the candidate factories set this field; key, delete and commit events carry an empty
     * source and a zero count.
     */
    public final String candidateSource;
    public final int candidateCount;

    public AikoInputEvent(long timeMs, Type type, String keyLabel, String jamo, String composingBefore, String composingAfter, String candidateSource, int candidateCount) {
        this.timeMs = timeMs;
        this.type = type == null ? Type.KEY : type;
        this.keyLabel = keyLabel == null ? "" : keyLabel;
        this.jamo = jamo == null ? "" : jamo;
        this.composingBefore = composingBefore == null ? "" : composingBefore;
        this.composingAfter = composingAfter == null ? "" : composingAfter;
        this.candidateSource = candidateSource == null ? "" : candidateSource;
        this.candidateCount = Math.max(0, candidateCount);
    }

    public static AikoInputEvent key(long timeMs, String keyLabel, String jamo, String before, String after) {
        return new AikoInputEvent(timeMs, Type.KEY, keyLabel, jamo, before, after, "", 0);
    }

    public static AikoInputEvent delete(long timeMs, String before, String after) {
        return new AikoInputEvent(timeMs, Type.DELETE, "", "", before, after, "", 0);
    }

    /**
     * The count is how many candidates were displayed; AikoInputEpisode keeps the largest count
     * across shown events.
     */
    public static AikoInputEvent shown(long timeMs, String source, int count) {
        return new AikoInputEvent(timeMs, Type.CANDIDATES_SHOWN, "", "", "", "", source, count);
    }

    public static AikoInputEvent selected(long timeMs, String source) {
        return new AikoInputEvent(timeMs, Type.CANDIDATE_SELECTED, "", "", "", "", source, 0);
    }

    public static AikoInputEvent ignored(long timeMs, String source) {
        return new AikoInputEvent(timeMs, Type.CANDIDATES_IGNORED, "", "", "", "", source, 0);
    }

    public static AikoInputEvent commit(long timeMs) {
        return new AikoInputEvent(timeMs, Type.COMMIT, "", "", "", "", "", 0);
    }
}
