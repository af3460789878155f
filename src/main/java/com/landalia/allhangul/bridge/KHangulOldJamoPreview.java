/*
 * Reads jamo text left to right as onset, vowel and optional coda, using the same indices as
 * DualPathCodec. Matching syllables are replaced through DualPathCodec.pua, and everything else is
 * copied.
 */
package com.landalia.allhangul.bridge;

/**
 * Generates the optional K-확장 view without changing IME composition.
 *
 * Modern jamo syllables stay as they are; a syllable with an extended onset,
 * the medial U+119E or an extended coda becomes its R60 PUA code point. This
 * view is one-way.
 */
public final class KHangulOldJamoPreview {
    private static final int[] ALL_L={0x111B,0x1157,0x112B,0x1140,0x1139};
    private static final int[] ALL_T={0xD7DD,0x11F4,0x11E6,0x11EB,0xD7F1};

    private KHangulOldJamoPreview() {}

    public static String visual(String wire) {
        if (wire == null || wire.length()==0) return wire == null ? "" : wire;
        StringBuilder out=new StringBuilder(wire.length());
        int offset=0;
        while (offset<wire.length()) {
            int first=wire.codePointAt(offset);
            int onset=onsetIndex(first);
            int cursor=offset+Character.charCount(first);
            // A code point that is not an onset, or an onset at the very end, is copied alone.
            if (onset<0 || cursor>=wire.length()) { out.appendCodePoint(first); offset=cursor; continue; }
            int second=wire.codePointAt(cursor);
            int medial=medialIndex(second);
            if (medial<0) { out.appendCodePoint(first); offset=cursor; continue; }
            int coda=0;
            cursor+=Character.charCount(second);
            if (cursor<wire.length()) {
                int third=wire.codePointAt(cursor);
                int parsed=codaIndex(third);
                // Only a positive coda index is taken. A code point after the vowel that is not a
                // coda starts the next step.
                if (parsed>0) { coda=parsed; cursor+=Character.charCount(third); }
            }
            // Example: U+1100 U+119E gives pua(0,21,0) = BASE+1218. For a modern syllable only the
            // onset is copied, and scanning resumes at the vowel, which is then copied on its own.
            if (onset>=45 || medial==21 || coda>=54) { out.appendCodePoint(DualPathCodec.pua(onset, medial, coda)); offset=cursor; }
            else { out.appendCodePoint(first); offset+=Character.charCount(first); }
        }
        return out.toString();
    }

    public static DualPathCodec.Result toWire(String completed) {
        // Delegates to DualPathCodec.direct.
        return DualPathCodec.direct(completed);
    }

    public static int onsetIndex(int value) {
        if (value>=0x1100 && value<=0x1112) return value-0x1100;
        for (int i=0;i<ALL_L.length;i++) if (value==ALL_L[i]) return 45+i;
        return -1;
    }

    public static int medialIndex(int value) {
        if (value>=0x1161 && value<=0x1175) return value-0x1161;
        return value==0x119E ? 21 : -1;
    }

    public static int codaIndex(int value) {
        // Returns 1 to 27 for U+11A8 to U+11C2, matching DualPathCodec's 0x11A7+c.
        if (value>=0x11A8 && value<=0x11C2) return value-0x11A7;
        for (int i=0;i<ALL_T.length;i++) if (value==ALL_T[i]) return 54+i;
        return -1;
    }
}
