/*
 * Keeps the interaction state shared by voice input, review suggestions and command mode in one
 * object whose public methods all lock on the instance, so every read and transition is atomic.
 * Transitions return an epoch or review transaction id; callers keep it and later compare it with
 * snapshot(), acceptsReviewResult or acceptsExternalIo to drop results that arrived after the
 * state moved on. presentation() reduces the state to one candidate-strip branch by fixed
 * priority. enterCommand and command voice clear any review, ensureReview leaves command mode,
 * and invariantHolds checks the pairings the transitions maintain.
 */
package com.evvodor.saehangulg1.handwritingpad2;

/**
 * 음성/수정/명령 모드의 허용 상태와 전이 규칙을 결정하는 작은 상태기계입니다.
 */
public final class G1InteractionOrchestrator {

    public enum InteractionMode { TYPING, COMMAND }
    public enum VoicePhase { IDLE, LISTENING, FINALIZING }
    public enum VoiceTarget { NONE, BODY, COMMAND }
    public enum ReviewPhase { NONE, PENDING, READY, APPLIED }
    public enum ReviewKind { CORRECTION, REVISION, TRANSFORM }

    /** 후보 영역의 표시 분기. */
    public enum Presentation {
        WORD,
        VOICE,
        VOICE_FINALIZING,
        REVIEW,
        COMMAND
    }

    /**
     * Copies every field while the lock is held, so a caller sees one consistent combination
     * without holding the lock; a null fingerprint is stored as empty.
     */
    public static final class Snapshot {
        public final InteractionMode mode;
        public final VoicePhase voicePhase;
        public final VoiceTarget voiceTarget;
        public final ReviewPhase reviewPhase;
        public final ReviewKind reviewKind;
        public final long reviewGeneration;
        public final long reviewTransactionId;
        public final long liveEpoch;
        public final long interactionEpoch;
        public final long externalIoEpoch;
        public final String editorFingerprint;

        Snapshot(InteractionMode mode,
                 VoicePhase voicePhase,
                 VoiceTarget voiceTarget,
                 ReviewPhase reviewPhase,
                 ReviewKind reviewKind,
                 long reviewGeneration,
                 long reviewTransactionId,
                 long liveEpoch,
                 long interactionEpoch,
                 long externalIoEpoch,
                 String editorFingerprint) {
            this.mode = mode;
            this.voicePhase = voicePhase;
            this.voiceTarget = voiceTarget;
            this.reviewPhase = reviewPhase;
            this.reviewKind = reviewKind;
            this.reviewGeneration = reviewGeneration;
            this.reviewTransactionId = reviewTransactionId;
            this.liveEpoch = liveEpoch;
            this.interactionEpoch = interactionEpoch;
            this.externalIoEpoch = externalIoEpoch;
            this.editorFingerprint = editorFingerprint == null ? "" : editorFingerprint;
        }
    }

    private InteractionMode mode = InteractionMode.TYPING;
    private VoicePhase voicePhase = VoicePhase.IDLE;
    private VoiceTarget voiceTarget = VoiceTarget.NONE;
    private ReviewPhase reviewPhase = ReviewPhase.NONE;
    private ReviewKind reviewKind = ReviewKind.CORRECTION;
    /**
     * -1 means no review; invariantHolds requires it exactly when reviewPhase is NONE.
     */
    private long reviewGeneration = -1L;
    /**
     * 0 means no transaction; nextReviewTransactionId starts at 1 and only grows, so ids handed
     * out by ensureReview are not repeated within one instance.
     */
    private long reviewTransactionId = 0L;
    private long nextReviewTransactionId = 1L;
    /**
     * Three independent counters: liveEpoch moves only in nextLiveEpoch, externalIoEpoch in
     * nextExternalIoEpoch and recoverToInteractionIdle, and interactionEpoch in the transitions.
     */
    private long liveEpoch = 0L;
    private long interactionEpoch = 0L;
    private long externalIoEpoch = 0L;
    private String editorFingerprint = "";

    public synchronized Snapshot snapshot() {
        return new Snapshot(mode, voicePhase, voiceTarget, reviewPhase, reviewKind,
                reviewGeneration, reviewTransactionId, liveEpoch, interactionEpoch,
                externalIoEpoch, editorFingerprint);
    }

    public synchronized boolean isCommandMode() {
        return mode == InteractionMode.COMMAND;
    }

    public synchronized boolean isVoiceActive() {
        return voicePhase != VoicePhase.IDLE;
    }

    public synchronized boolean isVoiceFinalizing() {
        return voicePhase == VoicePhase.FINALIZING;
    }

    public synchronized VoiceTarget voiceTarget() {
        return voiceTarget;
    }

    public synchronized boolean isReviewActive() {
        return reviewPhase != ReviewPhase.NONE;
    }

