/*
 * Folds a recognizer's signal list into one medial vowel, or returns null. Full vowels are
 * combined from left to right. An AUX_H or AUX_V signal goes through
 * GartavelG1CommonInputEngine.applyAuxToBase, either onto the vowel built so far or, when it
 * comes first, onto the next vowel. Any signal that cannot be applied makes the whole result null.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import java.util.List;

/** Decodes gesture signals, including auxiliary strokes, into a single medial vowel. */
public final class ShScriptMedialDecoder {
    private ShScriptMedialDecoder() {}

    public static String decode(List<String> signals) {
        if (signals == null || signals.isEmpty()) return null;
        String vowel = "";
        String pendingAux = "";
        for (String signal : signals) {
            if (ShScriptGestureRecognizer.AUX_H.equals(signal)
                    || ShScriptGestureRecognizer.AUX_V.equals(signal)) {
                // An auxiliary that comes before any vowel waits for the next one, and two
                // auxiliaries in a row with no vowel between them fail.
                if (vowel.length() == 0) {
                    if (pendingAux.length() > 0) return null;
                    pendingAux = signal;
                } else {
                    String next = GartavelG1CommonInputEngine.applyAuxToBase(signal, vowel);
                    if (next == null) return null;
                    vowel = next;
                }
                continue;
            }
            // isVowel also admits ㆍ, so ㆍ may stand alone or combine.
            if (!ShScriptVowelRules.isVowel(signal)) return null;
            if (pendingAux.length() > 0) {
                String promoted = GartavelG1CommonInputEngine.applyAuxToBase(pendingAux, signal);
                if (promoted == null) return null;
                signal = promoted;
                pendingAux = "";
            }
            if (vowel.length() == 0) {
                vowel = signal;
            } else {
                // A ㅡ joining an existing vowel is first tried as AUX_H on that vowel. If that
                // fails and the vowel so far is ㅡ, the new vowel takes AUX_H instead. Only when
                // both fail are the two vowels combined by ShScriptVowelRules.combine.
                String appended = null;
                if ("ㅡ".equals(signal)) {
                    appended = GartavelG1CommonInputEngine.applyAuxToBase(
                            ShScriptGestureRecognizer.AUX_H, vowel);
                }
                if (appended == null && "ㅡ".equals(vowel)) {
                    appended = GartavelG1CommonInputEngine.applyAuxToBase(
                            ShScriptGestureRecognizer.AUX_H, signal);
                }
                if (appended != null) {
                    vowel = appended;
                } else {
                    String combined = ShScriptVowelRules.combine(vowel, signal);
                    if (combined == null) return null;
                    vowel = combined;
                }
            }
        }
        // A trailing auxiliary with nothing to attach to fails, and so does a result that is not a
        // vowel.
        if (pendingAux.length() > 0) return null;
        return ShScriptVowelRules.isVowel(vowel) ? vowel : null;
    }
}
