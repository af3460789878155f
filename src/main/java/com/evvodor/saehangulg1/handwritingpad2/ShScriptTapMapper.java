/*
 * Splits the pad width into thirds and returns the tap primitive for the third that the tap falls
 * in.
 */
package com.evvodor.saehangulg1.handwritingpad2;

/** Maps a tap's horizontal position to a primitive vowel signal. */
public final class ShScriptTapMapper {
    private ShScriptTapMapper() {}

    /** Left: ㅣ, center: ㆍ, right: ㅡ. */
    public static String signal(float x, float width) {
        // Width is floored at 1. With width 300, x 99 gives ㅣ, x 150 gives ㆍ and x 200 gives ㅡ.
        float w = Math.max(1f, width);
        if (x < w / 3f) return "ㅣ";
        if (x < (2f * w) / 3f) return "ㆍ";
        return "ㅡ";
    }
}
