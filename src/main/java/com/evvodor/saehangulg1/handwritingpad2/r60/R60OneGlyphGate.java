/*
 * Approves text only when it is exactly one fixed code point and the user tapped explicitly. one
 * builds that string, authorize checks the tap and then the text, and confirmsExact assumes the
 * tap.
 */
package com.evvodor.saehangulg1.handwritingpad2.r60;

public final class R60OneGlyphGate {
    public enum Status { HOLD_NOT_APPROVED, HOLD_INVALID, ALLOW_EXACT_ONE }

    public static final int CODE_POINT = 0xFE42A;
    public static final String R44_FONT_ASSET =
            "fonts/LandaLia_R44_ONE_SYLLABLE_EXTERNAL_TEST.ttf";

    private R60OneGlyphGate() {
    }

    public static String one() {
        return new String(Character.toChars(CODE_POINT));
    }

    /**
     * The tap is checked first, so a missing tap gives HOLD_NOT_APPROVED even for valid text.
     * After that, null, any other string, or more than one code point gives HOLD_INVALID.
     */
    public static Status authorize(boolean explicitUserTap, String text) {
        if (!explicitUserTap) {
            return Status.HOLD_NOT_APPROVED;
        }
        if (text == null || !text.equals(one()) || text.codePointCount(0, text.length()) != 1) {
            return Status.HOLD_INVALID;
        }
        return Status.ALLOW_EXACT_ONE;
    }

    public static boolean confirmsExact(String text) {
        return authorize(true, text) == Status.ALLOW_EXACT_ONE;
    }
}
