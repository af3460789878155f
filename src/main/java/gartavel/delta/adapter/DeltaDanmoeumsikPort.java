/*
 * Thin Danmoeum adapter that forwards every call to a DeltaDirectJamoPort over the given port,
 * adding no mapping of its own.
 */
package gartavel.delta.adapter;

/** Danmoeum consonant/vowel port. */
public final class DeltaDanmoeumsikPort {
    private final DeltaDirectJamoPort direct;

    public DeltaDanmoeumsikPort(DeltaInputPort port) {
        // A null port is rejected by the DeltaDirectJamoPort constructor.
        this.direct = new DeltaDirectJamoPort(port);
    }

    public DeltaResult consonant(String consonant) { return direct.consonant(consonant); }
    public DeltaResult vowel(String vowel) { return direct.vowel(vowel); }
    public DeltaResult backspace() { return direct.backspace(); }
    public DeltaResult boundary(String raw) { return direct.boundary(raw); }
}
