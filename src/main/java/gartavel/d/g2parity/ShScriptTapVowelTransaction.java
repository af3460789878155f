/*
 * Turns taps of three primitives into vowel edits and returns one Step per tap. Each tap extends
 * the open sequence. A complete sequence resolves through ShScriptVowelRules.fromTapSequence and
 * may combine with a vowel adopted from the text before it. The Step tells the caller to wait,
 * insert, replace the previously rendered vowel, or hold. A sequence that no longer key can extend
 * closes, and the next tap then starts afresh.
 */
package gartavel.d.g2parity;

public final class ShScriptTapVowelTransaction {
    public enum Kind { WAIT, INSERT, REPLACE, HOLD }

    public static final class Step {
        public final Kind kind;
        public final String target;
        public final String replaceFrom;
        public final String sequence;
        Step(Kind kind, String target, String replaceFrom, String sequence) {
            this.kind = kind;
            this.target = target == null ? "" : target;
            this.replaceFrom = replaceFrom == null ? "" : replaceFrom;
            this.sequence = sequence == null ? "" : sequence;
        }
    }

    /**
     * Primitives tapped in the open sequence; once set, it is a prefix of some tap key.
     */
    private String sequence = "";
    /**
     * Vowel adopted from the existing text tail, which resolved vowels are combined with; empty
     * when none was adopted.
     */
    private String baseVowel = "";
    /**
     * Vowel currently shown for this sequence; while it is empty, the next resolved vowel is
     * inserted rather than replacing one.
     */
    private String renderedVowel = "";
    private boolean forceFreshNextTap = false;

    public void reset() {
        sequence = "";
        baseVowel = "";
        renderedVowel = "";
        forceFreshNextTap = false;
    }

    /**
     * Unlike reset, this leaves forceFreshNextTap as it is.
     */
    private void clearOpenSequence() {
        sequence = "";
        baseVowel = "";
        renderedVowel = "";
    }


    private void finishTerminalSequence() {
        clearOpenSequence();
        // The sequence cannot be extended any further, so the next tap starts a new vowel.
        forceFreshNextTap = true;
    }

    public String renderedVowel() { return renderedVowel; }

    public Step accept(String primitive, String existingTail) {
        // A non-primitive changes no state and reports the open sequence.
        if (!ShScriptVowelRules.isTapPrimitive(primitive)) {
            return new Step(Kind.HOLD, "", "", sequence);
        }
        // After a closed sequence, the tail is ignored and the tap opens a new sequence with no
        // base.
        if (forceFreshNextTap) {
            forceFreshNextTap = false;
            clearOpenSequence();
            return acceptIntoCurrent(primitive, "", true);
        }
        if (sequence.length() > 0) {
            String continued = sequence + primitive;
            // A tap that cannot extend the sequence starts a new one only when a compound medial
            // is shown; otherwise it is held and the sequence stays open.
            if (!ShScriptVowelRules.isTapSequencePrefix(continued)) {
                if (isCompoundMedial(renderedVowel)) {
                    clearOpenSequence();
                    return acceptIntoCurrent(primitive, "", true);
                }
                return new Step(Kind.HOLD, "", "", sequence);
            }
        }
        return acceptIntoCurrent(primitive, existingTail, false);
    }

    private Step acceptIntoCurrent(String primitive, String existingTail, boolean freshBoundary) {
        // Only the first primitive of a sequence may adopt an existing vowel tail as the base
        // to combine with; a fresh boundary never adopts one.
        if (sequence.length() == 0 && !freshBoundary && ShScriptVowelRules.isVowel(existingTail)) {
            baseVowel = existingTail;
            renderedVowel = existingTail;
        }

        String next = sequence + primitive;
        if (!ShScriptVowelRules.isTapSequencePrefix(next)) {
            // Guard logic normally starts a new sequence before reaching this case.
            return new Step(Kind.HOLD, "", "", sequence);
        }
        sequence = next;
        String resolved = ShScriptVowelRules.fromTapSequence(sequence);
        if (resolved == null) {
            return new Step(Kind.WAIT, "", "", sequence);
        }
        String target = resolved;
        if (baseVowel.length() > 0) {
            String combined = ShScriptVowelRules.combine(baseVowel, resolved);
            // When combine fails, the extended sequence is kept but the rendered vowel is left
            // unchanged; a sequence that no key extends is closed, so the next tap starts afresh.
            if (combined == null) {
                Step held = new Step(Kind.HOLD, "", "", sequence);
                if (!ShScriptVowelRules.hasLongerTapSequencePrefix(sequence)) finishTerminalSequence();
                return held;
            }
            target = combined;
        }
        String previous = renderedVowel;
        renderedVowel = target;
        Step step = new Step(previous.length() == 0 ? Kind.INSERT : Kind.REPLACE, target, previous, sequence);
        if (!ShScriptVowelRules.hasLongerTapSequencePrefix(sequence)) {
            finishTerminalSequence();
        }
        return step;
    }

    private static boolean isCompoundMedial(String value) {
        return "\u3150".equals(value)
                || "\u3154".equals(value)
                || "\u3152".equals(value)
                || "\u3156".equals(value)
                || "\u3158".equals(value)
                || "\u3159".equals(value)
                || "\u315a".equals(value)
                || "\u315d".equals(value)
                || "\u315e".equals(value)
                || "\u315f".equals(value)
                || "\u3162".equals(value);
    }
}
