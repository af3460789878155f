/*
 * Holds the tap table, the vowel set and the rule that merges two vowels, all used by the tap and
 * decode code. Tap lookups scan the table linearly. combine tries eight local pairs before falling
 * back to DVowelAuthority.combine, and fold chains combine over a sequence of signals.
 */
package gartavel.d.g2parity;

import gartavel.d.common.DVowelAuthority;

public final class ShScriptVowelRules {
    // Tap sequences and the vowel each resolves to, index by index.
    private static final String[] TAP_SEQUENCES = {
            "\u3163",
            "\u3161",
            "\u318d",
            "\u3163\u318d",
            "\u3163\u318d\u318d",
            "\u3163\u318d\u3163",
            "\u3163\u318d\u318d\u3163",
            "\u318d\u3163",
            "\u318d\u318d\u3163",
            "\u318d\u3163\u3163",
            "\u318d\u318d\u3163\u3163",
            "\u318d\u3161",
            "\u318d\u318d\u3161",
            "\u3161\u318d",
            "\u3161\u318d\u318d",
            "\u318d\u3161\u3163",
            "\u318d\u3161\u3163\u318d",
            "\u318d\u3161\u3163\u318d\u3163",
            "\u3161\u318d\u3163",
            "\u3161\u318d\u318d\u3163",
            "\u3161\u318d\u318d\u3163\u3163",
            "\u3161\u3163"
    };
    /**
     * Must keep the same length and order as TAP_SEQUENCES, 22 entries, because fromTapSequence
     * reads it at the matched index.
     */
    private static final String[] TAP_VOWELS = {
            "\u3163", "\u3161", "\u318d", "\u314f", "\u3151", "\u3150", "\u3152",
            "\u3153", "\u3155", "\u3154", "\u3156", "\u3157", "\u315b", "\u315c", "\u3160", "\u315a", "\u3158",
            "\u3159", "\u315f", "\u315d", "\u315e", "\u3162"
    };

    private ShScriptVowelRules() {}

    public static boolean isVowel(String value) {
        final String s = value == null ? "" : value;
        return "\u314f".equals(s) ||
                "\u3150".equals(s) ||
                "\u3151".equals(s) ||
                "\u3152".equals(s) ||
                "\u3153".equals(s) ||
                "\u3154".equals(s) ||
                "\u3155".equals(s) ||
                "\u3156".equals(s) ||
                "\u3157".equals(s) ||
                "\u3158".equals(s) ||
                "\u3159".equals(s) ||
                "\u315a".equals(s) ||
                "\u315b".equals(s) ||
                "\u315c".equals(s) ||
                "\u315d".equals(s) ||
                "\u315e".equals(s) ||
                "\u315f".equals(s) ||
                "\u3160".equals(s) ||
                "\u3161".equals(s) ||
                "\u3162".equals(s) ||
                "\u3163".equals(s) ||
                "\u318d".equals(s);
    }

    public static boolean isTapPrimitive(String value) {
        return "\u3163".equals(value) || "\u318d".equals(value) || "\u3161".equals(value);
    }

    /**
     * Returns the vowel at the index of the exactly matching key, or null; null input matches no
     * key.
     */
    public static String fromTapSequence(String sequence) {
        final String value = sequence == null ? "" : sequence;
        for (int i = 0; i < TAP_SEQUENCES.length; i++) {
            if (TAP_SEQUENCES[i].equals(value)) return TAP_VOWELS[i];
        }
        return null;
    }

    public static boolean isTapSequencePrefix(String sequence) {
        final String value = sequence == null ? "" : sequence;
        if (value.length() == 0) return true;
        for (String key : TAP_SEQUENCES) {
            if (key.startsWith(value)) return true;
        }
        return false;
    }

    public static boolean hasLongerTapSequencePrefix(String sequence) {
        final String value = sequence == null ? "" : sequence;
        if (value.length() == 0) return false;
        for (String key : TAP_SEQUENCES) {
            if (key.length() > value.length() && key.startsWith(value)) return true;
        }
        return false;
    }

    public static String combine(String previous, String next) {
        if ("\u3163".equals(previous) && "\u318d".equals(next)) return "\u314f";
        if ("\u318d".equals(previous) && "\u3163".equals(next)) return "\u3153";
        if ("\u318d".equals(previous) && "\u3161".equals(next)) return "\u3157";
        if ("\u3161".equals(previous) && "\u318d".equals(next)) return "\u315c";
        if ("\u314f".equals(previous) && "\u318d".equals(next)) return "\u3151";
        if ("\u318d".equals(previous) && "\u3153".equals(next)) return "\u3155";
        if ("\u318d".equals(previous) && "\u3157".equals(next)) return "\u315b";
        if ("\u315c".equals(previous) && "\u318d".equals(next)) return "\u3160";

        return DVowelAuthority.combine(previous, next);
    }

    public static String fold(Iterable<String> signals) {
        String result = "";
        if (signals == null) return result;
        for (String signal : signals) {
            if (!isVowel(signal)) return "";
            if (result.length() == 0) {
                result = signal;
            } else {
                final String combined = combine(result, signal);
                if (combined == null) return "";
                result = combined;
            }
        }
        return result;
    }
}
