/*
 * Classifies a single jamo string by set membership and dispatches it to the wrapped port as one
 * semantic event, with no geometry, time or envelope; backspace and boundary go out as control
 * events on the same port.
 */
package gartavel.delta.adapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Sends each jamo as one semantic event of the matching kind. */
public final class DeltaDirectJamoPort {
    private final DeltaInputPort port;

    public DeltaDirectJamoPort(DeltaInputPort port) {
        if (port == null) throw new IllegalArgumentException("port");
        this.port = port;
    }

    public DeltaResult jamo(String jamo) {
        DeltaInputPort target = port;
        DeltaEvent.Kind kind;
        // Consonants are checked first, then the 21 vowels, then ㆍ; anything else, including null
        // or a multi-jamo string, throws IllegalArgumentException before the port is touched.
        if (CONSONANTS.contains(jamo)) {
            kind = DeltaEvent.Kind.CONSONANT;
        } else if (VOWELS.contains(jamo)) {
            kind = DeltaEvent.Kind.MEDIAL;
        } else if ("ㆍ".equals(jamo)) {
            kind = DeltaEvent.Kind.ARAEA;
        } else {
            throw new IllegalArgumentException(jamo);
        }
        return target.dispatch(DeltaEvent.semantic(kind, jamo));
    }

    public DeltaResult consonant(String consonant) { return jamo(consonant); }
    public DeltaResult vowel(String vowel) { return jamo(vowel); }
    public DeltaResult backspace() { return port.dispatch(DeltaEvent.semantic(DeltaEvent.Kind.BACKSPACE, "")); }
    /**
     * The value passes through unchecked; a null value becomes an empty string inside DeltaEvent.
     */
    public DeltaResult boundary(String value) { return port.dispatch(DeltaEvent.semantic(DeltaEvent.Kind.BOUNDARY, value)); }

    private static final Set<String> CONSONANTS = new HashSet<>(Arrays.asList(
        "ㄱ","ㄲ","ㄴ","ㄷ","ㄸ","ㄹ","ㅁ","ㅂ","ㅃ","ㅅ","ㅆ","ㅇ","ㅈ","ㅉ","ㅊ","ㅋ","ㅌ","ㅍ","ㅎ"));
    private static final Set<String> VOWELS = new HashSet<>(Arrays.asList(
        "ㅏ","ㅐ","ㅑ","ㅒ","ㅓ","ㅔ","ㅕ","ㅖ","ㅗ","ㅘ","ㅙ","ㅚ","ㅛ","ㅜ","ㅝ","ㅞ","ㅟ","ㅠ","ㅡ","ㅢ","ㅣ"));
}
