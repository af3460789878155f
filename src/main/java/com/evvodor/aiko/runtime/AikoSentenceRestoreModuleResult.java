/*
 * Holds the ranked list, the chosen preview (which may be null) and the audit text from one module
 * evaluation. The constructor copies the list into an unmodifiable list, so later changes to the
 * caller's list do not show here. A null list becomes an empty list and a null audit becomes "".
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Result of the sentence restore module dock. */
public final class AikoSentenceRestoreModuleResult {
    public static final String BUILD_LINE = "A_FP_UI156P_SENTENCE_MODULE_RESULT_R1";

    public final List<AikoRuntimeCandidate> rankedCandidates;
    public final AikoSentenceRestorePreview preview;
    public final String audit;

    public AikoSentenceRestoreModuleResult(List<AikoRuntimeCandidate> rankedCandidates,
                                           AikoSentenceRestorePreview preview,
                                           String audit) {
        this.rankedCandidates = rankedCandidates == null
                ? Collections.<AikoRuntimeCandidate>emptyList()
                : Collections.unmodifiableList(new ArrayList<AikoRuntimeCandidate>(rankedCandidates));
        this.preview = preview;
        this.audit = audit == null ? "" : audit;
    }
}
