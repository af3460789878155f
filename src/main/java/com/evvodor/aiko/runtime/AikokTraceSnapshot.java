/*
 * Holds one immutable set of typing counters, with every number clamped to zero or more and the
 * two strings bounded by keeping only their tail. Every constructor ends in the string-signal
 * constructor. The with methods return a new copy instead of changing this one, and hasEvidence
 * and auditSummary only read fields.
 */
package com.evvodor.aiko.runtime;

/**
 * Immutable keyboard signal snapshot.
 * This object is safe to pass across threads because it has no mutable API.
 */
public final class AikokTraceSnapshot {
    /**
     * Every count is zero and both strings are empty, so hasEvidence is false.
     */
    public static final AikokTraceSnapshot EMPTY = new AikokTraceSnapshot("", 0, 0, 0L, 0L, 0, 0, false, 0L, "");

    public final String recentJamo;
    public final int keyCount;
    public final int deleteCount;
    public final long averageGapMs;
    public final long maxGapMs;
    public final int fastRepeatCount;
    public final int consonantRunCount;
    public final boolean vowelFirstSignal;
    public final long createdAtMs;
    /**
     * Holds at most the last 8 characters, and residualVowelCount always equals its length.
     */
    public final String residualVowelSignals;
    public final int residualVowelCount;

    public AikokTraceSnapshot(String recentJamo, int keyCount, int deleteCount,
                              long averageGapMs, long maxGapMs, int fastRepeatCount,
                              int consonantRunCount, boolean vowelFirstSignal, long createdAtMs) {
        this(recentJamo, keyCount, deleteCount, averageGapMs, maxGapMs, fastRepeatCount,
                consonantRunCount, vowelFirstSignal, createdAtMs, "");
    }

    public AikokTraceSnapshot(String recentJamo, int keyCount, int deleteCount,
                              long averageGapMs, long maxGapMs, int fastRepeatCount,
                              int consonantRunCount, boolean vowelFirstSignal, long createdAtMs,
                              int residualVowelCount) {
        // The count turns into a string of '?' markers bounded to 0..8; for example 3 gives "???"
        // and 11 gives eight of them.
        this(recentJamo, keyCount, deleteCount, averageGapMs, maxGapMs, fastRepeatCount,
                consonantRunCount, vowelFirstSignal, createdAtMs, repeatMarker(residualVowelCount));
    }

    public AikokTraceSnapshot(String recentJamo, int keyCount, int deleteCount,
                              long averageGapMs, long maxGapMs, int fastRepeatCount,
                              int consonantRunCount, boolean vowelFirstSignal, long createdAtMs,
                              String residualVowelSignals) {
        this.recentJamo = clip(recentJamo, 64);
        this.keyCount = Math.max(0, keyCount);
        this.deleteCount = Math.max(0, deleteCount);
        this.averageGapMs = Math.max(0L, averageGapMs);
        this.maxGapMs = Math.max(0L, maxGapMs);
        this.fastRepeatCount = Math.max(0, fastRepeatCount);
        this.consonantRunCount = Math.max(0, consonantRunCount);
        this.vowelFirstSignal = vowelFirstSignal;
        this.createdAtMs = Math.max(0L, createdAtMs);
        this.residualVowelSignals = clip(residualVowelSignals, 8);
        // Because the count is taken from the clipped string, a count given above 8 or below 0 is
        // not stored as given.
        this.residualVowelCount = this.residualVowelSignals.length();
    }

    /**
     * Replaces any existing signal characters with '?' markers, so only their number survives.
     */
    public AikokTraceSnapshot withResidualVowelCount(int residual) {
        return new AikokTraceSnapshot(recentJamo, keyCount, deleteCount, averageGapMs, maxGapMs,
                fastRepeatCount, consonantRunCount, vowelFirstSignal, createdAtMs, residual);
    }

    public AikokTraceSnapshot withResidualVowelSignals(String signals) {
        return new AikokTraceSnapshot(recentJamo, keyCount, deleteCount, averageGapMs, maxGapMs,
                fastRepeatCount, consonantRunCount, vowelFirstSignal, createdAtMs, signals);
    }

    public boolean hasEvidence() {
        return keyCount > 0 || deleteCount > 0 || recentJamo.length() > 0 || residualVowelCount > 0;
    }

    /**
     * recentJamo and createdAtMs are left out, and the residual signals appear as stored.
     */
    public String auditSummary() {
        return "keys=" + keyCount
                + ",del=" + deleteCount
                + ",avg=" + averageGapMs
                + ",max=" + maxGapMs
                + ",repeat=" + fastRepeatCount
                + ",crun=" + consonantRunCount
                + ",vf=" + vowelFirstSignal
                + ",rv=" + residualVowelCount
                + ",rvs=" + residualVowelSignals;
    }

    /**
     * Keeps the last max characters, so the newest end survives; 70 jamo clipped to 64 keep
     * indexes 6 to 69.
     */
    private static String clip(String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        return s.substring(s.length() - max);
    }

    private static String repeatMarker(int n) {
        int bounded = Math.max(0, Math.min(8, n));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bounded; i++) out.append('?');
        return out.toString();
    }
}
