/*
 * Guards a core DeltaInputPort with validation, eventId deduplication and per-session ordering,
 * all under the object's lock. Each dispatch validates the event, answers a known eventId from
 * stored results, checks the session's sequence number, and only then calls core. Cache and
 * sequence state are updated after core returns. Both maps are access-ordered and size-bounded, so
 * old ids and sessions are eventually forgotten.
 */
package gartavel.delta.adapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Single validating ingress in front of a DeltaInputPort.
 *
 * A repeated eventId with the same payload returns the earlier result; with a different payload it
 * is rejected. Within a session, sequence numbers must strictly increase.
 */
public final class DeltaInputGateway implements DeltaInputPort {
    private static final int MAX_DEDUPE_EVENTS = 512;

    private static final Set<String> CONSONANTS = new HashSet<>(Arrays.asList(
        "ㄱ","ㄲ","ㄴ","ㄷ","ㄸ","ㄹ","ㅁ","ㅂ","ㅃ","ㅅ","ㅆ","ㅇ","ㅈ","ㅉ","ㅊ","ㅋ","ㅌ","ㅍ","ㅎ"));
    private static final Set<String> MEDIALS = new HashSet<>(Arrays.asList(
        "ㅏ","ㅐ","ㅑ","ㅒ","ㅓ","ㅔ","ㅕ","ㅖ","ㅗ","ㅘ","ㅙ","ㅚ","ㅛ","ㅜ","ㅝ","ㅞ","ㅟ","ㅠ","ㅡ","ㅢ","ㅣ"));

    /**
     * Counts events that core handled without throwing; cached duplicates and rejected events are
     * not counted.
     */
    private long ingressSequence = 0L;
    private long duplicateDropCount = 0L;
    /**
     * Access order plus removeEldestEntry evicts the least recently looked-up id once more than
     * 512 are held; an evicted id is treated as new if it comes again.
     */
    private final LinkedHashMap<String, Seen> recent = new LinkedHashMap<String, Seen>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Seen> eldest) {
            return size() > MAX_DEDUPE_EVENTS;
        }
    };
    /**
     * Keeps the last accepted sequence for at most 32 sessions; once a session is evicted its
     * ordering history is lost and any sequence from it is accepted again.
     */
    private final LinkedHashMap<String, Long> highestSequenceBySession = new LinkedHashMap<String, Long>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > 32;
        }
    };

    private final DeltaInputPort core;

    public DeltaInputGateway(DeltaInputPort core) {
        if (core == null) throw new IllegalArgumentException("core");
        if (core instanceof DeltaInputGateway) throw new IllegalArgumentException("nested gateway");
        this.core = core;
    }

    @Override public synchronized DeltaResult dispatch(DeltaEvent event) {
        validate(event);
        String fingerprint = event.payloadFingerprint();
        // The duplicate check comes before the sequence check, so a repeated eventId with the same
        // payload returns its stored result even though its sequence is no longer above the
        // session's highest.
        Seen seen = recent.get(event.eventId);
        if (seen != null) {
            if (!seen.fingerprint.equals(fingerprint)) {
                throw new IllegalArgumentException("eventId collision: " + event.eventId);
            }
            duplicateDropCount++;
            return seen.result;
        }

        Long highest = highestSequenceBySession.get(event.sessionId);
        // Example: after session s has accepted 5, a new id with sequence 5 or lower throws, while
        // 6 proceeds.
        if (highest != null && event.sequenceNo <= highest) {
            throw new IllegalArgumentException("stale/replayed sequence: " + event.sessionId
                + ":" + event.sequenceNo + " <= " + highest);
        }

        // Validation and per-session sequencing are complete before reaching core.
        DeltaResult result = core.dispatch(event);
        // If core throws, nothing is recorded, so the same eventId and sequence can be sent again.
        ingressSequence++;
        recent.put(event.eventId, new Seen(fingerprint, result));
        highestSequenceBySession.put(event.sessionId, event.sequenceNo);
        return result;
    }

    @Override public synchronized DeltaResult snapshot() { return core.snapshot(); }

    public synchronized long ingressSequence() { return ingressSequence; }
    public synchronized long duplicateDropCount() { return duplicateDropCount; }

    private static void validate(DeltaEvent event) {
        if (event == null) throw new IllegalArgumentException("event");
        require(event.schemaVersion == DeltaEvent.SCHEMA_VERSION, "schema version", String.valueOf(event.schemaVersion));
        require(event.isCanonical(), "canonical envelope", event.eventId);
        require(event.eventId.length() <= 160, "eventId length", event.eventId);
        require(event.physicalInteractionId.length() <= 160, "physicalInteractionId length",
            event.physicalInteractionId);
        require(event.sessionId.length() <= 120, "sessionId length", event.sessionId);
        String v = event.value == null ? "" : event.value;
        switch (event.kind) {
            case CONSONANT:
            case CONSONANT_TAP:
                require(CONSONANTS.contains(v), "consonant", v);
                break;
            case MEDIAL:
                require(MEDIALS.contains(v), "medial", v);
                break;
            case TRI_PRIMITIVE:
                require("ㅣ".equals(v) || "ㆍ".equals(v) || "ㅡ".equals(v), "tri primitive", v);
                break;
            case ARAEA:
                require(v.length() == 0 || "ㆍ".equals(v), "araea", v);
                break;
            case AUX_STROKE:
            case BACKSPACE:
            case COMMIT:
            case RESET:
                require(v.length() == 0, "empty control value", v);
                break;
            case BOUNDARY:
                // Any boundary value is accepted.
                break;
            case GESTURE_BEGIN:
            case GESTURE_POINT:
            case GESTURE_END:
            case GESTURE_CANCEL:
                // Only x and y are checked here; rawX, rawY and the value are not.
                require(Float.isFinite(event.x) && Float.isFinite(event.y), "gesture coordinates", v);
                break;
            // Every current Kind has a case above, so this fires only for a constant without one;
            // a null kind throws NullPointerException at the switch itself.
            default:
                throw new IllegalArgumentException("unsupported event kind: " + event.kind);
        }
    }

    private static void require(boolean ok, String what, String value) {
        if (!ok) throw new IllegalArgumentException("invalid " + what + ": " + value);
    }

    /**
     * Pairs the payload fingerprint with the result core returned, so a repeat can be checked and
     * answered without calling core.
     */
    private static final class Seen {
        final String fingerprint;
        final DeltaResult result;
        Seen(String fingerprint, DeltaResult result) {
            this.fingerprint = fingerprint; this.result = result;
        }
    }
}
