/*
 * Keeps one composing session of raw jamo and coordinates handwriting gestures that become vowels.
 * Semantic events go straight into the session, each first aborting any unfinished gesture.
 * Gesture signals feed a recognizer, and DMedialDecoder turns its result into a medial or an extra
 * stroke. A pending add-stroke flag lets a stroke given before its vowel apply to the next basic
 * vowel. Each public accept call returns a Snapshot of the visible raw text and the composed
 * output.
 */
package gartavel.d.common;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import gartavel.d.common.config.DCapabilityManifest;
import gartavel.d.common.event.DInputEvent;
import gartavel.d.common.state.DComposingSession;
import gartavel.d.g2parity.ShScriptAuditTrail;
import gartavel.d.g2parity.ShScriptGestureRecognizer;

/**
 * Common D composing state + recognizer coordination used by adapters.
 * Device adapters submit either DInputEvent values or DAdapterSignal values.
 */
public final class DCommonEngine {
    /**
     * finishedAudit is null except when an audited gesture ends or is cancelled; then it holds the
     * audit trail's output.
     */
    public static final class Snapshot {
        public final String raw;
        public final String composing;
        public final List<String> finishedAudit;
        Snapshot(String raw, String composing, List<String> finishedAudit) {
            this.raw = raw;
            this.composing = composing;
            this.finishedAudit = finishedAudit;
        }
    }

    /**
     * State captured just before a mutation: the raw length, the last raw code point and the
     * pending flag. undoOne restores all three in one step.
     */
    private static final class UndoState {
        final int rawLength;
        final String tail;
        final boolean pending;
        UndoState(int rawLength, String tail, boolean pending) {
            this.rawLength = rawLength;
            this.tail = tail;
            this.pending = pending;
        }
    }

    private final DComposingSession session = new DComposingSession();
    private final float gestureWidth;
    private final float gestureHeight;
    private final float unitPx;
    private final DTraceSink trace;
    private final ShScriptAuditTrail audit;
    private final DCapabilityManifest capabilities;
    private ShScriptGestureRecognizer gesture;
    /**
     * Incremented on each begin, so the first gesture gets id 0.
     */
    private long gestureId = -1L;
    /**
     * Holds -1 while no audit session is open; audit calls check it before writing.
     */
    private long auditId = -1L;
    /**
     * True when a stroke arrived with no basic vowel to modify; the next medial consumes it.
     */
    private boolean pendingAddStroke = false;
    private final Deque<UndoState> undo = new ArrayDeque<>();

    public DCommonEngine(float gestureWidth, float gestureHeight, float unitPx,
                         DTraceSink trace, ShScriptAuditTrail audit) {
        this(gestureWidth, gestureHeight, unitPx, trace, audit,
                DCapabilityManifest.baseline());
    }

    public DCommonEngine(float gestureWidth, float gestureHeight, float unitPx,
                         DTraceSink trace, ShScriptAuditTrail audit,
                         DCapabilityManifest capabilities) {
        this.gestureWidth = gestureWidth;
        this.gestureHeight = gestureHeight;
        this.unitPx = unitPx;
        // Trace falls back to a no-op sink, and audit to null, when their capability is off. A
        // passed audit trail is therefore dropped unless AUDIT_TRAIL is enabled.
        this.capabilities = capabilities == null
                ? DCapabilityManifest.baseline() : capabilities;
        this.trace = this.capabilities.enabled(DInputCapability.TRACE_STREAM) && trace != null
                ? trace : new DNoOpTraceSink();
        this.audit = this.capabilities.enabled(DInputCapability.AUDIT_TRAIL)
                ? audit : null;
    }

    public Snapshot acceptEvent(DInputEvent event) {
        // Null events, or schema versions other than 1, change nothing and just return the current
        // snapshot.
        if (event == null || event.schemaVersion != DInputEvent.SCHEMA_VERSION) {
            return snap(null);
        }
        // Any semantic input cancels a half-drawn gesture; a later GESTURE_END then returns only a
        // snapshot.
        abortActiveGesture("SEMANTIC_INTERRUPT");
        switch (event.kind) {
            case CONSONANT:
                checkpoint();
                pendingAddStroke = false;
                session.appendRaw(event.value);
                break;
            case MEDIAL:
                acceptMedial(event.value);
                break;
            case ARAEA:
                checkpoint();
                // An empty araea value defaults to the araea letter itself.
                session.appendRaw(event.value.length() == 0 ? "ㆍ" : event.value);
                break;
            case ADD_STROKE:
                acceptAuxStroke();
                break;
            case BACKSPACE:
                undoOne();
                break;
            case BOUNDARY:
                // A boundary empties the session and the undo history, so a following backspace
                // falls through to the session's own raw backspace.
                pendingAddStroke = false;
                session.clear();
                undo.clear();
                break;
            default:
                break;
        }
        return snap(null);
    }

