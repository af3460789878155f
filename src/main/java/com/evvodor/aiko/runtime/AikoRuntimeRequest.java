/*
 * An immutable description of one evaluation input: the active text, left context, boundary flags,
 * optional flow context, trace snapshot and internal candidate limit. Both constructors normalize
 * their inputs. The shorter one fills in defaults and delegates to the longer one.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AikoRuntimeRequest {
    public final String activeText;
    public final List<String> leftContext;
    /**
     * Stored as given, without null replacement, so it may be null.
     */
    public final String predicateSurface;
    public final boolean isDeleting;
    public final boolean punctuationBoundary;
    public final boolean clauseBoundary;
    public final boolean quoteBoundary;
    public final AikokFlowContextWindow flowContext;
    public final AikokTraceSnapshot traceSnapshot;
    public final int internalCandidateLimit;

    public AikoRuntimeRequest(String activeText,
                              List<String> leftContext,
                              String predicateSurface,
                              boolean isDeleting,
                              boolean punctuationBoundary,
                              boolean clauseBoundary,
                              boolean quoteBoundary) {
        // Defaults are no flow context, an empty trace and a candidate limit of 24.
        this(activeText, leftContext, predicateSurface,
                isDeleting, punctuationBoundary, clauseBoundary, quoteBoundary,
                null, AikokTraceSnapshot.EMPTY, 24);
    }

    public AikoRuntimeRequest(String activeText,
                              List<String> leftContext,
                              String predicateSurface,
                              boolean isDeleting,
                              boolean punctuationBoundary,
                              boolean clauseBoundary,
                              boolean quoteBoundary,
                              AikokFlowContextWindow flowContext,
                              AikokTraceSnapshot traceSnapshot,
                              int internalCandidateLimit) {
        this.activeText = activeText == null ? "" : activeText;
        // The list is copied, so later edits to the caller's list do not affect this request. The
        // null case uses the shared immutable empty list.
        this.leftContext = leftContext == null ? Collections.<String>emptyList() : new ArrayList<String>(leftContext);
        this.predicateSurface = predicateSurface;
        this.isDeleting = isDeleting;
        this.punctuationBoundary = punctuationBoundary;
        this.clauseBoundary = clauseBoundary;
        this.quoteBoundary = quoteBoundary;
        this.flowContext = flowContext;
        this.traceSnapshot = traceSnapshot == null ? AikokTraceSnapshot.EMPTY : traceSnapshot;
        // The limit is clamped to the range 3 to 48. For example, 0 becomes 3, 100 becomes 48, and
        // the warmup value 8 is unchanged.
        this.internalCandidateLimit = Math.max(3, Math.min(48, internalCandidateLimit));
    }

}
