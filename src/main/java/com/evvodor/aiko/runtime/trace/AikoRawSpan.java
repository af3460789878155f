/* A span [start, end) of the raw input and the raw text it covers. */
package com.evvodor.aiko.runtime.trace;

public final class AikoRawSpan {
    public final int start;
    public final int end;
    public final String rawText;

    public AikoRawSpan(int start, int end, String rawText) {
        this.start = start;
        this.end = end;
        this.rawText = rawText == null ? "" : rawText;
    }
}
