/*
 * Folds a list of input signals into one vowel, or null when they cannot form one. Vowels merge
 * left to right through ShScriptVowelRules.combine. An AUX_H or AUX_V signal is applied by
 * GartavelG1CommonInputEngine.applyAuxToBase to the vowel built so far, or held for the next
 * vowel when there is none yet.
 */
package gartavel.d.g2parity;

import java.util.List;

public final class ShScriptMedialDecoder {
    private ShScriptMedialDecoder() {}

    public static String decode(List<String> signals) {
        if (signals == null || signals.isEmpty()) return null;
        String medial = "";
        String pendingAux = "";
        for (String rawSignal : signals) {
            // A null entry becomes empty, which fails the vowel check below and nulls the result.
            String signal = rawSignal == null ? "" : rawSignal;
            if ("AUX_H".equals(signal) || "AUX_V".equals(signal)) {
                if (medial.length() == 0) {
                    // Only one auxiliary may wait for a vowel, so two in a row reject the input.
                    if (pendingAux.length() > 0) return null;
                    pendingAux = signal;
                } else {
                    String applied = GartavelG1CommonInputEngine.applyAuxToBase(signal, medial);
                    if (applied == null) return null;
                    medial = applied;
                }
                continue;
            }
            if (!ShScriptVowelRules.isVowel(signal)) return null;
            String candidate = signal;
            if (pendingAux.length() > 0) {
                candidate = GartavelG1CommonInputEngine.applyAuxToBase(pendingAux, candidate);
                if (candidate == null) return null;
                pendingAux = "";
            }
            if (medial.length() == 0) {
                medial = candidate;
            } else {
                String combined = ShScriptVowelRules.combine(medial, candidate);
                if (combined == null) return null;
                medial = combined;
            }
        }
        // An auxiliary left with no vowel to attach to rejects the whole input.
        if (pendingAux.length() > 0) return null;
        return ShScriptVowelRules.isVowel(medial) ? medial : null;
    }
}
