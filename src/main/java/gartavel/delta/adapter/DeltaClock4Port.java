/*
 * Routes Clock4 selections to one port: consonants and all other vowels pass through
 * DeltaDirectJamoPort, while the three primitives ㅣ, ㆍ and ㅡ are sent as TRI_PRIMITIVE events.
 */
package gartavel.delta.adapter;

/** Clock4 port: the three vowel primitives go out as primitive strokes, other jamo directly. */
public final class DeltaClock4Port {
    private final DeltaInputPort port;
    private final DeltaDirectJamoPort direct;

    public DeltaClock4Port(DeltaInputPort port) {
        if (port == null) throw new IllegalArgumentException("port");
        this.port = port;
        this.direct = new DeltaDirectJamoPort(port);
    }

    public DeltaResult selectedConsonant(String consonant) { return direct.consonant(consonant); }

    public DeltaResult selectedVowel(String medial) {
        // Checked before the direct path, so ㅡ and ㅣ, which DeltaDirectJamoPort would send as
        // MEDIAL, and ㆍ, which it would send as ARAEA, arrive as primitives instead.
        if ("ㅣ".equals(medial) || "ㆍ".equals(medial) || "ㅡ".equals(medial)) {
            return port.dispatch(DeltaEvent.semantic(DeltaEvent.Kind.TRI_PRIMITIVE, medial));
        }
        return direct.vowel(medial);
    }

    public DeltaResult backspace() { return direct.backspace(); }
    public DeltaResult boundary(String raw) { return direct.boundary(raw); }
}