    public Snapshot accept(DAdapterSignal signal) {
        if (signal == null) return snap(null);
        switch (signal.type) {
            case CONSONANT:
                return acceptEvent(new DInputEvent(
                        DInputEvent.Kind.CONSONANT, signal.value));
            case MEDIAL:
                return acceptEvent(new DInputEvent(
                        DInputEvent.Kind.MEDIAL, signal.value));
            case MEDIAL_FRESH:
                // Fresh medial: prefix a private-use marker, which snap() strips from the visible raw text.
                abortActiveGesture("SEMANTIC_INTERRUPT");
                // Unlike MEDIAL, a fresh medial skips pending-stroke handling and clears the flag.
                checkpoint();
                pendingAddStroke = false;
                session.appendRaw("\uE000" + signal.value);
                return snap(null);
            case ARAEA:
                return acceptEvent(new DInputEvent(
                        DInputEvent.Kind.ARAEA, signal.value));
            case AUX_STROKE:
                return acceptEvent(new DInputEvent(
                        DInputEvent.Kind.ADD_STROKE, signal.value));
            case BACKSPACE:
                return acceptEvent(new DInputEvent(
                        DInputEvent.Kind.BACKSPACE, signal.value));
            case BOUNDARY:
                return acceptEvent(new DInputEvent(
                        DInputEvent.Kind.BOUNDARY, signal.value));
            // Gesture begin and point record the input, then return the unchanged composing state.
            case GESTURE_BEGIN:
                beginGesture(signal);
                break;
            case GESTURE_POINT:
                pointGesture(signal);
                break;
            case GESTURE_END:
                return endGesture(signal, false);
            case CANCEL:
                return endGesture(signal, true);
            default:
                break;
        }
        return snap(null);
    }

    private void acceptMedial(String medial) {
        // Empty medials are ignored without a checkpoint, so no empty undo step is pushed.
        if (medial == null || medial.length() == 0) return;
        checkpoint();
        // A pending add-stroke applies to the next basic vowel.
        if (pendingAddStroke) {
            pendingAddStroke = false;
            // The pending flag is cleared even when the medial is not ㅏ, ㅓ, ㅗ or ㅜ, or when
            // addStroke gives null; the plain medial is then appended.
            if ("ㅏㅓㅗㅜ".contains(medial)) {
                String stroked = DVowelAuthority.addStroke(medial);
                if (stroked != null) {
                    session.appendRaw(stroked);
                    return;
                }
            }
        }
        session.appendRaw(medial);
    }

    private void acceptAuxStroke() {
        // The checkpoint is pushed even when only the pending flag gets set, so one backspace
        // undoes that flag too.
        checkpoint();
        String raw = session.raw();
        if (raw != null && !raw.isEmpty()) {
            // Takes the last code point rather than the last char, so a surrogate pair counts as
            // one letter.
            int start = raw.offsetByCodePoints(raw.length(), -1);
            String tail = raw.substring(start);
            if ("ㅏㅓㅗㅜ".contains(tail)) {
                String stroked = DVowelAuthority.addStroke(tail);
                if (stroked != null) {
                    session.replaceLastRawCodePoint(stroked);
                    return;
                }
            }
        }
        pendingAddStroke = true;
    }

    private void checkpoint() {
        undo.push(new UndoState(
                session.rawLength(), session.lastRawCodePoint(), pendingAddStroke));
    }

    /**
     * Uses the undo history first. With none left, a pending stroke is dropped before any raw text
     * is deleted.
     */
    private void undoOne() {
        if (!undo.isEmpty()) {
            UndoState state = undo.pop();
            session.restoreDelta(state.rawLength, state.tail);
            pendingAddStroke = state.pending;
            return;
        }
        if (pendingAddStroke) {
            pendingAddStroke = false;
            return;
        }
        session.backspaceRaw();
    }

