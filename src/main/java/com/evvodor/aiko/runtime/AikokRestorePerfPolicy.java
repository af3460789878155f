package com.evvodor.aiko.runtime;

/** Shared responsiveness thresholds. */
public final class AikokRestorePerfPolicy {
    private AikokRestorePerfPolicy() {}

    /** 백그라운드 index warmup 로그 기준 시간. */
    public static final long BACKGROUND_INDEX_WARMUP_LOG_MS = 600L;

    /** 첫 후보열 표시 목표 시간. */
    public static final long CANDIDATE_VISIBLE_TARGET_MS = 80L;

    /** UI thread dispatch 목표 시간. */
    public static final long UI_THREAD_DISPATCH_TARGET_MS = 8L;

    /** Core scan budget. */
    public static final long CORE_SCAN_BUDGET_MS = 70L;

    /** 후보 처리가 느릴 때 경고할 시간. */
    public static final long CANDIDATE_SLOW_LOG_MS = 120L;

    /** 후보 렌더 hard limit. */
    public static final long CANDIDATE_HARD_RENDER_MS = 180L;

}
