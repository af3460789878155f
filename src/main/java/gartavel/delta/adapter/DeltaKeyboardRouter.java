/*
 * Routes resolved keyboard input to a per-mode adapter, then stamps every event that adapter emits
 * with a canonical envelope before sending it downstream. Each public entry point is synchronized
 * and runs its work through withinContext. withinContext installs a Context (source keyboard,
 * gesture, interaction and component ids, timestamp) for the length of one call.
 * CanonicalizingPort reads that context whenever an adapter dispatches, assigns the sequence
 * number and event id, and forwards the stamped event to the downstream port. Session id and
 * counters belong to the router and restart whenever the mode changes.
 */
package gartavel.delta.adapter;

import java.util.concurrent.atomic.AtomicLong;

public final class DeltaKeyboardRouter {
    /**
     * Each constant's name must also name a DeltaEvent.SourceKeyboard constant, because
     * sourceForMode looks it up with valueOf, which throws IllegalArgumentException for an unknown
     * name.
     */
    public enum Mode {
        DUBEOLSIK, DANMOEUMSIK, SIX_MOEUMSIK, CHEONJIIN,
        SAMWON_TOP, SAMWON_CENTER,
        SAMMOEUM_HANDWRITING, SAMMOEUM_BASIC_HANDWRITING,
        SAMWON_HANDWRITING, SAMWON_BASIC_HANDWRITING,
        CLOCK4, CLOCK6, CLOCK8, CHEONJIIN_CLASSIC, DANMOEUM_CHEONJIIN
    }

    /**
     * Shared by every router in the process, so session ids stay distinct across instances;
     * counting starts at 1, giving delta-1, delta-2 and so on.
     */
    private static final AtomicLong NEXT_ROUTER_SESSION = new AtomicLong(1L);
    private final CanonicalizingPort canonicalizingPort = new CanonicalizingPort();
    private final DeltaKeyboardPorts ports;
    private final DeltaInputPort downstream;
    private Mode mode = Mode.DUBEOLSIK;
    private String sessionId;
    /**
     * Per-session count of canonical events, raised once per dispatch through CanonicalizingPort,
     * so it counts emitted events rather than router calls.
     */
    private long sequenceNo = 0L;
    /**
     * Counts generated physical interaction ids only; calls that supply their own id leave it
     * unchanged.
     */
    private long interactionNo = 0L;
    /**
     * Non-null only while withinContext runs an action; it is how CanonicalizingPort learns which
     * router call an adapter event belongs to.
     */
    private Context activeContext;

    public DeltaKeyboardRouter(DeltaInputPort downstream) {
        if (downstream == null) throw new IllegalArgumentException("port");
        this.downstream = downstream;
        // newSession runs before any dispatch can happen, so sessionId is already set when
        // withinContext builds an id.
        newSession();
        ports = new DeltaKeyboardPorts(canonicalizingPort);
    }

    public synchronized void setMode(Mode value) {
        if (value == null) throw new IllegalArgumentException("mode");
        // Setting the current mode again does nothing and keeps the session; a real change
        // restarts the session id and both counters.
        if (mode != value) { mode = value; newSession(); }
    }
    public synchronized Mode mode() { return mode; }
    public synchronized String sessionId() { return sessionId; }

    /* Resolved adapters own jamo composition only. CanonicalizingPort remains
     * the single writer of canonical event identity. */
    public synchronized DeltaResult resolvedJamo(final String jamo) {
        return resolvedJamo(jamo, defaultGestureForMode());
    }
    public synchronized DeltaResult resolvedJamo(final String jamo, final DeltaEvent.GestureType gesture) {
        return resolvedJamo(jamo, gesture, "", "");
    }
    public synchronized DeltaResult resolvedJamo(final String jamo,
                                                 final DeltaEvent.GestureType gesture,
                                                 final String physicalInteractionId,
                                                 final String componentId) {
        // A null gesture falls back to the mode's default. The mode is read inside the action
        // under the same lock, so the adapter chosen matches the source recorded in the context.
        return withinContext(gesture == null ? defaultGestureForMode() : gesture,
                System.currentTimeMillis(), physicalInteractionId, componentId, new Action() {
            public DeltaResult run() {
                switch (mode) {
                    // In the Cheonjiin layouts, ㅣ, ㆍ and ㅡ go to the adapter as primitives, and
                    // every other non-consonant goes as an already resolved vowel.
                    case CHEONJIIN: case CHEONJIIN_CLASSIC:
                        return isConsonant(jamo)
                                ? ports.cheonjiin.consonant(jamo)
                                : ("ㅣ".equals(jamo) || "ㆍ".equals(jamo) || "ㅡ".equals(jamo)
                                ? ports.cheonjiin.primitive(jamo)
                                : ports.cheonjiin.resolvedVowel(jamo));
                    case DANMOEUMSIK: case DANMOEUM_CHEONJIIN:
                        return isConsonant(jamo) ? ports.danmoeumsik.consonant(jamo) : ports.danmoeumsik.vowel(jamo);
                    case SIX_MOEUMSIK:
                        return ports.sixMoeumsik.jamo(jamo);
                    case DUBEOLSIK:
                        return ports.dubeolsik.jamo(jamo);
                    // All three clock layouts share the clock4 adapter.
                    case CLOCK4: case CLOCK6: case CLOCK8:
                        return isConsonant(jamo) ? ports.clock4.selectedConsonant(jamo) : ports.clock4.selectedVowel(jamo);
                    // All remaining modes, the Samwon and Sammoeum layouts including handwriting,
                    // use the tri-vowel adapter with the same primitive split as Cheonjiin.
                    default:
                        return isConsonant(jamo) ? ports.triVowel.consonant(jamo)
                                : ("ㅣ".equals(jamo) || "ㆍ".equals(jamo) || "ㅡ".equals(jamo)
                                ? ports.triVowel.primitive(jamo)
                                : ports.triVowel.vowel(jamo));
                }
            }
        });
    }

