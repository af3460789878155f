/*
 * Scans text held before output for phrase patterns and returns them as review issues without
 * changing the text. Each check is a plain substring or regex test that adds at most one issue of
 * its type, and the checks run in a fixed order. An output-confirmation issue is always appended
 * last, so the list is never empty. The result always marks automatic changes as disallowed and a
 * user decision as required.
 */
package com.evvodor.saehangulg1.handwritingpad2.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This contract models the interval after Aikok prompt hold starts and before
 * the user selects output.
 */
public final class AikokPromptHoldFinalReview {

    public enum State {
        PROMPT_HOLD,
        WORD_REVIEW,
        SENTENCE_REVIEW,
        FINAL_LOGIC_REVIEW,
        USER_DECISION,
        COMMIT_OUTPUT,
        CLEAR_HOLD
    }

    public enum Decision {
        KEEP_ORIGINAL,
        APPLY_PARTIAL,
        APPLY_FULL,
        CONTINUE_EDIT,
        COMMIT_OUTPUT
    }

    public enum IssueType {
        TENSE_CONFLICT,
        CONNECTOR_CONFLICT,
        REFERENCE_AMBIGUITY,
        ROLE_CONFLICT,
        REPETITION,
        FLOW_BREAK,
        STYLE_INTENT_PROTECT,
        OUTPUT_CONFIRM
    }

    public static final class ReviewIssue {
        public final IssueType type;
        public final String span;
        public final String message;
        public final String authority;

        public ReviewIssue(IssueType type, String span, String message, String authority) {
            this.type = type;
            this.span = span;
            this.message = message;
            this.authority = authority;
        }

        @Override
        public String toString() {
            return type + "|" + span + "|" + message + "|" + authority;
        }
    }

    public static final class ReviewResult {
        public final String original;
        public final List<ReviewIssue> issues;
        public final boolean autoAllowed;
        public final boolean userDecisionRequired;

        public ReviewResult(String original, List<ReviewIssue> issues) {
            this.original = original;
            // The list is wrapped read-only; the wrapper still reflects the passed list, which
            // review does not touch afterwards.
            this.issues = Collections.unmodifiableList(issues);
            this.autoAllowed = false;
            this.userDecisionRequired = true;
        }
    }

    public ReviewResult review(String promptHoldText) {
        List<ReviewIssue> issues = new ArrayList<ReviewIssue>();
        // Null input is reviewed as empty text and stored as the result's original.
        String text = promptHoldText == null ? "" : promptHoldText;

        // Each branch needs all of its phrases somewhere in the text, in any order and not
        // necessarily in one sentence.
        if ((text.contains("어제") && text.contains("내일") && text.contains("이미"))
                || (text.contains("앞으로") && text.contains("끝냈"))) {
            issues.add(new ReviewIssue(IssueType.TENSE_CONFLICT, "TIME", "시제/시간 표현 충돌 가능성. 원문 의도일 수 있으므로 자동수정하지 않음.", "USER_SELECT"));
        }
        if ((text.contains("하지만") && text.contains("그러므로")) || (text.contains("그러나") && text.contains("그래서"))) {
            issues.add(new ReviewIssue(IssueType.CONNECTOR_CONFLICT, "CONNECTOR", "대조/결론 연결어가 함께 쓰여 흐름 충돌 가능성.", "USER_SELECT"));
        }
        if (text.contains("그것") || text.contains("이것") || text.contains("그 사람")) {
            issues.add(new ReviewIssue(IssueType.REFERENCE_AMBIGUITY, "REFERENCE", "지시어 대상이 불명확할 수 있음.", "USER_SELECT"));
        }
        if (text.contains("자동치환은 금지") && text.contains("사용자가 모르게 자동")) {
            issues.add(new ReviewIssue(IssueType.ROLE_CONFLICT, "CLAIM", "앞뒤 주장 충돌 가능성.", "USER_SELECT"));
        }
        // The backreference matches a run of non-space characters repeated right after whitespace,
        // anywhere in the text, line breaks included. Because the run can end inside a word, "go go"
        // matches and so does "ago go".
        if (text.matches("(?s).*(\\S+)\\s+\\1.*")) {
            issues.add(new ReviewIssue(IssueType.REPETITION, "REPEAT", "같은 표현 반복 가능성.", "USER_SELECT"));
        }
        // This issue is added unconditionally, so text with no findings still yields exactly one
        // issue, of type OUTPUT_CONFIRM.
        issues.add(new ReviewIssue(IssueType.OUTPUT_CONFIRM, "ALL", "출력 전 사용자 확인 필요. 원문 유지/후보 반영/수정 계속/출력 중 선택.", "USER_CONFIRM"));
        return new ReviewResult(text, issues);
    }
}
