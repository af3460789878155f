/*
 * A state machine takes one tap primitive per accept call and returns a Step that tells the caller
 * to wait, insert, replace or hold. sequence, baseVowel and renderedVowel describe the open vowel
 * and are shared by accept and acceptIntoCurrent. A vowel already before the cursor can become the
 * base that later taps compose onto.
 */
package gartavel.d.common;

public final class DTriVowelTransaction {
    public enum Kind {
        WAIT,
        INSERT,
        REPLACE,
        HOLD
    }

    /**
     * target is the vowel to show. replaceFrom is the rendered vowel it replaces, empty for
     * INSERT. sequence is the tap sequence after the step. Nulls become "".
     */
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

    private String sequence = "";
    private String baseVowel = "";
    private String renderedVowel = "";
    // Set once a sequence can no longer grow; the next tap then starts a new vowel.
    private boolean forceFreshNextTap = false;

    public void reset() {
        sequence = "";
        baseVowel = "";
        renderedVowel = "";
        forceFreshNextTap = false;
    }

    private void clearOpenSequence() {
        sequence = "";
        baseVowel = "";
        renderedVowel = "";
    }

    private void finishTerminalSequence() {
        clearOpenSequence();
        forceFreshNextTap = true;
    }

    public String renderedVowel() {
        return renderedVowel;
    }

    /**
     * A non-primitive leaves state unchanged and holds. If the open sequence cannot take this tap,
     * a rendered vowel is kept and the tap starts a new vowel without the tail. Example: after ㅣ,
     * another ㅣ gives "ㅣㅣ", which is no prefix, so ㅣ is inserted afresh.
     */
    public Step accept(String primitive, String existingTail) {
        if (!DTriVowelRules.isTapPrimitive(primitive)) {
            return new Step(Kind.HOLD, "", "", sequence);
        }
        if (forceFreshNextTap) {
            forceFreshNextTap = false;
            clearOpenSequence();
            return acceptIntoCurrent(primitive, "", true);
        }
        if (sequence.length() > 0) {
            String continued = sequence + primitive;
            if (!DTriVowelRules.isTapSequencePrefix(continued)) {
                if (renderedVowel.length() > 0) {
                    clearOpenSequence();
                    return acceptIntoCurrent(primitive, "", true);
                }
                clearOpenSequence();
                return new Step(Kind.HOLD, "", "", "");
            }
        }
        return acceptIntoCurrent(primitive, existingTail, false);
    }

    private Step acceptIntoCurrent(String primitive, String existingTail, boolean freshBoundary) {
        // Only at the start of a non-fresh sequence is a vowel in existingTail adopted as the
        // base. Example: tail ㅗ and tap ㅣ combine to ㅚ, giving REPLACE of ㅗ with ㅚ.
        if (sequence.length() == 0 && !freshBoundary && DTriVowelRules.isVowel(existingTail)) {
            baseVowel = existingTail;
            renderedVowel = existingTail;
        }

        String next = sequence + primitive;
        if (!DTriVowelRules.isTapSequencePrefix(next)) {
            return new Step(Kind.HOLD, "", "", sequence);
        }
        sequence = next;

        String resolved = DTriVowelRules.fromTapSequence(sequence);
        // A valid prefix without its own entry, such as "ㆍㆍ", waits without changing what is
        // shown.
        if (resolved == null) {
            return new Step(Kind.WAIT, "", "", sequence);
        }

        String target = resolved;
        if (baseVowel.length() > 0) {
            String combined = DTriVowelRules.combine(baseVowel, resolved);
            // If the base cannot absorb the resolved vowel, the base and earlier taps are dropped
            // and the tap is retried fresh. The retry has no base, so it cannot recurse again.
            if (combined == null) {
                clearOpenSequence();
                return acceptIntoCurrent(primitive, "", true);
            }
            target = combined;
        }

        String previous = renderedVowel;
        renderedVowel = target;
        Step step = new Step(previous.length() == 0 ? Kind.INSERT : Kind.REPLACE, target, previous, sequence);
        // The step is built before the state is cleared. For example, "ㅡㅣ" shows ㅢ and then forces
        // the next tap to start a new vowel.
        if (!DTriVowelRules.hasLongerTapSequencePrefix(sequence)) {
            finishTerminalSequence();
        }
        return step;
    }

    private static boolean isCompoundMedial(String value) {
        return "ㅐ".equals(value)
                || "ㅔ".equals(value)
                || "ㅒ".equals(value)
                || "ㅖ".equals(value)
                || "ㅘ".equals(value)
                || "ㅙ".equals(value)
                || "ㅚ".equals(value)
                || "ㅝ".equals(value)
                || "ㅞ".equals(value)
                || "ㅟ".equals(value)
                || "ㅢ".equals(value);
    }
}
