/*
 * Derives small personal scoring signals from an input profile: a bounded bias for a candidate
 * source and a flag for short puzzle episodes.
 */
package com.evvodor.aiko.runtime;

public final class AikoPersonalScoreHint {
    public static int sourceHint(AikoPersonalInputProfile profile, String source) {
        if (profile == null || source == null || source.length() == 0) return 0;
        Integer selected = profile.selectedSourceStats().get(source);
        Integer rejected = profile.rejectedSourceStats().get(source);
        int s = selected == null ? 0 : selected;
        int r = rejected == null ? 0 : rejected;
        // Both counts are capped at 3 before subtracting, then clamped to -2..2: 5 selected and 1
        // rejected gives 2, and 0 and 4 gives -3, then -2.
        int delta = Math.min(3, s) - Math.min(3, r);
        if (delta > 2) return 2;
        if (delta < -2) return -2;
        return delta;
    }

    public static boolean hasShortPuzzleRisk(AikoPersonalInputProfile profile) {
        return profile != null && profile.shortPuzzleEpisodes() > 0;
    }
}
