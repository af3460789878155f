/*
 * Immutable record of one token position where several candidate replacements compete, with null
 * text fields turned into empty strings.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AikokIntentConflict {
    public final int tokenIndex;
    public final String originalToken;
    public final List<String> competingCandidates;
    public final String reason;

    public AikokIntentConflict(int tokenIndex, String originalToken,
                               List<String> competingCandidates, String reason) {
        this.tokenIndex = tokenIndex;
        this.originalToken = originalToken == null ? "" : originalToken;
        // The list is copied before wrapping, so later changes to the caller's list are not seen;
        // null becomes an empty list, but null elements are kept.
        this.competingCandidates = Collections.unmodifiableList(
                competingCandidates == null ? new ArrayList<String>() : new ArrayList<>(competingCandidates));
        this.reason = reason == null ? "" : reason;
    }
}
