/*
 * Wraps a port for Cheonjiin keys: consonants and fully resolved vowels go through a
 * DeltaDirectJamoPort as plain jamo, while araea and other primitive strokes are sent unresolved
 * as TRI_PRIMITIVE semantic events.
 */
package gartavel.delta.adapter;

/** Consonant, resolved vowel and primitive-stroke port for Cheonjiin input. */
public final class DeltaCheonjiinPort {
    private final DeltaInputPort port;
    private final DeltaDirectJamoPort direct;

    public DeltaCheonjiinPort(DeltaInputPort port) {
        if (port == null) throw new IllegalArgumentException("port");
        this.port = port;
        this.direct = new DeltaDirectJamoPort(port);
    }

    public DeltaResult consonant(String consonant) { return direct.consonant(consonant); }
    public DeltaResult resolvedVowel(String vowel) { return direct.vowel(vowel); }
    /**
     * Sent as TRI_PRIMITIVE, not as the ARAEA kind that DeltaDirectJamoPort would choose for the
     * same character.
     */
    public DeltaResult araea() { return primitive("ㆍ"); }
    public DeltaResult primitive(String prim) {
        return port.dispatch(DeltaEvent.semantic(DeltaEvent.Kind.TRI_PRIMITIVE, prim));
    }
    public DeltaResult backspace() { return direct.backspace(); }
    public DeltaResult boundary(String raw) { return direct.boundary(raw); }
}
