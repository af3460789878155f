/*
 * Scores a piece of typed text, plus the name of the app package it is typed into, against fixed
 * hint lists and maps the score to one of four depths. assess lowercases and trims the input, then
 * checks which lists hit. It adds points per list and for certain combinations, then picks a depth
 * from score thresholds. The returned Assessment keeps the depth, the score, whether the package
 * looked like an AI app, and the reasons, which badge and explanationKo turn into a short label.
 */
package com.evvodor.aiko.adaptive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Aiko adaptive intent-density gate.
 *
 * Scores the input text by keyword hints and maps the score to a depth.
 */
public final class AikoAdaptiveIntentRouter {
    /**
     * Ordered from least to most scrutiny; assess picks INSTANT below 3, MEDIUM from 3, HIGH from
     * 6 and WORK from 10.
     */
    public enum Depth {
        INSTANT,
        MEDIUM,
        HIGH,
        WORK
    }

    public static final class Assessment {
        public final Depth depth;
        public final int score;
        public final boolean aiSurface;
        public final List<String> reasons;

        Assessment(Depth depth, int score, boolean aiSurface, List<String> reasons) {
            // A null depth falls back to INSTANT and a negative score is raised to 0, so badge and
            // explanationKo never switch on null.
            this.depth = depth == null ? Depth.INSTANT : depth;
            this.score = Math.max(0, score);
            this.aiSurface = aiSurface;
            // Copies the list before wrapping it, so later changes to the list assess built do not
            // reach the assessment.
            this.reasons = Collections.unmodifiableList(new ArrayList<String>(reasons));
        }

        public String badge() {
            switch (depth) {
                case WORK:
                    return "AIKO W";
                case HIGH:
                    return "AIKO H";
                case MEDIUM:
                    return "AIKO M";
                case INSTANT:
                default:
                    return "AIKO I";
            }
        }

        public String explanationKo() {
            String level;
            switch (depth) {
                case WORK:
                    level = "실행·완료조건 확인";
                    break;
                case HIGH:
                    level = "범위·보존 확인";
                    break;
                case MEDIUM:
                    level = "의도 확인";
                    break;
                case INSTANT:
                default:
                    level = "일반 입력";
                    break;
            }
            if (reasons.isEmpty()) {
                return badge() + " — " + level;
            }
            StringBuilder b = new StringBuilder(badge()).append(" — ").append(level).append(" (");
            // Only the first three reasons appear in the text, joined by a middle dot; any further
            // reasons stay in the reasons list.
            for (int i = 0; i < reasons.size() && i < 3; i++) {
                if (i > 0) b.append(" · ");
                b.append(reasons.get(i));
            }
            return b.append(')').toString();
        }
    }

    private static final String[] AI_PACKAGE_HINTS = {
            "openai", "chatgpt", "anthropic", "claude", "gemini", "copilot", "perplexity"
    };

    private static final String[] COMMAND_HINTS = {
            "해줘", "해 줘", "해봐", "해 봐", "고쳐", "수정", "작성", "만들", "검토", "분석", "비교",
            "찾아", "조사", "정리", "연결", "바꿔", "변경", "검증", "확인", "계획", "설계", "도킹"
    };

    private static final String[] SCOPE_HINTS = {
            "이것만", "이것 만", "여기만", "부분만", "전부", "전체", "모두", "범위",
            "나머지", "이전 것", "이전판", "부모판"
    };

    private static final String[] PRESERVE_HINTS = {
            "보존", "유지", "건드리지", "바꾸지 마", "변경하지 마", "그대로", "원본", "회귀",
            "금지", "제외", "잠그"
    };

    private static final String[] EXECUTION_HINTS = {
            "빌드", "apk", "zip", "파일", "설치", "실행", "배포", "업로드", "보내", "전송",
            "삭제", "저장", "적용", "반영"
    };

    private static final String[] AMBIGUITY_HINTS = {
            "이거", "그거", "저거", "이것", "그것", "저것", "아까", "전에", "지난번",
            "하던 것", "그대로 해"
    };

    private AikoAdaptiveIntentRouter() {}

    /**
     * Null package or text counts as empty. Example: text containing 빌드해줘 and 전부 hits the command
     * list (through 해줘), the scope list and the execution list for 2+2+2, plus 2 for command with
     * execution, giving 8 and so HIGH.
     */
    public static Assessment assess(String packageName, String text, boolean analysisAllowed) {
        ArrayList<String> reasons = new ArrayList<String>();
        // With analysisAllowed false no text is examined: the result is INSTANT, score 0,
        // aiSurface false, with one reason.
        if (!analysisAllowed) {
            reasons.add("보호 입력란");
            return new Assessment(Depth.INSTANT, 0, false, reasons);
        }
        // Lowercasing with Locale.ROOT only affects Latin text such as package names, apk and zip;
        // the text is trimmed before the length check below.
        String pkg = safe(packageName).toLowerCase(Locale.ROOT);
        String t = safe(text).trim();
        String lower = t.toLowerCase(Locale.ROOT);
        // A substring match, so any package name containing one of these words counts.
        boolean aiSurface = containsAny(pkg, AI_PACKAGE_HINTS);
        int score = 0;

        if (aiSurface) {
            score += 1;
            reasons.add("AI 입력환경");
        }

        int commandHits = hitCount(lower, COMMAND_HINTS);
        int scopeHits = hitCount(lower, SCOPE_HINTS);
        int preserveHits = hitCount(lower, PRESERVE_HINTS);
        int executionHits = hitCount(lower, EXECUTION_HINTS);
        int ambiguityHits = hitCount(lower, AMBIGUITY_HINTS);

        if (commandHits > 0) {
            score += 2;
            reasons.add("작업지시");
        }
        if (scopeHits > 0) {
            score += 2;
            reasons.add("작업범위");
        }
        if (preserveHits > 0) {
            score += 2;
            reasons.add("보존조건");
        }
        if (executionHits > 0) {
            score += 2;
            reasons.add("실행행위");
        }
        // Ambiguous references score only when a command hint is also present.
        if (ambiguityHits > 0 && commandHits > 0) {
            score += 1;
            reasons.add("지시대상 모호성");
        }
        if (t.length() >= 80) {
            score += 1;
            reasons.add("긴 지시");
        }
        // These combination bonuses add points without adding a reason; the highest reachable
        // score is 15.
        if (commandHits > 0 && executionHits > 0) score += 2;
        if (scopeHits > 0 && preserveHits > 0) score += 1;
        if (executionHits >= 2) score += 1;

        Depth depth;
        if (score >= 10) depth = Depth.WORK;
        else if (score >= 6) depth = Depth.HIGH;
        else if (score >= 3) depth = Depth.MEDIUM;
        else depth = Depth.INSTANT;
        return new Assessment(depth, score, aiSurface, reasons);
    }

    private static int hitCount(String text, String[] hints) {
        int n = 0;
        // Counts distinct hints found, not occurrences, so a hint repeated five times still adds
        // one.
        for (String hint : hints) if (text.contains(hint)) n += 1;
        return n;
    }

    private static boolean containsAny(String text, String[] hints) {
        for (String hint : hints) if (text.contains(hint)) return true;
        return false;
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
