/*
 * Builds one adapter per keyboard family over a single shared port; Dubeolsik has no mapping of
 * its own and uses DeltaDirectJamoPort directly.
 */
package gartavel.delta.adapter;

/** Per-keyboard adapters over one shared input port. */
public final class DeltaKeyboardPorts {
    public final DeltaDirectJamoPort dubeolsik;
    public final DeltaDanmoeumsikPort danmoeumsik;
    public final DeltaCheonjiinPort cheonjiin;
    public final DeltaSixMoeumsikPort sixMoeumsik;
    public final DeltaTriVowelPort triVowel;
    public final DeltaClock4Port clock4;

    public DeltaKeyboardPorts(DeltaInputPort port) {
        // A null port fails here, in the first constructor, with IllegalArgumentException.
        dubeolsik = new DeltaDirectJamoPort(port);
        danmoeumsik = new DeltaDanmoeumsikPort(port);
        cheonjiin = new DeltaCheonjiinPort(port);
        sixMoeumsik = new DeltaSixMoeumsikPort(port);
        triVowel = new DeltaTriVowelPort(port);
        clock4 = new DeltaClock4Port(port);
    }
}
