/*
 * Maps a base consonant to the name of its ALL_ extension token, the same strings that appear in
 * WatchLayoutCanon's key tables.
 */
package com.landalia.allhangul.watch3;

public final class AllHangulTapAdapter {
    private AllHangulTapAdapter() {}

    public static String allForBase(String base, boolean separateAspirates) {
        // Null gives an empty string, as does any base outside the five mapped consonants.
        if (base == null) return "";
        if (separateAspirates) {
            if ("ㄹ".equals(base)) return "ALL_R";
            if ("ㅎ".equals(base)) return "ALL_F";
            if ("ㅍ".equals(base)) return "ALL_V";
            if ("ㅊ".equals(base)) return "ALL_Z";
            if ("ㅌ".equals(base)) return "ALL_TH";
        } else {
            if ("ㄹ".equals(base)) return "ALL_R";
            if ("ㅎ".equals(base)) return "ALL_F";
            if ("ㅍ".equals(base)) return "ALL_V";
            if ("ㅊ".equals(base)) return "ALL_Z";
            if ("ㅌ".equals(base)) return "ALL_TH";
        }
        return "";
    }
}
