/*
 * Tracks editing operations started by incoming events and gives each one a lane token that stays
 * valid only while the operation is active. beginOperation deduplicates by source kind, session
 * and sequence, so a replayed event gets the same handle back. close moves an operation to a
 * terminal state once and invalidates its token. advanceEpoch cancels every active operation and
 * forgets all of them. All methods share one monitor, and isActiveCapability is the check other
 * classes use before acting on a token.
 */
package com.evvodor.saehangulg1.handwritingpad2.g1r7;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public final class G1R7InteractionKernel {
    public enum OperationState {
        ACTIVE,
        CONSUMED,
        CLOSED_NO_EFFECT,
        CANCELLED,
        STALE_DROPPED
    }

    public static final class IngressKey {
        public final String sourceKind;
        public final long sourceSessionId;
        public final long sourceSequence;

        private IngressKey(String sourceKind, long sourceSessionId, long sourceSequence) {
            this.sourceKind = sourceKind;
            this.sourceSessionId = sourceSessionId;
            this.sourceSequence = sourceSequence;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof IngressKey)) return false;
            IngressKey k = (IngressKey) o;
            // sourceKind is never null for keys built by key(), because the envelope replaces null
            // with empty.
            return sourceSessionId == k.sourceSessionId && sourceSequence == k.sourceSequence && sourceKind.equals(k.sourceKind);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sourceKind, sourceSessionId, sourceSequence);
        }

        @Override
        public String toString() {
            return sourceKind + ":" + sourceSessionId + ":" + sourceSequence;
        }
    }

    public static final class IngressEnvelope {
        public final String sourceKind;
        public final long sourceSessionId;
        public final long sourceSequence;
        public final String eventKind;
        public final String fieldIdentity;
        public final long interactionEpoch;
        public final Object payload;

        public IngressEnvelope(String sourceKind, long sourceSessionId, long sourceSequence, String eventKind,
                               String fieldIdentity, long interactionEpoch, Object payload) {
            // Null strings become empty, so key equality and field comparisons never meet null.
            this.sourceKind = safe(sourceKind);
            this.sourceSessionId = sourceSessionId;
            this.sourceSequence = sourceSequence;
            this.eventKind = safe(eventKind);
            this.fieldIdentity = safe(fieldIdentity);
            this.interactionEpoch = interactionEpoch;
            this.payload = payload;
        }

        public IngressKey key() {
            return new IngressKey(sourceKind, sourceSessionId, sourceSequence);
        }
    }

    public static final class LaneToken {
        public final long operationId;
        public final long laneSequence;
        public final long interactionEpoch;
        public final String fieldIdentity;
        /**
         * Only the kernel flips this, under its lock, and it is never set back, so an invalidated
         * token stays dead.
         */
        private boolean active = true;

        private LaneToken(long operationId, long laneSequence, long interactionEpoch, String fieldIdentity) {
            this.operationId = operationId;
            this.laneSequence = laneSequence;
            this.interactionEpoch = interactionEpoch;
            this.fieldIdentity = safe(fieldIdentity);
        }

        public boolean isActive() { return active; }

        private void invalidate() { active = false; }
    }

    public static final class OperationHandle {
        public final long operationId;
        public final IngressKey ingressKey;
        private final LaneToken laneToken;
        private OperationState state;
        private String outcome;

        private OperationHandle(long operationId, IngressKey ingressKey, LaneToken laneToken) {
            this.operationId = operationId;
            this.ingressKey = ingressKey;
            this.laneToken = laneToken;
            this.state = OperationState.ACTIVE;
            this.outcome = "";
        }

        public OperationState state() { return state; }
        public String outcome() { return outcome; }
        public LaneToken laneToken() { return laneToken; }
    }

    /**
     * Operation ids and lane sequences start at 1 and are not reset by advanceEpoch, so ids stay
     * unique across epochs.
     */
    private final AtomicLong nextOperationId = new AtomicLong(1L);
    private final AtomicLong nextLaneSequence = new AtomicLong(1L);
    /**
     * Both maps hold the same handles, one keyed by ingress for deduplication and one by operation
     * id for lookup. They are filled and cleared together.
     */
    private final Map<IngressKey, OperationHandle> byIngress = new HashMap<>();
    private final Map<Long, OperationHandle> byOperation = new HashMap<>();
    private long currentEpoch = 0L;

    public synchronized OperationHandle beginOperation(IngressEnvelope envelope) {
        if (envelope == null) throw new IllegalArgumentException("envelope");
        IngressKey key = envelope.key();
        OperationHandle existing = byIngress.get(key);
        // A duplicate envelope returns the earlier handle whatever its state, even if it is
        // already closed, and no new id is used.
        if (existing != null) return existing;
        long opId = nextOperationId.getAndIncrement();
        LaneToken token = new LaneToken(opId, nextLaneSequence.getAndIncrement(), envelope.interactionEpoch, envelope.fieldIdentity);
        OperationHandle op = new OperationHandle(opId, key, token);
        byIngress.put(key, op);
        byOperation.put(opId, op);
        return op;
    }

    public synchronized boolean isActiveCapability(LaneToken token) {
        if (token == null || !token.isActive()) return false;
        OperationHandle op = byOperation.get(token.operationId);
        // The identity check rejects any token other than the one stored for that operation, even
        // if its fields are equal.
        return op != null && op.state == OperationState.ACTIVE && op.laneToken == token;
    }

    public synchronized OperationHandle find(long operationId) {
        return byOperation.get(operationId);
    }

    public synchronized void close(long operationId, OperationState terminal, String outcome) {
        if (terminal == null || terminal == OperationState.ACTIVE) throw new IllegalArgumentException("terminal");
        OperationHandle op = byOperation.get(operationId);
        // Unknown or already terminal operations are ignored, so the first close wins. For
        // example, a CONSUMED operation later closed as CANCELLED stays CONSUMED.
        if (op == null || op.state != OperationState.ACTIVE) return;
        op.state = terminal;
        op.outcome = safe(outcome);
        op.laneToken.invalidate();
    }

    public synchronized void advanceEpoch(long epoch) {
        // Equal or older epochs are ignored, so advancing from 5 to 5 or to 4 keeps all
        // operations.
        if (epoch <= currentEpoch) return;
        currentEpoch = epoch;
        for (OperationHandle op : byOperation.values()) {
            if (op.state == OperationState.ACTIVE) {
                op.state = OperationState.CANCELLED;
                op.outcome = "EPOCH_ADVANCE";
                op.laneToken.invalidate();
            }
        }
        // After clearing, find returns null for old ids, and a replayed envelope starts a new
        // operation with a fresh id.
        byIngress.clear();
        byOperation.clear();
    }

    public synchronized int operationCount() {
        return byOperation.size();
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
