/*
 * Immutable event record shared by all input paths. The semantic, timed and point factories build
 * bare events with empty identity strings, sequence 0 and null source and gesture type, while
 * canonical builds a full one; withEnvelope turns a bare event into one carrying identity and
 * sequencing. isCanonical decides whether the identity fields are all present, and
 * payloadFingerprint gives a string that stays equal for events carrying the same input.
 */
package gartavel.delta.adapter;

/**
 * Single transport for keyboard input.  Gesture payloads carry only raw geometry.
 */
public final class DeltaEvent {
    public static final int SCHEMA_VERSION = 1;

    public enum Kind {
        CONSONANT,
        CONSONANT_TAP,
        MEDIAL,
        TRI_PRIMITIVE,
        ARAEA,
        AUX_STROKE,
        BACKSPACE,
        BOUNDARY,
        COMMIT,
        RESET,
        GESTURE_BEGIN,
        GESTURE_POINT,
        GESTURE_END,
        GESTURE_CANCEL
    }

    public enum SourceKeyboard {
        DUBEOLSIK,
        DANMOEUMSIK,
        SIX_MOEUMSIK,
        CHEONJIIN,
        SAMWON_TOP,
        SAMWON_CENTER,
        SAMMOEUM_HANDWRITING,
        SAMMOEUM_BASIC_HANDWRITING,
        SAMWON_HANDWRITING,
        SAMWON_BASIC_HANDWRITING,
        CLOCK4,
        CLOCK6,
        CLOCK8,
        CHEONJIIN_CLASSIC,
        DANMOEUM_CHEONJIIN,
        SYSTEM
    }

    public enum GestureType { TAP, MULTITAP, DRAG, HANDWRITING, CONTROL, PROGRAMMATIC }

    /**
     * Always set to SCHEMA_VERSION by the constructor, whichever factory is used.
     */
    public final int schemaVersion;
    public final Kind kind;
    public final String value;
    /** Keyboard-local geometry; NaN for semantic key commands. */
    public final float x;
    public final float y;
    /** Raw geometry; NaN for semantic key commands. */
    public final float rawX;
    public final float rawY;
    public final long eventTime;
    /**
     * The three identity strings are never null: the constructor maps null to empty, which
     * isCanonical then treats as missing.
     */
    public final String eventId;
    public final String physicalInteractionId;
    public final String sessionId;
    public final long sequenceNo;
    public final SourceKeyboard sourceKeyboard;
    public final GestureType gestureType;

    private DeltaEvent(Kind kind, String value, float x, float y, float rawX, float rawY,
                       long eventTime,
                       String eventId, String physicalInteractionId, String sessionId, long sequenceNo,
                       SourceKeyboard sourceKeyboard, GestureType gestureType) {
        this.schemaVersion = SCHEMA_VERSION;
        this.kind = kind;
        this.value = value == null ? "" : value;
        this.x = x;
        this.y = y;
        this.rawX = rawX;
        this.rawY = rawY;
        this.eventTime = eventTime;
        this.eventId = safe(eventId);
        this.physicalInteractionId = safe(physicalInteractionId);
        this.sessionId = safe(sessionId);
        this.sequenceNo = sequenceNo;
        this.sourceKeyboard = sourceKeyboard;
        this.gestureType = gestureType;
    }

    public static DeltaEvent semantic(Kind kind, String value) {
        // NaN coordinates, time 0 and empty identity make this event non-canonical until
        // withEnvelope is applied.
        return new DeltaEvent(kind, value, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 0L, "", "", "", 0L, null, null);
    }

    public static DeltaEvent timed(Kind kind, String value, long eventTime) {
        return new DeltaEvent(kind, value, Float.NaN, Float.NaN, Float.NaN, Float.NaN, eventTime, "", "", "", 0L, null, null);
    }

    public static DeltaEvent point(Kind kind, float x, float y, float rawX, float rawY) {
        return new DeltaEvent(kind, "", x, y, rawX, rawY, 0L, "", "", "", 0L, null, null);
    }

    public static DeltaEvent canonical(Kind kind, String value, float x, float y, float rawX, float rawY,
                                       long eventTime,
                                       String eventId, String physicalInteractionId, String sessionId, long sequenceNo,
                                       SourceKeyboard sourceKeyboard, GestureType gestureType) {
        // Builds exactly what it is given; missing ids, a sequence of 0 or a null enum still yield
        // an event, just one that isCanonical rejects.
        return new DeltaEvent(kind, value, x, y, rawX, rawY, eventTime, eventId, physicalInteractionId,
            sessionId, sequenceNo, sourceKeyboard, gestureType);
    }

    /** Attaches identity and sequencing to a non-canonical event. */
    public DeltaEvent withEnvelope(String eventId, String physicalInteractionId, String sessionId, long sequenceNo,
                                   SourceKeyboard sourceKeyboard, GestureType gestureType,
                                   long fallbackEventTime) {
        // An event that already passes isCanonical cannot be re-enveloped, so its identity and
        // sequence cannot be overwritten.
        if (isCanonical()) throw new IllegalStateException("event already canonical");
        // A positive eventTime from timed() is kept; the 0 left by semantic() or point() is
        // replaced by fallbackEventTime.
        return new DeltaEvent(kind, value, x, y, rawX, rawY, eventTime > 0L ? eventTime : fallbackEventTime,
            eventId, physicalInteractionId, sessionId, sequenceNo, sourceKeyboard, gestureType);
    }

    public boolean isCanonical() {
        // sequenceNo must be at least 1, so the 0 set by the bare factories never passes.
        return schemaVersion == SCHEMA_VERSION
            && eventId.length() > 0
            && physicalInteractionId.length() > 0
            && sessionId.length() > 0
            && sequenceNo > 0L
            && sourceKeyboard != null
            && gestureType != null;
    }

    /** Exact payload comparison for replay/retry idempotence. */
    public String payloadFingerprint() {
        // Leaves out eventId, sequenceNo, eventTime and schemaVersion, so two events with the same
        // input match even when their id, sequence or time differ. floatToIntBits makes NaN
        // coordinates compare equal to each other and keeps 0.0 and -0.0 apart.
        return kind + "|" + value
            + "|" + Float.floatToIntBits(x) + "|" + Float.floatToIntBits(y)
            + "|" + Float.floatToIntBits(rawX) + "|" + Float.floatToIntBits(rawY)
            + "|" + physicalInteractionId
            + "|" + sessionId
            + "|" + sourceKeyboard
            + "|" + gestureType;
    }

    private static String safe(String s) { return s == null ? "" : s; }
}
