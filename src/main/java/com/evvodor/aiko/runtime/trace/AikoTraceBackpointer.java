/*
 * Immutable record of how a surface text traces back to its raw input: it keeps a read-only
 * snapshot of the step list and, during construction, sums each step's risk and confidence into
 * the two totals.
 */
package com.evvodor.aiko.runtime.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 표면 텍스트를 rawInput까지 역추적하는 백포인터.
 */
public final class AikoTraceBackpointer {
    public final String rawInput;
    public final String surface;
    public final List<AikoTraceStep> steps;
    public final int totalRisk;
    public final int totalConfidence;

    public AikoTraceBackpointer(
            String rawInput,
            String surface,
            List<AikoTraceStep> steps
    ) {
        this.rawInput = rawInput == null ? "" : rawInput;
        this.surface = surface == null ? "" : surface;
        // Copies the caller's list, so later changes to that list do not alter steps or the
        // totals.
        ArrayList<AikoTraceStep> copy = new ArrayList<AikoTraceStep>();
        if (steps != null) {
            copy.addAll(steps);
        }
        this.steps = Collections.unmodifiableList(copy);
        int r = 0;
        int c = 0;
        for (AikoTraceStep s : copy) {
            // Null steps stay in the list but add nothing to either total.
            if (s == null) continue;
            r += s.risk;
            c += s.confidence;
        }
        this.totalRisk = r;
        this.totalConfidence = c;
    }

    public boolean isTraceableToRaw() {
        // Null inputs were stored as empty strings, so they make this false.
        return rawInput.length() > 0 && surface.length() > 0;
    }
}
