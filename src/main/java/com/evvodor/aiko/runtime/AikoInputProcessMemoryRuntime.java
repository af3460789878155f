/*
 * Collects IME events into one in-memory episode and, when the episode ends, folds its summary
 * into a personal input profile. Each recording method creates an episode on demand, so no begin
 * call is required. commit and closeEpisode summarize the episode and drop it, while
 * discardEpisode drops it with no summary. Only counts, timing figures, the jamo class signature
 * and cleaned candidate sources reach the profile.
 */
package com.evvodor.aiko.runtime;

/**
 * Runtime input-process memory.
 *
 * <p>The raw IME episode stays in memory; only summaries are passed to the profile.
 * No input/selected pair is persisted by this class.</p>
 */
public final class AikoInputProcessMemoryRuntime {
    public static final String BUILD_LINE = "AIKO_PC_BETA_INPUT_MEMORY_U4P";
    /**
     * Gaps between keys of at least this many milliseconds count as hesitations; a 1600 ms gap is
     * counted both here and as very long.
     */
    public static final long HESITATION_GAP_MS = 650L;
    public static final long VERY_LONG_GAP_MS = 1500L;
    public static final long FAST_REPEAT_MS = 260L;

    private final AikoPersonalInputProfile profile;
    private AikoInputEpisode current;

    public AikoInputProcessMemoryRuntime(AikoPersonalInputProfile profile) {
        this.profile = profile == null ? new AikoPersonalInputProfile() : profile;
    }

    public AikoPersonalInputProfile profile() { return profile; }
    public boolean hasActiveEpisode() { return current != null; }

    /**
     * Replaces any open episode without summarizing it, so that episode's events are lost.
     */
    public void beginEpisode(long nowMs) { current = new AikoInputEpisode(nowMs); }

    public void key(long nowMs, String keyLabel, String jamo, String before, String after) {
        ensure(nowMs);
        current.add(AikoInputEvent.key(nowMs, keyLabel, jamo, before, after));
    }

    public void delete(long nowMs, String before, String after) {
        ensure(nowMs);
        current.add(AikoInputEvent.delete(nowMs, before, after));
    }

    public void candidatesShown(long nowMs, AikoRuntimeResponse response) {
        ensure(nowMs);
        String source = primarySource(response);
        int count = response == null ? 0 : response.candidates.size();
        current.add(AikoInputEvent.shown(nowMs, source, count));
    }

    public void candidateSelected(long nowMs, AikoRuntimeCandidate candidate) {
        candidateSelectedSource(nowMs, candidate == null ? "" : candidate.reasonCode);
    }

    public void candidateSelectedSource(long nowMs, String source) {
        ensure(nowMs);
        current.add(AikoInputEvent.selected(nowMs, cleanSource(source)));
    }

    public void candidatesShownSource(long nowMs, String source, int count) {
        ensure(nowMs);
        current.add(AikoInputEvent.shown(nowMs, cleanSource(source), count));
    }

    public void candidatesIgnored(long nowMs, AikoRuntimeResponse response) {
        candidatesIgnoredSource(nowMs, primarySource(response));
    }

    public void candidatesIgnoredSource(long nowMs, String source) {
        ensure(nowMs);
        current.add(AikoInputEvent.ignored(nowMs, cleanSource(source)));
    }

    public void commit(long nowMs) {
        ensure(nowMs);
        current.add(AikoInputEvent.commit(nowMs));
        // The commit event is added before closing, so its time extends the duration of the
        // summarized episode.
        closeEpisode();
    }

    public void closeEpisode() {
        if (current == null) return;
        summarize(current, profile);
        current = null;
    }

    public void discardEpisode() { current = null; }

    /** Raw input/selection pairs are never stored; the attempt is only counted. */
    public boolean attemptToStoreRawPairBlocked(String rawInput, String chosenSurface) {
        profile.noteRawMappingAttemptBlocked();
        return true;
    }

    private void ensure(long nowMs) { if (current == null) beginEpisode(nowMs); }

    private static void summarize(AikoInputEpisode episode, AikoPersonalInputProfile profile) {
        profile.noteClosedEpisode();
        profile.noteEpisodeTiming(
                episode.keyCount(),
                episode.deleteCount(),
                episode.durationMs(),
                episode.totalInterKeyGapMs(),
                episode.interKeyGapSamples(),
                episode.maxInterKeyGapMs(),
                episode.interKeyGapCountAtLeast(HESITATION_GAP_MS),
                episode.interKeyGapCountAtLeast(VERY_LONG_GAP_MS),
                episode.fastRepeatCount(FAST_REPEAT_MS)
        );

        // The shape signature is used three ways: it is stored, it is flagged as a short puzzle
        // when it is two to four consonants alone, and it is scanned for vowel signals.
        String shape = episode.jamoShapeSignature();
        profile.noteShape(shape);
        if (isShortConsonantSkeleton(shape)) profile.noteShortPuzzleEpisode();
        inferVowelDrop(shape, profile);

        // Any delete in the episode marks a revision, and seeing more than three candidates at
        // once marks an over-budget boundary shift.
        if (episode.deleteCount() > 0) profile.noteBoundaryShift("delete_revision");
        String selected = episode.selectedSource();
        if (selected.length() > 0) profile.noteSelectedSource(selected);
        String ignored = episode.ignoredSource();
        if (ignored.length() > 0) profile.noteRejectedSource(ignored);
        if (episode.maxCandidateCountShown() > 3) profile.noteBoundaryShift("candidate_over_budget_seen");
    }

    private static boolean isShortConsonantSkeleton(String shape) {
        // Only exact matches count, so a consonant run with any vowel, digit or other key in it is
        // not a short skeleton.
        return "C-C".equals(shape) || "C-C-C".equals(shape) || "C-C-C-C".equals(shape);
    }

    private static void inferVowelDrop(String shape, AikoPersonalInputProfile profile) {
        if (shape == null) return;
        // Any adjacent consonant pair triggers this, so every short skeleton also records a
        // missing-vowel signal.
        if (shape.indexOf("C-C") >= 0) profile.noteVowelDrop("V_MISSING_BETWEEN_CONSONANTS");
        // The pattern needs hyphens on both sides, so two vowels at the very start or end of the
        // signature do not match it.
        if (shape.startsWith("V-C") || shape.indexOf("-V-V-") >= 0) profile.noteVowelDrop("VOWEL_ORDER_OR_INTRUSION_SIGNAL");
    }

    public static String classifyJamoForProfile(String jamo) {
        if (jamo == null || jamo.length() == 0) return "";
        char ch = jamo.charAt(0);
        // Only the first character is classed, against 19 basic compatibility consonants and then
        // 21 vowels; digits give D, ASCII letters give L, and anything else, such as punctuation,
        // gives S.
        if ("ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".indexOf(ch) >= 0) return "C";
        if ("ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ".indexOf(ch) >= 0) return "V";
        if (Character.isDigit(ch)) return "D";
        if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) return "L";
        return "S";
    }

    public static String primarySource(AikoRuntimeResponse response) {
        if (response == null || response.candidates.isEmpty()) return "";
        return cleanSource(response.candidates.get(0).reasonCode);
    }

    public static String cleanSource(String reasonCode) {
        if (reasonCode == null) return "";
        int p = reasonCode.indexOf(':');
        // Keeps the text before the first colon and at most 48 characters of it, so "dict:xyz"
        // becomes "dict" and a null code becomes empty.
        String s = p >= 0 ? reasonCode.substring(0, p) : reasonCode;
        if (s.length() > 48) s = s.substring(0, 48);
        return s;
    }
}
