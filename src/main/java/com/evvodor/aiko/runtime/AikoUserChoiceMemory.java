/*
 * What the sentence and post-analysis stages need of the user's choice store: its size, a way to
 * record an explicit choice and a rank-only reordering. AikoLocalLearnRouterRuntime implements it.
 */
package com.evvodor.aiko.runtime;

import java.util.List;

public interface AikoUserChoiceMemory {
    int totalLearnedPairs();

    void recordExplicitChoice(String activeEojeol, String selectedCommit);

    List<AikoRuntimeCandidate> rerankOnly(String activeEojeol, List<AikoRuntimeCandidate> candidates);
}
