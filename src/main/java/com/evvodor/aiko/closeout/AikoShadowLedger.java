/*
 * Records setting events for named targets in an append-only list and derives the current values
 * by replaying it. Helpers append user sets, AI proposals, approvals, holds, cancellations and
 * corrections; the last four point at an earlier event by its sequence number. activeState makes
 * two passes: the first collects which earlier events are overridden, the second keeps ACTIVE
 * events that are not overridden, in order, so later values for a target replace earlier ones.
 */
package com.evvodor.aiko.closeout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Aiko shadow ledger.
 *
 * Append-only log of user and AI setting events; the active state is derived by replaying it.
 */
public final class AikoShadowLedger {
    public enum Type { USER_SET, AI_PROPOSE, USER_APPROVE, USER_HOLD, USER_CANCEL, USER_CORRECT, SCOPE_END }
    public enum Scope { PERSISTENT, DOCUMENT }
    public enum Status { ACTIVE, PROPOSED, HELD, CANCELLED, AMBIGUOUS, EXPIRED }

    public static final class Event {
        public final long sequence;
        public final Type type;
        public final String target;
        public final String value;
        public final Scope scope;
        public final Status status;
        public final Long refersTo;

        Event(long sequence, Type type, String target, String value, Scope scope,
              Status status, Long refersTo) {
            this.sequence = sequence;
            this.type = type;
            this.target = target == null ? "" : target;
            this.value = value == null ? "" : value;
            this.scope = scope == null ? Scope.PERSISTENT : scope;
            this.status = status;
            this.refersTo = refersTo;
        }
    }

    private final ArrayList<Event> events = new ArrayList<Event>();
    /**
     * Sequences start at 1 and rise by one per append, so they also give the replay order.
     */
    private long nextSequence = 1L;

    public synchronized Event append(Type type, String target, String value, Scope scope,
                                     Status status, Long refersTo) {
        if (type == null || status == null) throw new IllegalArgumentException("type/status required");
        Event e = new Event(nextSequence++, type, target, value, scope, status, refersTo);
        events.add(e);
        return e;
    }

    public Event userSet(String target, String value, Scope scope) {
        return append(Type.USER_SET, target, value, scope, Status.ACTIVE, null);
    }

    public Event aiPropose(String target, String value, Scope scope) {
        return append(Type.AI_PROPOSE, target, value, scope, Status.PROPOSED, null);
    }

    /**
     * Refers to no event and is never ACTIVE, so it never enters activeState.
     */
    public Event ambiguousApproval(String target, String value, Scope scope) {
        return append(Type.USER_APPROVE, target, value, scope, Status.AMBIGUOUS, null);
    }

    /**
     * The approval, not the proposal, becomes the ACTIVE event, since proposals carry PROPOSED
     * status and activeState skips them; holding or cancelling the approval removes the value
     * again.
     */
    public Event approve(Event proposal) {
        requireExisting(proposal);
        return append(Type.USER_APPROVE, proposal.target, proposal.value, proposal.scope,
                Status.ACTIVE, proposal.sequence);
    }

    public Event hold(Event event) {
        requireExisting(event);
        return append(Type.USER_HOLD, event.target, event.value, event.scope,
                Status.HELD, event.sequence);
    }

    public Event cancel(Event event) {
        requireExisting(event);
        return append(Type.USER_CANCEL, event.target, event.value, event.scope,
                Status.CANCELLED, event.sequence);
    }

    /**
     * activeState treats the referred event as cancelled and uses the corrected value from this
     * event instead.
     */
    public Event correct(Event event, String correctedValue) {
        requireExisting(event);
        return append(Type.USER_CORRECT, event.target, correctedValue, event.scope,
                Status.ACTIVE, event.sequence);
    }

    public synchronized List<Event> snapshot() {
        return Collections.unmodifiableList(new ArrayList<Event>(events));
    }

    /**
     * Returns the currently active values after holds/cancellations/expiry.
     *
     * @param includeDocumentScope false keeps only persistent values; true includes document scope.
     */
    public synchronized Map<String, String> activeState(boolean includeDocumentScope) {
        LinkedHashMap<Long, Status> overrides = new LinkedHashMap<Long, Status>();
        for (Event e : events) {
            if (e.refersTo != null && (e.status == Status.HELD
                    || e.status == Status.CANCELLED || e.status == Status.EXPIRED)) {
                // Whichever held, cancelled or expired status comes last is stored, and any of
                // them excludes the referred event from the state.
                overrides.put(e.refersTo, e.status);
            }
            if (e.type == Type.USER_CORRECT && e.refersTo != null) {
                overrides.put(e.refersTo, Status.CANCELLED);
            }
        }
        LinkedHashMap<String, String> state = new LinkedHashMap<String, String>();
        for (Event e : events) {
            if (e.status != Status.ACTIVE) continue;
            if (!includeDocumentScope && e.scope == Scope.DOCUMENT) continue;
            if (overrides.containsKey(e.sequence)) continue;
            // Example: set theme=dark (1), then correct it to light (2): event 1 is overridden and
            // event 2 is ACTIVE, so theme maps to light; with includeDocumentScope false a
            // DOCUMENT-scoped event would be skipped.
            state.put(e.target, e.value);
        }
        return Collections.unmodifiableMap(state);
    }

    private synchronized void requireExisting(Event event) {
        // Event does not override equals, so membership is by identity and only the exact objects
        // this ledger returned pass.
        if (event == null || !events.contains(event)) {
            throw new IllegalArgumentException("event must belong to this ledger");
        }
    }
}
