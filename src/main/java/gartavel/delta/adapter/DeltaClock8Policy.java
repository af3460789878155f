/*
 * Pure lookup rules for Clock8 consonant keys: nextTapCount decides how far a repeated press has
 * cycled, tapVariant maps that count to a consonant, and leftVariant and upVariant give the
 * directional alternatives, returning an empty string where none exists.
 */
package gartavel.delta.adapter;

/**
 * Clock8 consonant variants by multi-tap and by direction.
 *
 * Multi-tap counts: ㄱ, ㄷ, ㅂ, ㅈ up to 3; ㄹ, ㅅ, ㅇ up to 2.
 */
public final class DeltaClock8Policy {
    public static final long MULTITAP_MS = 240L;

    private DeltaClock8Policy() {}

    public static int maxTapCount(String base) {
        if ("ㄱ".equals(base) || "ㄷ".equals(base) || "ㅂ".equals(base) || "ㅈ".equals(base)) return 3;
        if ("ㄹ".equals(base) || "ㅅ".equals(base) || "ㅇ".equals(base)) return 2;
        return 1;
    }

    public static int nextTapCount(String base, int prior, long lastUp, long down) {
        int max = maxTapCount(base);
        // A release time of zero or less, a press before the last release, or a gap over 240 ms
        // restarts at 1; a gap of exactly 240 ms still continues. Example: ㄱ with prior 1 and a
        // 100 ms gap gives 2, which tapVariant maps to ㅋ.
        if (max <= 1 || lastUp <= 0L || down < lastUp || down - lastUp > MULTITAP_MS) return 1;
        // Wraps after the key's maximum: ㄱ at prior 3 returns to 1, and ㄹ at prior 2 returns to 1.
        return prior < max ? prior + 1 : 1;
    }

    public static String tapVariant(String base, int count) {
        if (count <= 1) return base;
        if ("ㄱ".equals(base)) return count == 2 ? "ㅋ" : "ㄲ";
        if ("ㄷ".equals(base)) return count == 2 ? "ㅌ" : "ㄸ";
        if ("ㅂ".equals(base)) return count == 2 ? "ㅍ" : "ㅃ";
        if ("ㅈ".equals(base)) return count == 2 ? "ㅊ" : "ㅉ";
        if ("ㄹ".equals(base)) return "ㅁ";
        if ("ㅅ".equals(base)) return "ㅆ";
        if ("ㅇ".equals(base)) return "ㅎ";
        return base;
    }

    /** ㄱ-ㅋ, ㄷ-ㅌ, ㅂ-ㅍ, ㅈ-ㅊ. */
    public static String leftVariant(String base) {
        if ("ㄱ".equals(base)) return "ㅋ";
        if ("ㄷ".equals(base)) return "ㅌ";
        if ("ㅂ".equals(base)) return "ㅍ";
        if ("ㅈ".equals(base)) return "ㅊ";
        return "";
    }

    /** ㄱ-ㄲ, ㄷ-ㄸ, ㅂ-ㅃ, ㅈ-ㅉ, ㄹ-ㅁ, ㅅ-ㅆ, ㅇ-ㅎ. */
    public static String upVariant(String base) {
        if ("ㄱ".equals(base)) return "ㄲ";
        if ("ㄷ".equals(base)) return "ㄸ";
        if ("ㅂ".equals(base)) return "ㅃ";
        if ("ㅈ".equals(base)) return "ㅉ";
        if ("ㄹ".equals(base)) return "ㅁ";
        if ("ㅅ".equals(base)) return "ㅆ";
        if ("ㅇ".equals(base)) return "ㅎ";
        return "";
    }
}
