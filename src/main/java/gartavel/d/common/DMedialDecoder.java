/*
 * Folds a recognizer's signal list into one modern vowel, returning null whenever any step fails.
 */
package gartavel.d.common;

import java.util.List;

/** Decodes common D medial-recognizer output to a canonical vowel. */
public final class DMedialDecoder {
    private DMedialDecoder() { }

    /**
     * Reads signals left to right. Vowels combine onto the running vowel through
     * DVowelAuthority.combine; an aux stroke after a vowel strokes it in place; an aux stroke
     * before any vowel waits for the next vowel. A second aux stroke while one is waiting, a
     * non-vowel signal, or a stroke still waiting at the end yields null, so [AUX_H] alone decodes
     * to null.
     */
    public static String decode(List<String> signals) {
        if (signals == null || signals.isEmpty()) return null;
        String v = "";
        boolean pendingAux = false;
        for (String signal : signals) {
            if ("AUX_H".equals(signal) || "AUX_V".equals(signal)) {
                if (pendingAux) return null;
                if (v.length() == 0) pendingAux = true;
                else {
                    String stroked = DVowelAuthority.addStroke(v);
                    if (stroked == null) return null;
                    v = stroked;
                }
                continue;
            }
            if (!DVowelAuthority.isModernVowel(signal)) return null;
            String next = signal;
            if (pendingAux) {
                next = DVowelAuthority.addStroke(next);
                if (next == null) return null;
                pendingAux = false;
            }
            if (v.length() == 0) v = next;
            else {
                String combined = DVowelAuthority.combine(v, next);
                if (combined == null) return null;
                v = combined;
            }
        }
        return !pendingAux && DVowelAuthority.isModernVowel(v) ? v : null;
    }
}
