/*
 * Turns a stream of tap primitives into insert or replace edits of one medial vowel. accept
 * screens the primitive and checks whether the open sequence can continue. acceptIntoCurrent then
 * extends the sequence, looks it up in ShScriptVowelRules, combines it with any vowel adopted from
 * the text, and reports the edit. Between calls the transaction keeps the open sequence, the
 * adopted base, the last rendered vowel, and a flag that forces a fresh start after a sequence
 * that cannot grow.
 */
package com.evvodor.saehangulg1.handwritingpad2;

/** Owns the transient tap-vowel transaction only. */
public final class ShScriptTapVowelTransaction {
    public enum Kind {
        /** The tap sequence is still waiting for a disambiguating tap. */
        WAIT,
        /**
         * Insert target; nothing from this sequence is on screen yet.
         */
        INSERT,
        /**
         * Swap replaceFrom for target.
         */
        REPLACE,
        /**
         * The tap was not used.
         */
        HOLD
    }

    public static final class Step {
        public final Kind kind;
        /** Latest renderable medial to insert/replace. */
        public final String target;
        /**
         * replaceFrom is the previously rendered vowel for REPLACE and empty otherwise; sequence
         * is the open tap sequence after the step.
         */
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
    /**
     * A vowel adopted from existingTail, with which each resolved sequence is combined.
     */
    private String baseVowel = "";
    private String renderedVowel = "";
    /**
     * Set after a sequence that cannot grow further; the next accepted tap then ignores
     * existingTail.
     */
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

    public Step accept(String primitive, String existingTail) {
        if (!ShScriptVowelRules.isTapPrimitive(primitive)) {
            return new Step(Kind.HOLD, "", "", sequence);
        }

        if (forceFreshNextTap) {
            forceFreshNextTap = false;
            clearOpenSequence();
            return acceptIntoCurrent(primitive, "", true);
        }

        if (sequence.length() > 0) {
            String continued = sequence + primitive;
            if (!ShScriptVowelRules.isTapSequencePrefix(continued)) {
                if (renderedVowel.length() > 0) {
                    // A rendered vowel closes the old sequence; this tap
                    // starts a fresh one without reusing the existing tail.
                    clearOpenSequence();
                    return acceptIntoCurrent(primitive, "", true);
                }
                // An open "ㆍㆍ" followed by ㆍ gives "ㆍㆍㆍ", which begins no entry. With nothing
                // rendered, the tap is held and the sequence is dropped.
                clearOpenSequence();
                return new Step(Kind.HOLD, "", "", "");
            }
        }
        return acceptIntoCurrent(primitive, existingTail, false);
    }

    private Step acceptIntoCurrent(
            String primitive,
            String existingTail,
            boolean freshBoundary) {
        // The text's vowel is adopted only at the start of a sequence that is not forced fresh.
        // For example, a tail of ㅏ plus a tap of ㆍ gives combine(ㅏ, ㆍ) = ㅑ as a REPLACE of ㅏ.
        if (sequence.length() == 0 && !freshBoundary && ShScriptVowelRules.isVowel(existingTail)) {
            baseVowel = existingTail;
            renderedVowel = existingTail;
        }

        String next = sequence + primitive;
        if (!ShScriptVowelRules.isTapSequencePrefix(next)) {
            return new Step(Kind.HOLD, "", "", sequence);
        }
        sequence = next;

        // For example, "ㆍㆍ" is only a prefix and yields WAIT.
        String resolved = ShScriptVowelRules.fromTapSequence(sequence);
        if (resolved == null) {
            // Only a prefix of a longer sequence so far; nothing to render yet.
            return new Step(Kind.WAIT, "", "", sequence);
        }

        String target = resolved;
        if (baseVowel.length() > 0) {
            String combined = ShScriptVowelRules.combine(baseVowel, resolved);
            if (combined == null) {
                // When the base cannot take the new vowel, the sequence restarts from this tap
                // alone. With the base cleared and freshBoundary set, this recursion goes no
                // deeper.
                clearOpenSequence();
                return acceptIntoCurrent(primitive, "", true);
            }
            target = combined;
        }

        String previous = renderedVowel;
        renderedVowel = target;
        Step step = new Step(
                previous.length() == 0 ? Kind.INSERT : Kind.REPLACE,
                target,
                previous,
                sequence);
        // A sequence with no longer continuation is closed; the next tap starts fresh.
        if (!ShScriptVowelRules.hasLongerTapSequencePrefix(sequence)) {
            // For example, "ㅣㆍㅣ" (ㅐ) has no longer entry, so the tap after it starts a new
            // sequence.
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
