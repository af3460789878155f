/*
 * Tracks one proposed edit of a fixed original text, moving from PENDING to READY when a candidate
 * or a no-change verdict arrives, then to APPLIED, and then UNDONE, or to CANCELLED. Offers from
 * several sources compete by integer priority, and a READY result can only be replaced by an offer
 * of equal or higher priority. id, generation, kind and editorFingerprint are fixed at
 * construction and mirror what an orchestrator review carries. Nothing here synchronizes, and the
 * status setters do not check the current status.
 */
package com.evvodor.saehangulg1.handwritingpad2;

/** 수정/변형 제안의 상태를 추적하는 도메인 객체입니다. */
public final class G1ReviewTransaction {

    public enum Status { PENDING, READY, APPLIED, UNDONE, CANCELLED }

    public final long id;
    public final long generation;
    public final G1InteractionOrchestrator.ReviewKind kind;
    public final String original;
    public final String editorFingerprint;

    private String candidate = "";
    private String source = "";
    private int priority = 0;
    private boolean noChange = false;
    private boolean revealed = false;
    private String appliedText = "";
    private Status status = Status.PENDING;

    public G1ReviewTransaction(long id,
                        long generation,
                        G1InteractionOrchestrator.ReviewKind kind,
                        String original,
                        String editorFingerprint) {
        this.id = id;
        this.generation = generation;
        this.kind = kind == null ? G1InteractionOrchestrator.ReviewKind.CORRECTION : kind;
        // Stored trimmed; offerCandidate and matchesUndo compare against this trimmed form.
        this.original = safe(original).trim();
        this.editorFingerprint = safe(editorFingerprint);
    }

    public String candidate() { return candidate; }
    public String source() { return source; }
    public int priority() { return priority; }
    public boolean isNoChange() { return noChange; }
    public boolean isRevealed() { return revealed; }
    public String appliedText() { return appliedText; }
    public Status status() { return status; }
    public boolean isPending() { return status == Status.PENDING; }
    public boolean isReady() { return status == Status.READY; }
    public boolean isApplied() { return status == Status.APPLIED; }
    public boolean hasCandidate() { return candidate.length() > 0; }

    /**
     * Falls back to the original when there is no candidate, as after a no-change verdict.
     */
    public String effectiveText() {
        return hasCandidate() ? candidate : original;
    }

    /** 낮은 우선순위는 준비된 후보를 덮지 못합니다. */
    public boolean offerCandidate(String value, String sourceName, int priority, boolean reveal) {
        final String normalized = safe(value).trim();
        // Empty offers or ones equal to the original after trimming are rejected rather than
        // stored as a candidate.
        if (normalized.length() == 0 || normalized.equals(original)) return false;
        // Priority only guards a READY state: while PENDING or APPLIED any offer wins and the
        // status becomes READY. Example: READY at priority 5, an offer at 3 is rejected, one at 5
        // replaces it.
        if (status == Status.READY && priority < this.priority) return false;
        candidate = normalized;
        source = safe(sourceName);
        this.priority = priority;
        noChange = false;
        revealed = reveal;
        status = Status.READY;
        return true;
    }

    /** 원문 유지도 유효한 “분석 완료”입니다. 낮은 우선순위는 높은 우선순위를 못 덮습니다. */
    public boolean offerNoChange(String sourceName, int priority) {
        if (status == Status.READY && priority < this.priority) return false;
        // Against an existing candidate, no-change needs strictly higher priority and an original
        // to keep, while an equal-priority no-change may replace an earlier no-change.
        if (status == Status.READY && hasCandidate()
                && (priority <= this.priority || original.length() == 0)) return false;
        candidate = "";
        source = safe(sourceName);
        this.priority = priority;
        // An empty original cannot be kept as a result, so the status stays PENDING and the call
        // returns false.
        noChange = original.length() > 0;
        revealed = false;
        status = noChange ? Status.READY : Status.PENDING;
        return noChange;
    }

    /**
     * Full reset, clearing appliedText and dropping priority to 0, so any later offer can win.
     */
    public void markPending(String sourceName) {
        candidate = "";
        source = safe(sourceName);
        priority = 0;
        noChange = false;
        revealed = false;
        appliedText = "";
        status = Status.PENDING;
    }

    public void reveal() {
        revealed = true;
    }

    public void markApplied(String replacement) {
        appliedText = safe(replacement);
        status = Status.APPLIED;
    }

    /**
     * True only for an APPLIED transaction whose restored text equals the trimmed original and
     * whose undone commit equals the applied text exactly.
     */
    public boolean matchesUndo(String restored, String undoneCommit) {
        return status == Status.APPLIED
                && original.equals(safe(restored))
                && appliedText.equals(safe(undoneCommit));
    }

    public void markUndone() {
        status = Status.UNDONE;
    }

    public void cancel() {
        status = Status.CANCELLED;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