    /** 명령줄/후보줄 슬롯 같은 공유 상호작용 표면의 독점 소유권 여부입니다. */
    public synchronized boolean ownsSharedReviewSurface() {
        // True exactly when presentation() returns COMMAND or REVIEW.
        return mode == InteractionMode.COMMAND || reviewPhase != ReviewPhase.NONE;
    }

    /**
     * 후보 영역의 우선순위를 상태기계가 단독 결정한다.
     * 명령 모드가 가장 강하고, 수정안, 음성 처리 중, 음성 청취 순이다.
     */
    public synchronized Presentation presentation() {
        // Example: startVoice does not clear a review, so with a review PENDING and voice
        // LISTENING this returns REVIEW, not VOICE.
        if (mode == InteractionMode.COMMAND) return Presentation.COMMAND;
        if (reviewPhase != ReviewPhase.NONE) return Presentation.REVIEW;
        if (voicePhase == VoicePhase.FINALIZING) return Presentation.VOICE_FINALIZING;
        if (voicePhase == VoicePhase.LISTENING) return Presentation.VOICE;
        return Presentation.WORD;
    }

    /**
     * Bumps the epoch even when already in command mode, and cancels any voice session, including
     * body dictation, along with the review.
     */
    public synchronized long enterCommand(String fingerprint) {
        interactionEpoch++;
        mode = InteractionMode.COMMAND;
        clearReviewInternal();
        voicePhase = VoicePhase.IDLE;
        voiceTarget = VoiceTarget.NONE;
        editorFingerprint = safe(fingerprint);
        return interactionEpoch;
    }

    public synchronized long exitCommand() {
        // Outside command mode this is a no-op returning the current epoch; otherwise
        // body-targeted voice keeps running, and only command-targeted voice is stopped so it
        // cannot outlive command mode.
        if (mode != InteractionMode.COMMAND) return interactionEpoch;
        interactionEpoch++;
        mode = InteractionMode.TYPING;
        if (voiceTarget == VoiceTarget.COMMAND) {
            voicePhase = VoicePhase.IDLE;
            voiceTarget = VoiceTarget.NONE;
        }
        return interactionEpoch;
    }

    /** 음성 세션을 시작하고 epoch를 증가시킵니다. */
    public synchronized long startVoice(VoiceTarget target, String fingerprint) {
        // A null or NONE target means body dictation, which leaves the review state as it is.
        final VoiceTarget nextTarget = target == null || target == VoiceTarget.NONE
                ? VoiceTarget.BODY
                : target;
        interactionEpoch++;
        voiceTarget = nextTarget;
        voicePhase = VoicePhase.LISTENING;
        if (nextTarget == VoiceTarget.COMMAND) {
            // 명령 음성은 명령 모드로 전환한다. 수정안과 명령 모드는 배타적이다.
            mode = InteractionMode.COMMAND;
            clearReviewInternal();
        }
        editorFingerprint = safe(fingerprint);
        return interactionEpoch;
    }

    /** 진행 중인 음성을 처리 중 상태로 전이합니다. */
    public synchronized long requestVoiceFinalize() {
        // No epoch bump here, so callbacks tagged with the epoch from startVoice still match while
        // the session finalizes; an idle session is left idle.
        if (voicePhase == VoicePhase.IDLE) return interactionEpoch;
        voicePhase = VoicePhase.FINALIZING;
        return interactionEpoch;
    }

    /** 음성 상태를 초기화하고 epoch를 증가시킵니다. */
    public synchronized long finishVoice() {
        // Already idle with no target: nothing changes. Otherwise the bump makes results tagged
        // with the ended session's epoch stale; mode is not touched, so command mode entered by
        // command voice stays on.
        if (voicePhase == VoicePhase.IDLE && voiceTarget == VoiceTarget.NONE) {
            return interactionEpoch;
        }
        interactionEpoch++;
        voicePhase = VoicePhase.IDLE;
        voiceTarget = VoiceTarget.NONE;
        return interactionEpoch;
    }

    /**
     * Same transition as finishVoice; both names lead to one path.
     */
    public synchronized long cancelVoice() {
        return finishVoice();
    }

    public synchronized long ensureReview(ReviewKind kind, long generation, String fingerprint) {
        final ReviewKind nextKind = kind == null ? ReviewKind.CORRECTION : kind;
        // Idempotent for the same generation and kind: the existing transaction id is returned
        // with no epoch bump, and the fingerprint is only filled in if still empty. Example:
        // ensureReview(REVISION, 5, f) twice returns one id; then generation 6 or kind CORRECTION
        // starts a new transaction with a fresh id.
        if (reviewPhase != ReviewPhase.NONE
                && reviewGeneration == generation
                && reviewKind == nextKind) {
            if (editorFingerprint.length() == 0) editorFingerprint = safe(fingerprint);
            return reviewTransactionId;
        }
        interactionEpoch++;
        reviewPhase = ReviewPhase.PENDING;
        reviewKind = nextKind;
        reviewGeneration = generation;
        reviewTransactionId = nextReviewTransactionId++;
        // A new review takes the shared surface, so command mode and any voice session end here.
        mode = InteractionMode.TYPING;
        voicePhase = VoicePhase.IDLE;
        voiceTarget = VoiceTarget.NONE;
        editorFingerprint = safe(fingerprint);
        return reviewTransactionId;
    }