    /* Semantic events enter the same canonicalizer without passing through
     * resolvedJamo classification. */
    public synchronized DeltaResult resolvedSemantic(final DeltaEvent.Kind kind,
                                                     final String value,
                                                     final DeltaEvent.GestureType gesture,
                                                     final String physicalInteractionId,
                                                     final String componentId) {
        // Only the five kinds below are accepted, and a null value is sent as the empty string. No
        // mode adapter is involved, but canonicalizingPort still needs a context, so the call is
        // wrapped the same way as resolvedJamo.
        if (kind == null) throw new IllegalArgumentException("kind");
        switch (kind) {
            case CONSONANT: case CONSONANT_TAP: case MEDIAL: case TRI_PRIMITIVE: case ARAEA:
                return withinContext(gesture == null ? defaultGestureForMode() : gesture,
                        System.currentTimeMillis(), physicalInteractionId, componentId,
                        new Action() {
                            public DeltaResult run() {
                                return canonicalizingPort.dispatch(DeltaEvent.semantic(
                                        kind, value == null ? "" : value));
                            }
                        });
            default:
                throw new IllegalArgumentException("not a resolved semantic kind: " + kind);
        }
    }

    public synchronized DeltaResult backspace() { return backspace("", ""); }
    public synchronized DeltaResult backspace(String physicalInteractionId, String componentId) {
        // Backspace always carries the CONTROL gesture and goes to the current mode's adapter
        // rather than straight to the canonicalizer.
        return withinContext(DeltaEvent.GestureType.CONTROL, System.currentTimeMillis(),
                physicalInteractionId, componentId, new Action() {
            public DeltaResult run() {
                switch (mode) {
                    case CHEONJIIN: case CHEONJIIN_CLASSIC:
                        return ports.cheonjiin.backspace();
                    case DANMOEUMSIK: case DANMOEUM_CHEONJIIN:
                        return ports.danmoeumsik.backspace();
                    case SIX_MOEUMSIK:
                        return ports.sixMoeumsik.backspace();
                    case DUBEOLSIK:
                        return ports.dubeolsik.backspace();
                    case CLOCK4: case CLOCK6: case CLOCK8:
                        return ports.clock4.backspace();
                    default:
                        return ports.triVowel.backspace();
                }
            }
        });
    }

    public synchronized DeltaResult control(DeltaEvent.Kind kind, String value) {
        return control(kind, value, "", "");
    }

    public synchronized DeltaResult control(final DeltaEvent.Kind kind, final String value,
                                            String physicalInteractionId, String componentId) {
        if (kind == null) throw new IllegalArgumentException("kind");
        // BACKSPACE is diverted to the adapter path, so it behaves exactly like backspace(). ARAEA
        // is accepted here as well as in resolvedSemantic, but here it is stamped with the CONTROL
        // gesture.
        if (kind == DeltaEvent.Kind.BACKSPACE)
            return backspace(physicalInteractionId, componentId);
        switch (kind) {
            case BOUNDARY: case COMMIT: case RESET: case AUX_STROKE: case ARAEA:
                return withinContext(DeltaEvent.GestureType.CONTROL, System.currentTimeMillis(),
                        physicalInteractionId, componentId, new Action() {
                    public DeltaResult run() {
                        return canonicalizingPort.dispatch(
                                DeltaEvent.semantic(kind, value == null ? "" : value));
                    }
                });
            default:
                throw new IllegalArgumentException("not a control kind: " + kind);
        }
    }

