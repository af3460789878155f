/*
 * Routes input moments into a private buffer and passes explicit choices to the choice memory.
 * Typing events are only buffered; explicit choices are buffered and learned at once; sentence and
 * idle boundaries drain the buffer and count every explicit choice in it, which was learned when it
 * was made, so it is not passed to the memory again. A null memory still yields counts, with
 * learned totals of 0.
 */
package com.evvodor.aiko.runtime;

import java.util.List;

/**
 * Post-analysis runtime: buffers input events and records explicit user
 * choices into the choice memory immediately; the buffer is drained at a
 * sentence or idle boundary.
 */
public final class AikoPostAnalysisRuntime {
    public static final String BUILD_LINE = "A_FP_UI156P_POST_ANALYSIS_R1";

    private final AikoPostAnalysisBuffer buffer = new AikoPostAnalysisBuffer();
    private final AikoUserChoiceMemory choiceMemory;

    public AikoPostAnalysisRuntime(AikoUserChoiceMemory choiceMemory) {
        this.choiceMemory = choiceMemory;
    }

    /** Typing path: only buffers the event. */
    public void recordDuringInput(String activeEojeol, String line) {
        // Carries an empty commit and no flags, so it is neither learnable nor a trigger; it only
        // fills the buffer and counts toward observedEvents when drained.
        buffer.record(new AikoPostAnalysisEvent(activeEojeol, "", line, System.currentTimeMillis(),
                false, false, false));
    }

    /** Explicit user choice: buffered and learned immediately. */
    public AikoPostAnalysisResult onExplicitChoice(String activeEojeol, String selectedCommit, String line) {
        AikoPostAnalysisEvent e = new AikoPostAnalysisEvent(activeEojeol, selectedCommit, line,
                System.currentTimeMillis(), true, false, false);
        buffer.record(e);
        // The result always reports observedEvents 1, whether or not the event was learnable.
        return analyzeSingleChoice(e);
    }

    /** Sentence boundary: drain buffer and analyze the drained events. */
    public AikoPostAnalysisResult onSentenceBoundary(String line) {
        // The trigger has an empty eojeol, so it is never learned, but it is part of the drained
        // list: 3 buffered events plus the trigger report observedEvents 4.
        return analyzeDrained(buffer.drainIfTriggered(
                new AikoPostAnalysisEvent("", "", line, System.currentTimeMillis(), false, true, false)));
    }

    /** Idle boundary: same drain path, idle trigger. */
    public AikoPostAnalysisResult onIdleBoundary(String line) {
        return analyzeDrained(buffer.drainIfTriggered(
                new AikoPostAnalysisEvent("", "", line, System.currentTimeMillis(), false, false, true)));
    }

    public int pendingEvents() { return buffer.size(); }

    public void clear() { buffer.clear(); }

    private AikoPostAnalysisResult analyzeSingleChoice(AikoPostAnalysisEvent e) {
        // The learned total is read before and after recording; going from 10 to 11 yields
        // "learnedDelta=1" in the reason, and a null memory gives 0 both times.
        int beforeLearned = choiceMemory == null ? 0 : choiceMemory.totalLearnedPairs();
        int explicit = 0;
        if (e != null && e.hasExplicitChoice()) {
            explicit = 1;
            if (choiceMemory != null) choiceMemory.recordExplicitChoice(e.activeEojeol, e.selectedCommit);
        }
        int afterLearned = choiceMemory == null ? beforeLearned : choiceMemory.totalLearnedPairs();
        return new AikoPostAnalysisResult(1, explicit, afterLearned, false, false,
                "UI156P_EXPLICIT_CHOICE_ONLY:learnedDelta=" + (afterLearned - beforeLearned));
    }

    private AikoPostAnalysisResult analyzeDrained(List<AikoPostAnalysisEvent> events) {
        int beforeLearned = choiceMemory == null ? 0 : choiceMemory.totalLearnedPairs();
        int explicit = 0;
        boolean sentence = false;
        boolean idle = false;
        if (events != null) {
            for (AikoPostAnalysisEvent e : events) {
                if (e == null) continue;
                // Flags are OR-ed over the drained events, so a sentence drain reports sentence
                // true from its own trigger.
                sentence = sentence || e.sentenceBoundary;
                idle = idle || e.idleBoundary;
                if (e.hasExplicitChoice()) {
                    // onExplicitChoice learned the choice already; here it is only counted.
                    explicit++;
                }
            }
        }
        int afterLearned = choiceMemory == null ? beforeLearned : choiceMemory.totalLearnedPairs();
        // learnedPairs receives the after total, and the size counts null entries that the loop
        // skipped.
        return new AikoPostAnalysisResult(events == null ? 0 : events.size(), explicit, afterLearned,
                sentence, idle, "UI156P_POST_ANALYSIS_EXPLICIT_ONLY:learnedDelta=" + (afterLearned - beforeLearned));
    }
}