    public synchronized boolean markReviewReady(long generation) {
        // Rejects when there is no review or the generation is stale; the current phase is
        // otherwise not checked, and no epoch changes.
        if (reviewPhase == ReviewPhase.NONE || reviewGeneration != generation) return false;
        reviewPhase = ReviewPhase.READY;
        return true;
    }

    public synchronized boolean markReviewApplied(long generation) {
        if (reviewPhase == ReviewPhase.NONE || reviewGeneration != generation) return false;
        // The review stays active in APPLIED; the bump below makes earlier interaction tokens
        // stale.
        reviewPhase = ReviewPhase.APPLIED;
        // 상호작용 epoch도 교체합니다.
        interactionEpoch++;
        return true;
    }

    public synchronized long clearReview() {
        // Nothing to clear means no epoch bump.
        if (reviewPhase == ReviewPhase.NONE && reviewGeneration < 0L) return interactionEpoch;
        interactionEpoch++;
        clearReviewInternal();
        return interactionEpoch;
    }

    /**
     * No epoch bump here; each caller bumps before calling.
     */
    private void clearReviewInternal() {
        reviewPhase = ReviewPhase.NONE;
        reviewKind = ReviewKind.CORRECTION;
        reviewGeneration = -1L;
        reviewTransactionId = 0L;
    }

    /**
     * Never reset, not even by recoverToInteractionIdle.
     */
    public synchronized long nextLiveEpoch() {
        return ++liveEpoch;
    }

    public synchronized long nextExternalIoEpoch() {
        return ++externalIoEpoch;
    }

    /** 현재 수정 generation이 같고 편집창 지문이 비었거나 맞을 때만 결과를 받습니다. */
    public synchronized boolean acceptsReviewResult(long generation, String fingerprint) {
        // Fingerprint examples: stored empty accepts any value; incoming null or empty is
        // accepted; otherwise both must be equal.
        if (reviewPhase == ReviewPhase.NONE || reviewGeneration != generation) return false;
        final String expected = safe(fingerprint);
        return editorFingerprint.length() == 0
                || expected.length() == 0
                || editorFingerprint.equals(expected);
    }

    /**
     * Only the most recent token from nextExternalIoEpoch matches; a newer token or
     * recoverToInteractionIdle makes all earlier ones fail.
     */
    public synchronized boolean acceptsExternalIo(long token) {
        return token == externalIoEpoch;
    }

    /** 모든 상호작용 상태를 원자적으로 초기화합니다. */
    public synchronized long recoverToInteractionIdle(String fingerprint) {
        // Both epochs are bumped, so pending interaction results and external I/O tokens are all
        // invalidated together.
        interactionEpoch++;
        externalIoEpoch++;
        mode = InteractionMode.TYPING;
        voicePhase = VoicePhase.IDLE;
        voiceTarget = VoiceTarget.NONE;
        clearReviewInternal();
        editorFingerprint = safe(fingerprint);
        return interactionEpoch;
    }

    public synchronized boolean invariantHolds() {
        // Voice aimed at the command line must not run outside command mode.
        if (mode != InteractionMode.COMMAND && voiceTarget == VoiceTarget.COMMAND
                && voicePhase != VoicePhase.IDLE) {
            return false;
        }
        // The next two checks tie generation -1 to the NONE phase in both directions.
        if (reviewPhase == ReviewPhase.NONE && reviewGeneration != -1L) {
            return false;
        }
        if (reviewPhase != ReviewPhase.NONE && reviewGeneration < 0L) {
            return false;
        }
        // 수정안과 명령 모드는 배타적이다.
        return reviewPhase == ReviewPhase.NONE || mode != InteractionMode.COMMAND;
    }

    /**
     * FNV-1a style 64-bit hash over UTF-16 chars: each char is XORed in and then multiplied, with
     * overflow wrapping. The hex string has no leading zeros and is followed by ":" and the
     * length, so null and "" give the same result ending ":0".
     */
    public static String fingerprint(String value) {
        final String text = safe(value);
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < text.length(); i++) {
            hash ^= text.charAt(i);
            hash *= 0x100000001b3L;
        }
        return Long.toHexString(hash) + ":" + text.length();
    }

    /**
     * Maps null to empty so comparisons and lengths never see null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
