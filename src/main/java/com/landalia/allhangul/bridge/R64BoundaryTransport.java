/*
 * Builds the text to commit at an input boundary along one of two routes chosen by Mode. The
 * native route returns composition plus suffix as given. The old-Jamo route checks UTF-16 pairing,
 * converts the composition through DualPathCodec.direct and appends the suffix to its wire.
 * prepareWatchComposed first rewrites private-use markers and then hands off to prepare, and each
 * refusal comes back as a HOLD plan with empty committed text and a reason code.
 */
package com.landalia.allhangul.bridge;

/**
 * Watch-safe R6-4 boundary owner.
 *
 * <p>The owner accepts only one of two explicit routes:
 * direct old-Jamo transport or the selected native R6 wire. There is no
 * fallback between the routes.</p>
 */
public final class R64BoundaryTransport {

    public enum Mode { NATIVE_R60, OLDJAMO_DIRECT }

    public enum Status { READY, HOLD }

    /**
     * Holds the planning result: committed carries the text to send only when status is READY, and
     * reason is empty on every READY plan.
     */
    public static final class Plan {
        public final Status status;
        public final String committed;
        public final String reason;

        private Plan(Status status, String committed, String reason) {
            this.status = status;
            this.committed = committed;
            this.reason = reason;
        }

        public boolean ready() { return status == Status.READY; }
    }

    private R64BoundaryTransport() {}

    /** Plans the committed boundary text. The suffix is sent unchanged. */
    public static Plan prepare(String completedComposition,
            String appendedSuffix, Mode mode) {
        if (completedComposition == null || mode == null) {
            return new Plan(Status.HOLD, "", "NULL_INPUT");
        }
        // A null suffix is treated as empty, so it never blocks the plan.
        String suffix = appendedSuffix == null ? "" : appendedSuffix;
        // The native route returns before the UTF-16 check, so unpaired surrogates pass through
        // unchanged on this path.
        if (mode == Mode.NATIVE_R60) {
            return new Plan(Status.READY, completedComposition + suffix, "");
        }
        if (hasInvalidUtf16(completedComposition) || hasInvalidUtf16(suffix)) {
            return new Plan(Status.HOLD, "", "INVALID_UTF16");
        }
        DualPathCodec.Result result =
                DualPathCodec.direct(completedComposition);
        // When the codec cannot export, its own reason code becomes the hold reason.
        if (!result.canExport()) {
            return new Plan(Status.HOLD, "", result.reason);
        }
        return new Plan(Status.READY, result.wire + suffix, "");
    }

    /** Converts current-watch private markers to old-Jamo sequences before planning. */
    static Plan prepareWatchComposed(String visibleComposition,
            String appendedSuffix, Mode mode) {
        if (visibleComposition == null || mode == null) {
            return new Plan(Status.HOLD, "", "INVALID_WATCH_COMPOSITION");
        }
        if (hasInvalidUtf16(visibleComposition)
                || hasInvalidUtf16(appendedSuffix == null ? "" : appendedSuffix)) {
            return new Plan(Status.HOLD, "", "INVALID_UTF16");
        }
        // Validation runs first here, so on this path the native route also rejects unpaired
        // surrogates.
        if (mode == Mode.NATIVE_R60) {
            return new Plan(Status.READY,
                    visibleComposition + (appendedSuffix == null ? "" : appendedSuffix), "");
        }
        StringBuilder direct = new StringBuilder(visibleComposition.length());
        // Each marker becomes its old-Jamo choseong followed by the jungseong filler.
        final int[] lead = {0x111B, 0x1157, 0x112B, 0x1140, 0x1139};
        int index = 0;
        // Walks by code point so a surrogate pair is copied as one unit; each marker indexes lead
        // by its offset, e.g. U+E002 appends lead[2] and then U+1160, two code points in place of
        // one.
        while (index < visibleComposition.length()) {
            int code = Character.codePointAt(visibleComposition, index);
            index += Character.charCount(code);
            if (code >= 0xE000 && code <= 0xE004) {
                direct.appendCodePoint(lead[code - 0xE000]);
                direct.appendCodePoint(0x1160);
            } else {
                direct.appendCodePoint(code);
            }
        }
        return prepare(direct.toString(), appendedSuffix, mode);
    }

    private static boolean hasInvalidUtf16(String text) {
        for (int i = 0; i < text.length(); i++) {
            char value = text.charAt(i);
            if (Character.isHighSurrogate(value)) {
                if (i + 1 >= text.length()
                        || !Character.isLowSurrogate(text.charAt(i + 1))) {
                    return true;
                }
                i++;
            } else if (Character.isLowSurrogate(value)) {
                return true;
            }
        }
        return false;
    }
}
