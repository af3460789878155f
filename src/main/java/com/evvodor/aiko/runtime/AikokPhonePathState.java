/*
 * Holds request counters and lexicon load status shared between threads. Every method synchronizes
 * on the instance, so counter updates and reads stay consistent. A caller tags work with the value
 * returned by a begin method and later checks it with isCurrentLive or isCurrentBoundary, so
 * results from superseded requests can be dropped.
 */
package com.evvodor.aiko.runtime;

/** Memory-only request generation and lexicon-loading state. */
public final class AikokPhonePathState {
    public enum LexiconState { IDLE, LOADING, READY, FAILED }

    private long liveGeneration;
    private long boundaryGeneration;
    private long activeBoundaryGeneration;
    private LexiconState lexiconState = LexiconState.IDLE;
    private String lexiconError = "";

    public synchronized long beginLiveInput() {
        liveGeneration += 1L;
        // New live input drops any active boundary request.
        activeBoundaryGeneration = 0L;
        return liveGeneration;
    }

    public synchronized long currentLiveGeneration() {
        return liveGeneration;
    }

    public synchronized boolean isCurrentLive(long generation) {
        return generation == liveGeneration;
    }

    public synchronized long beginBoundaryRequest() {
        boundaryGeneration += 1L;
        activeBoundaryGeneration = boundaryGeneration;
        // Also advances the live counter, so every live generation issued earlier becomes stale.
        liveGeneration += 1L;
        return activeBoundaryGeneration;
    }

    public synchronized boolean isCurrentBoundary(long generation) {
        // Zero is the "no active boundary" marker and never counts as current.
        return generation != 0L && generation == activeBoundaryGeneration;
    }

    /** Releases the active boundary request if it is still the given generation. */
    public synchronized void clearBoundary(long generation) {
        // Ignores stale generations, so an old request that finishes late cannot release a newer
        // one.
        if (generation == activeBoundaryGeneration) {
            activeBoundaryGeneration = 0L;
        }
    }

    public synchronized void markLexiconLoading() {
        // A reload request leaves READY unchanged and moves every other state to LOADING.
        if (lexiconState != LexiconState.READY) lexiconState = LexiconState.LOADING;
        lexiconError = "";
    }

    public synchronized void markLexiconReady() {
        lexiconState = LexiconState.READY;
        lexiconError = "";
    }

    public synchronized void markLexiconFailed(String error) {
        lexiconState = LexiconState.FAILED;
        // A null error is stored as "UNKNOWN"; any other message is trimmed.
        lexiconError = error == null ? "UNKNOWN" : error.trim();
    }

    public synchronized LexiconState lexiconState() {
        return lexiconState;
    }

    public synchronized boolean isLexiconReady() {
        return lexiconState == LexiconState.READY;
    }

    public synchronized String lexiconError() {
        return lexiconError;
    }

    public synchronized String statusLabel() {
        if (lexiconState == LexiconState.LOADING) return "사전 준비중";
        if (lexiconState == LexiconState.FAILED) return "사전 오류";
        // Only LOADING and FAILED produce a label; IDLE and READY produce an empty string.
        return "";
    }
}
