/*
 * Maps Six-Moeumsik input onto semantic and pointer events for a wrapped DeltaInputPort.
 * Consonants in the fixed set, whether plain, aspirated or tense, go out as CONSONANT, and the six
 * basic vowels go out as MEDIAL. Araea, backspace, boundaries and gesture points are forwarded as
 * fixed event kinds. The class holds no state beyond the port, so each call makes exactly one
 * dispatch on it.
 */
package gartavel.delta.adapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Port-only orchestration layer for Six-Moeumsik resolved input. */
public final class DeltaSixMoeumsikPort {
    private static final Set<String> CONSONANTS = new HashSet<String>(Arrays.asList(
            "ㅂ", "ㅈ", "ㄷ", "ㄱ", "ㅅ", "ㅁ", "ㄴ", "ㅇ", "ㄹ", "ㅎ",
            "ㅋ", "ㅌ", "ㅍ", "ㅊ", "ㄲ", "ㄸ", "ㅃ", "ㅆ", "ㅉ"));
    private static final Set<String> VOWELS = new HashSet<String>(Arrays.asList(
            "ㅏ", "ㅗ", "ㅓ", "ㅣ", "ㅡ", "ㅜ"));
    private final DeltaInputPort port;

    public DeltaSixMoeumsikPort(DeltaInputPort port) {
        if (port == null) throw new IllegalArgumentException("port");
        this.port = port;
    }
    /**
     * Consonants are checked first. Null, or any string outside both sets such as the compound
     * vowel ㅐ, throws IllegalArgumentException with the input as its message.
     */
    public DeltaResult jamo(String jamo) {
        if (CONSONANTS.contains(jamo))
            return port.dispatch(DeltaEvent.semantic(DeltaEvent.Kind.CONSONANT, jamo));
        if (VOWELS.contains(jamo))
            return port.dispatch(DeltaEvent.semantic(DeltaEvent.Kind.MEDIAL, jamo));
        throw new IllegalArgumentException(jamo);
    }
    public DeltaResult araea() {
        return port.dispatch(DeltaEvent.semantic(DeltaEvent.Kind.ARAEA, "ㆍ"));
    }
    public DeltaResult backspace() {
        return port.dispatch(DeltaEvent.semantic(DeltaEvent.Kind.BACKSPACE, ""));
    }
    public DeltaResult boundary(String boundary) {
        return port.dispatch(DeltaEvent.semantic(DeltaEvent.Kind.BOUNDARY, boundary));
    }
    /**
     * Coordinates pass unchanged to DeltaEvent.point in the given order: position first, then raw
     * position.
     */
    public DeltaResult begin(float x, float y, float rx, float ry) {
        return port.dispatch(DeltaEvent.point(DeltaEvent.Kind.GESTURE_BEGIN, x, y, rx, ry));
    }
    public DeltaResult point(float x, float y, float rx, float ry) {
        return port.dispatch(DeltaEvent.point(DeltaEvent.Kind.GESTURE_POINT, x, y, rx, ry));
    }
    public DeltaResult end(float x, float y, float rx, float ry) {
        return port.dispatch(DeltaEvent.point(DeltaEvent.Kind.GESTURE_END, x, y, rx, ry));
    }
    public DeltaResult cancel(float x, float y, float rx, float ry) {
        return port.dispatch(DeltaEvent.point(DeltaEvent.Kind.GESTURE_CANCEL, x, y, rx, ry));
    }
}
