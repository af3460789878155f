/*
 * Maps a base consonant and a 1-based press count to the consonant a repeated press yields: max
 * gives the cycle length (three for four bases, two for one, one otherwise) and variant picks the
 * entry.
 */
package gartavel.d.g2parity;

public final class ShScriptConsonantCycle {

    private ShScriptConsonantCycle() {
    }

    /** Returns the number of presses in a base consonant's accepted cycle. */
    public static int max(String baseConsonant) {
        if ("\u3131".equals(baseConsonant) || "\u3137".equals(baseConsonant)
                || "\u3142".equals(baseConsonant) || "\u3148".equals(baseConsonant)) {
            return 3;
        }
        if ("\u3145".equals(baseConsonant)) return 2;
        return 1;
    }

    /**
     * Returns the output for a 1-based cycle count.
     */
    public static String variant(String baseConsonant, int cycleCount) {
        // Counts of zero or less act like 1, and counts past max do not wrap but keep returning
        // the last entry.
        if (cycleCount <= 1) return baseConsonant;
        if ("\u3131".equals(baseConsonant)) return cycleCount == 2 ? "\u3132" : "\u314b";
        if ("\u3137".equals(baseConsonant)) return cycleCount == 2 ? "\u3138" : "\u314c";
        if ("\u3142".equals(baseConsonant)) return cycleCount == 2 ? "\u3143" : "\u314d";
        if ("\u3148".equals(baseConsonant)) return cycleCount == 2 ? "\u3149" : "\u314a";
        if ("\u3145".equals(baseConsonant)) return "\u3146";
        return baseConsonant;
    }
}
