/*
 * Thin wrapper that passes the active eojeol and candidate list to the choice memory's rerankOnly
 * and holds no other state.
 */
package com.evvodor.aiko.runtime;

import java.util.List;

/**
 * Reorders candidates using the user choice memory; without a memory the list
 * is returned unchanged.
 */
public final class AikoPersonalRanker {
    public static final String BUILD_LINE = "A_FP_UI156P_PERSONAL_RANK_ONLY";
    private final AikoUserChoiceMemory memory;

    public AikoPersonalRanker(AikoUserChoiceMemory memory) { this.memory = memory; }

    public List<AikoRuntimeCandidate> rerank(String activeEojeol,
                                             List<AikoRuntimeCandidate> candidates) {
        // A null memory given at construction makes every call return the same list object it
        // received.
        if (memory == null) return candidates;
        return memory.rerankOnly(activeEojeol, candidates);
    }
}
