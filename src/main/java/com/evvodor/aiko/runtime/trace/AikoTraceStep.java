/*
 * Immutable record of one trace step: the stage and rule that turned beforeText into afterText
 * over a raw source span, with its risk and confidence scores; every null string becomes empty.
 */
package com.evvodor.aiko.runtime.trace;

/**
 * 표면 텍스트 → rawInput 역추적 단계.
 */
public final class AikoTraceStep {
    public final String stage;
    public final AikoRawSpan sourceSpan;
    public final String beforeText;
    public final String afterText;
    public final String ruleId;
    public final int risk;
    public final int confidence;

    public AikoTraceStep(
            String stage,
            AikoRawSpan sourceSpan,
            String beforeText,
            String afterText,
            String ruleId,
            int risk,
            int confidence
    ) {
        this.stage = stage == null ? "" : stage;
        // A null span is replaced by a new AikoRawSpan(0, 0, ""), so sourceSpan is never null.
        this.sourceSpan = sourceSpan == null ? new AikoRawSpan(0, 0, "") : sourceSpan;
        this.beforeText = beforeText == null ? "" : beforeText;
        this.afterText = afterText == null ? "" : afterText;
        this.ruleId = ruleId == null ? "" : ruleId;
        this.risk = risk;
        this.confidence = confidence;
    }
}
