/*
 * Runs one evaluation pass over a candidate list and pairs the result with a sentence preview.
 * evaluate copies the list and runs the beta gate. It then applies context reranking only when the
 * window reports context, grammar reranking in both branches, optional personal reranking, and the
 * gate again. The preview comes from the top candidate through AikoSentenceRestoreRuntime and
 * falls back to the grammar-repair preview when that one is missing or unchanged. An audit string
 * records the ranked count, the active text and the preview reason.
 */
package com.evvodor.aiko.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Dock for sentence ranking and context-only restore preview.
 *
 * Bold is intentionally not exposed here. Auto commit is intentionally not
 * exposed here.
 */
public final class AikoSentenceRestoreModule {
    public static final String BUILD_LINE = "A_FP_UI156P_SENTENCE_MODULE_DOCK_R1";

    private final AikoSentenceRestoreRuntime previewRuntime;
    private final AikoSentenceGrammarRepair grammarRepair;
    private final AikoPersonalRanker personalRanker;

    public AikoSentenceRestoreModule(AikoUserChoiceMemory choiceMemory) {
        this.previewRuntime = new AikoSentenceRestoreRuntime();
        this.grammarRepair = new AikoSentenceGrammarRepair();
        // Without choice memory no personal ranker is created, and that stage is skipped.
        this.personalRanker = choiceMemory == null ? null : new AikoPersonalRanker(choiceMemory);
    }

    public AikoSentenceRestoreModule() {
        this(null);
    }

    /**
     * Applies ranking-only sentence logic and returns a preview result.
     *
     * The input candidates are not destructively reordered.
     */
    public AikoSentenceRestoreModuleResult evaluate(AikoContextWindow window,
                                                    String activeText,
                                                    List<AikoRuntimeCandidate> candidates) {
        // The stages receive a copy, so the caller's list object is never passed to them; null
        // input becomes an empty list.
        List<AikoRuntimeCandidate> ranked = candidates == null
                ? new ArrayList<AikoRuntimeCandidate>()
                : new ArrayList<AikoRuntimeCandidate>(candidates);

        ranked = AikoBetaCandidateGate.filterRankOnly(activeText, ranked);
        // Context reranking runs only when the window has context, but grammar reranking, capped
        // at three, runs either way. So when it gets two or more candidates, the later stages see
        // at most three.
        if (window != null && window.hasContext()) {
            ranked = AikoSentenceContextRanker.rerank(window, ranked);
            /* Bounded Korean grammar gate. Ranking only; no auto injection. */
            ranked = AikoSentenceGrammarRanker.rerank(window, activeText, ranked);
        } else {
            ranked = AikoSentenceGrammarRanker.rerank(window, activeText, ranked);
        }
        if (personalRanker != null) {
            /* Apply personal memory after context and grammar reranking. */
            ranked = personalRanker.rerank(activeText, ranked);
        }
        // The gate is applied a second time, to the list after all reordering.
        ranked = AikoBetaCandidateGate.filterRankOnly(activeText, ranked);

        // The runtime preview is tried first. The repair fallback runs only when that preview is
        // null or unchanged, and only with a window, since repair reads the window's line.
        AikoSentenceRestorePreview preview = previewRuntime.previewTopCandidate(window, activeText, ranked);
        if ((preview == null || !preview.changed) && window != null) {
            AikoSentenceRestorePreview grammarPreview = grammarRepair.preview(window, activeText);
            if (grammarPreview != null && grammarPreview.changed) {
                preview = grammarPreview;
            }
        }
        return new AikoSentenceRestoreModuleResult(ranked, preview, audit(window, activeText, ranked, preview));
    }

    /** Convenience wrapper returning only ranked candidates. */
    public static List<AikoRuntimeCandidate> dockRankOnly(String activeText,
                                                          AikoContextWindow window,
                                                          List<AikoRuntimeCandidate> candidates) {
        // Builds a module without choice memory on every call, so personal reranking never applies
        // here.
        return new AikoSentenceRestoreModule().evaluate(window, activeText, candidates).rankedCandidates;
    }

    /**
     * Produces e.g. "UI156P_SENTENCE_MODULE:ranked=2:active=학교:preview=NO_PREVIEW" when there is
     * no preview.
     */
    private static String audit(AikoContextWindow window,
                                String activeText,
                                List<AikoRuntimeCandidate> ranked,
                                AikoSentenceRestorePreview preview) {
        int rankedCount = ranked == null ? 0 : ranked.size();
        String previewReason = preview == null ? "NO_PREVIEW" : preview.auditReason;
        return "UI156P_SENTENCE_MODULE:ranked=" + rankedCount
                + ":active=" + (activeText == null ? "" : activeText.trim())
                + ":preview=" + previewReason;
    }
}
