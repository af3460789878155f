/*
 * Recognises caret moves caused by the app's own delete-then-insert edit, so they can be told
 * apart from user moves. arm records three expected caret positions and opens a 1500 ms window.
 * consumeIfInternal accepts a collapsed-cursor change only while that window is open and both ends
 * land on those positions.
 */
package com.evvodor.saehangulg1.handwritingpad2.g1r7;

public final class G1R7EditorSelectionGuard {
    private long untilMs;
    private int beforeSelection = -1;
    private int afterDeleteSelection = -1;
    private int finalSelection = -1;

    public synchronized void arm(int beforeStart, int beforeEnd, int deleteChars, int insertChars, long nowMs) {
        int del = Math.max(0, deleteChars);
        int ins = Math.max(0, insertChars);
        // Only a collapsed cursor is tracked: caret 10, delete 3 and insert 5 give 10, 7 and 12. A
        // ranged selection leaves the positions at -1, so nothing is accepted.
        if (beforeStart >= 0 && beforeEnd >= 0 && beforeStart == beforeEnd) {
            beforeSelection = beforeStart;
            afterDeleteSelection = Math.max(0, beforeSelection - del);
            finalSelection = afterDeleteSelection + ins;
        } else {
            beforeSelection = -1;
            afterDeleteSelection = -1;
            finalSelection = -1;
        }
        untilMs = nowMs + 1500L;
    }

    public synchronized void clear() {
        untilMs = 0L;
        beforeSelection = -1;
        afterDeleteSelection = -1;
        finalSelection = -1;
    }

    public synchronized boolean isArmed(long nowMs) {
        if (untilMs <= 0L || nowMs > untilMs) {
            clear();
            return false;
        }
        return true;
    }

    private boolean expected(int pos) {
        return pos >= 0 && (pos == beforeSelection || pos == afterDeleteSelection || pos == finalSelection);
    }

    public synchronized boolean consumeIfInternal(long nowMs, int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd) {
        if (!isArmed(nowMs)) return false;
        if (beforeSelection < 0) return false;
        if (oldSelStart != oldSelEnd || newSelStart != newSelEnd) return false;
        if (oldSelStart == newSelStart && expected(newSelStart)) return true;
        return expected(oldSelStart) && expected(newSelStart);
    }
}
