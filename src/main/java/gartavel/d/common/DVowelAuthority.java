/*
 * Holds the composition rules for modern Hangul vowels, which exclude ㆍ. combine maps an ordered
 * pair to a compound vowel, and read uses it to take up to three vowel characters from a string at
 * a given position.
 */
package gartavel.d.common;

public final class DVowelAuthority {
    private DVowelAuthority() {}

    /**
     * The length check keeps out the empty string, which contains would otherwise accept, and any
     * multi-character run.
     */
    public static boolean isModernVowel(String s) {
        return s != null
                && s.length() == 1
                && ("ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ".contains(s));
    }

    public static String addStroke(String base) {
        if ("ㅏ".equals(base)) {
            return "ㅑ";
        }
        if ("ㅓ".equals(base)) {
            return "ㅕ";
        }
        if ("ㅗ".equals(base)) {
            return "ㅛ";
        }
        if ("ㅜ".equals(base)) {
            return "ㅠ";
        }
        return null;
    }

    /**
     * The operands are joined and matched as a pair, with null taken as "". ㅙ is reached from
     * either ㅗ+ㅐ or ㅘ+ㅣ, and any other pair returns null.
     */
    public static String combine(String a, String b) {
        String p = (a == null ? "" : a) + (b == null ? "" : b);
        if ("ㅏㅏ".equals(p)) return "ㅑ";
        if ("ㅓㅓ".equals(p)) return "ㅕ";
        if ("ㅗㅗ".equals(p)) return "ㅛ";
        if ("ㅜㅜ".equals(p)) return "ㅠ";
        if ("ㅐㅐ".equals(p)) return "ㅒ";
        if ("ㅔㅔ".equals(p)) return "ㅖ";
        if ("ㅏㅣ".equals(p)) return "ㅐ";
        if ("ㅓㅣ".equals(p)) return "ㅔ";
        if ("ㅑㅣ".equals(p)) return "ㅒ";
        if ("ㅕㅣ".equals(p)) return "ㅖ";
        if ("ㅗㅏ".equals(p)) return "ㅘ";
        if ("ㅗㅐ".equals(p) || "ㅘㅣ".equals(p)) return "ㅙ";
        if ("ㅗㅣ".equals(p)) return "ㅚ";
        if ("ㅜㅓ".equals(p)) return "ㅝ";
        if ("ㅜㅔ".equals(p) || "ㅝㅣ".equals(p)) return "ㅞ";
        if ("ㅜㅣ".equals(p)) return "ㅟ";
        if ("ㅡㅣ".equals(p)) return "ㅢ";
        return null;
    }

    public static final class Result {
        public final String vowel;
        public final int consumed;

        public Result(String v, int c) {
            vowel = v;
            consumed = c;
        }
    }

    /**
     * Reading is greedy: three characters, then two, then one. "ㅗㅏㅣ" at 0 gives ㅙ consuming 3.
     * "ㅗㅏㅏ" fails as a triple, since ㅘ+ㅏ is null, and gives ㅘ consuming 2. Null comes back for an
     * out-of-range position or a first character that is not a modern vowel.
     */
    public static Result read(String raw, int pos) {
        if (raw == null || pos < 0 || pos >= raw.length()) {
            return null;
        }
        String a = one(raw, pos);
        if (!isModernVowel(a)) {
            return null;
        }
        if (pos + 2 < raw.length()) {
            String b = one(raw, pos + 1);
            String c = one(raw, pos + 2);
            if (isModernVowel(b) && isModernVowel(c)) {
                String ab = combine(a, b);
                if (ab != null) {
                    String abc = combine(ab, c);
                    if (abc != null) {
                        return new Result(abc, 3);
                    }
                }
            }
        }
        if (pos + 1 < raw.length()) {
            String b = one(raw, pos + 1);
            if (isModernVowel(b)) {
                String ab = combine(a, b);
                if (ab != null) {
                    return new Result(ab, 2);
                }
            }
        }
        return new Result(a, 1);
    }

    private static String one(String s, int i) {
        return s.substring(i, i + 1);
    }
}