    private void beginGesture(DAdapterSignal signal) {
        // With handwriting disabled no recognizer is created, so later points and ends are
        // ignored.
        if (!capabilities.enabled(DInputCapability.HANDWRITING_GESTURE)) return;
        // Starting a new gesture cancels an unfinished one, which is reported to trace and audit
        // as cancelled.
        abortActiveGesture("NEW_GESTURE_BEGIN");
        gesture = new ShScriptGestureRecognizer();
        gesture.add(signal.x, signal.y);
        gestureId += 1L;
        trace.begin(gestureId, signal.x, signal.y, signal.rawX, signal.rawY);
        if (audit != null) {
            auditId = audit.begin("D_COMMON",
                    signal.x, signal.y, signal.rawX, signal.rawY);
            audit.geometry(auditId, unitPx, gestureWidth);
        }
    }

    private void pointGesture(DAdapterSignal signal) {
        if (gesture == null) return;
        gesture.add(signal.x, signal.y);
        trace.point(gestureId, signal.x, signal.y, signal.rawX, signal.rawY);
        if (audit != null && auditId >= 0L) {
            audit.point(auditId, "MOVE", signal.x, signal.y, signal.rawX, signal.rawY);
        }
    }

    /**
     * Reports the gesture as cancelled to trace and audit, then clears it; does nothing when no
     * gesture is active.
     */
    private void abortActiveGesture(String reason) {
        if (gesture == null) return;
        trace.end(gestureId, true);
        if (audit != null && auditId >= 0L) {
            audit.cancel(auditId, reason == null ? "INTERRUPT" : reason);
        }
        gesture = null;
        auditId = -1L;
    }

    private Snapshot endGesture(DAdapterSignal signal, boolean cancelled) {
        if (gesture == null) return snap(null);
        // End points with NaN or infinite coordinates, such as those from a semantic signal, are
        // not added to the trail.
        if (Float.isFinite(signal.x) && Float.isFinite(signal.y)) {
            gesture.add(signal.x, signal.y);
        }
        trace.end(gestureId, cancelled);
        if (audit != null && auditId >= 0L) {
            audit.point(auditId, cancelled ? "CANCEL" : "UP",
                    signal.x, signal.y, signal.rawX, signal.rawY);
        }
        List<String> finished = null;
        if (cancelled) {
            if (audit != null && auditId >= 0L) {
                audit.cancel(auditId, "ADAPTER_CANCEL");
                finished = audit.snapshot();
            }
        } else {
            ShScriptGestureRecognizer.Result result =
                    gesture.finish(gestureWidth, gestureHeight, unitPx);
            if (audit != null && auditId >= 0L) {
                audit.recognizerSignals(auditId,
                        result.signals.toString(), result.ambiguous, result.reason);
            }
            String medial = result.accepted() ? DMedialDecoder.decode(result.signals) : null;
            if (audit != null && auditId >= 0L) audit.atomicMedial(auditId, medial);
            String accepted = null;
            // A lone AUX_H or AUX_V result becomes an add-stroke on the session, audited as "+".
            // Any other accepted result appends the decoded medial. A result that decodes to null
            // changes nothing and is audited as HOLD.
            if (result.accepted()) {
                if (result.signals.size() == 1
                        && ("AUX_H".equals(result.signals.get(0))
                        || "AUX_V".equals(result.signals.get(0)))) {
                    acceptAuxStroke();
                    accepted = "+";
                } else if (medial != null) {
                    acceptMedial(medial);
                    accepted = medial;
                }
            }
            if (audit != null && auditId >= 0L) {
                audit.composing(auditId, session.raw(), session.composing(),
                        accepted == null ? "HOLD" : "ACCEPT");
                finished = audit.finish(auditId);
            }
        }
        // Both end paths clear the recognizer and the audit id, so the next gesture needs a new
        // begin.
        gesture = null;
        auditId = -1L;
        return snap(finished);
    }

    private Snapshot snap(List<String> finished) {
        String visibleRaw = session.raw().replace("\uE000", "");
        return new Snapshot(visibleRaw, session.composing(), finished);
    }
}