    private DeltaResult withinContext(DeltaEvent.GestureType gesture, long eventTime,
                                      String suppliedPhysicalId, String suppliedComponentId,
                                      Action action) {
        /* The router serializes canonicalization by forbidding re-entry. */
        if (activeContext != null) throw new IllegalStateException("nested router dispatch");
        // Ids are sanitized character for character: anything other than letters, digits, '-', '_'
        // and '.' becomes '_'. Length is therefore kept, and the limits below apply to the
        // sanitized form.
        String physical = safeIdentity(suppliedPhysicalId);
        String component = safeIdentity(suppliedComponentId);
        // A missing physical id is generated from the session; for example, the third generated id
        // in session delta-2 is delta-2:p:3. Generated ids pass through the same length check.
        if (physical.length() == 0) physical = sessionId + ":p:" + (++interactionNo);
        if (physical.length() > 96)
            throw new IllegalArgumentException("physicalInteractionId too long");
        if (component.length() > 48)
            throw new IllegalArgumentException("componentId too long");
        // The mode is captured into the context here, so all events an adapter emits during this
        // call share one source, gesture and timestamp.
        activeContext = new Context(sourceForMode(mode), gesture, physical, component, eventTime);
        // finally clears the context even when the action throws; otherwise every later call would
        // fail as a nested dispatch.
        try { return action.run(); } finally { activeContext = null; }
    }
    /**
     * Only router-side identity is reset here; the adapters held in ports are not touched.
     */
    private void newSession() {
        sessionId = "delta-" + NEXT_ROUTER_SESSION.getAndIncrement();
        sequenceNo = 0L;
        interactionNo = 0L;
        activeContext = null;
    }
    private DeltaEvent.GestureType defaultGestureForMode() {
        switch (mode) {
            case SAMMOEUM_HANDWRITING: case SAMMOEUM_BASIC_HANDWRITING:
            case SAMWON_HANDWRITING: case SAMWON_BASIC_HANDWRITING:
                return DeltaEvent.GestureType.HANDWRITING;
            case CLOCK4: case CLOCK6: case CLOCK8:
                return DeltaEvent.GestureType.DRAG;
            default:
                return DeltaEvent.GestureType.TAP;
        }
    }
    private static DeltaEvent.SourceKeyboard sourceForMode(Mode mode) {
        return DeltaEvent.SourceKeyboard.valueOf(mode.name());
    }
    private static boolean isConsonant(String s) {
        // Matches by substring, so a run of adjacent letters from this list also counts as a
        // consonant; null never does.
        return s != null && "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".contains(s);
    }
    /**
     * Returns the empty string for null, which makes withinContext generate a physical id.
     */
    private static String safeIdentity(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(Math.min(value.length(), 96));
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.') out.append(c);
            else out.append('_');
        }
        return out.toString();
    }

    private interface Action { DeltaResult run(); }
    /**
     * localOrdinal is mutable and numbers the events emitted within one call, giving each one a
     * distinct n: suffix.
     */
    private static final class Context {
        final DeltaEvent.SourceKeyboard source;
        final DeltaEvent.GestureType gesture;
        final String interactionId;
        final String componentId;
        final long eventTime;
        int localOrdinal = 0;
        Context(DeltaEvent.SourceKeyboard source, DeltaEvent.GestureType gesture,
                String interactionId, String componentId, long eventTime) {
            this.source = source; this.gesture = gesture; this.interactionId = interactionId;
            this.componentId = componentId; this.eventTime = eventTime;
        }
    }

    /**
     * Refuses dispatch outside a router call and refuses events whose isCanonical() is already
     * true, so envelope fields are written only here.
     */
    private final class CanonicalizingPort implements DeltaInputPort {
        public DeltaResult dispatch(DeltaEvent local) {
            Context context = activeContext;
            if (context == null)
                throw new IllegalStateException("adapter dispatch without router context");
            if (local == null) throw new IllegalArgumentException("event");
            if (local.isCanonical())
                throw new IllegalArgumentException("adapter emitted pre-canonical event");
            // The session sequence advances on every event, even when the id below takes the
            // component form instead.
            long sequence = ++sequenceNo;
            // With a component id, events are keyed by interaction, component and per-call
            // ordinal, for example delta-2:i:k1:c:key.a:n:1 followed by n:2. Without one they are
            // keyed by sequence, for example delta-2:e:7.
            String eventId = context.componentId.length() > 0
                    ? sessionId + ":i:" + context.interactionId + ":c:" + context.componentId
                    + ":n:" + (++context.localOrdinal)
                    : sessionId + ":e:" + sequence;
            DeltaEvent canonical = local.withEnvelope(eventId, context.interactionId,
                    sessionId, sequence, context.source, context.gesture, context.eventTime);
            return downstream.dispatch(canonical);
        }
        /**
         * Reads downstream directly and needs no active context.
         */
        public DeltaResult snapshot() { return downstream.snapshot(); }
    }
}
