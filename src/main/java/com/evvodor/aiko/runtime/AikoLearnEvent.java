/*
 * Pairs an input with the commit chosen for it and a timestamp, and stores both strings trimmed,
 * with nulls as empty strings.
 */
package com.evvodor.aiko.runtime;

/** A learning event: the input and the committed selection. */
public final class AikoLearnEvent {
    public final String input;
    public final String selectedCommit;
    public final long timestampMs;
    public AikoLearnEvent(String input, String selectedCommit, long timestampMs) {
        this.input = input == null ? "" : input.trim();
        this.selectedCommit = selectedCommit == null ? "" : selectedCommit.trim();
        this.timestampMs = timestampMs;
    }
}
