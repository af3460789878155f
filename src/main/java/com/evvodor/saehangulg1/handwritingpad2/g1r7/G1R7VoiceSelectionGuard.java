/*
 * Recognises selection changes caused by the app's own voice insertion during a 1500 ms window
 * after arm, so they are not taken as user moves.
 */
package com.evvodor.saehangulg1.handwritingpad2.g1r7;

public final class G1R7VoiceSelectionGuard {
    private long untilMs;
    private int expectedFinalSelection = -1;
    private int expectedForwardChars;

    public synchronized void arm(int beforeStart, int beforeEnd, int forwardChars, long nowMs) {
        expectedForwardChars = Math.max(0, forwardChars);
        if (beforeStart >= 0 && beforeEnd >= 0) {
            // The insertion point is the lower end of the selection, so start 8, end 4 and 3
            // forward chars expect a caret at 7.
            int cursor = Math.min(beforeStart, beforeEnd);
            expectedFinalSelection = cursor + expectedForwardChars;
        } else {
            expectedFinalSelection = -1;
        }
        untilMs = nowMs + 1500L;
    }

    public synchronized void clear() {
        untilMs = 0L;
        expectedFinalSelection = -1;
        expectedForwardChars = 0;
    }

    public synchronized boolean isArmed(long nowMs) {
        if (untilMs <= 0L || nowMs > untilMs) {
            clear();
            return false;
        }
        return true;
    }

    public synchronized boolean consumeIfInternal(long nowMs, int oldSelStart, int oldSelEnd,
                                                  int newSelStart, int newSelEnd) {
        if (!isArmed(nowMs)) return false;
        // An unchanged selection, ranged or not, is accepted.
        if (oldSelStart == newSelStart && oldSelEnd == newSelEnd) return true;
        if (expectedFinalSelection >= 0 && newSelStart == newSelEnd && newSelStart == expectedFinalSelection) return true;
        // Any collapsed move of exactly the forward count is accepted from wherever it starts.
        // With 3 chars, a move from 20 to 23 counts.
        if (oldSelStart == oldSelEnd && newSelStart == newSelEnd) {
            int movedForward = newSelStart - oldSelStart;
            if (newSelStart >= oldSelStart && movedForward == expectedForwardChars) return true;
        }
        return false;
    }
}
