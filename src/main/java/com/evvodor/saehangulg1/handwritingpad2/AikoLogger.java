/*
 * Logging hooks for commit, backspace and clear events whose bodies are empty with DEBUG off, so
 * no input text reaches the log, plus a helper that masks text down to its length.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AikoLogger {
    // 추적 로그는 사용자 조합 원문/커밋 원문에 민감할 수 있으므로 기본 비활성화한다.
    public static final boolean DEBUG = false;

    private static final String TAG = "AIKO_LOG";
    private static final SimpleDateFormat FORMAT =
            new SimpleDateFormat("HH:mm:ss.SSS", Locale.KOREA);

    public static void logCommitRaw(String raw, String committedText) {
        // DEBUG=false: 입력 내용이 Logcat에 노출되지 않도록 no-op 처리한다.
    }

    public static void logBackspace(String rawAfter) {
        // DEBUG=false: 조합 원문이 Logcat에 노출되지 않도록 no-op 처리한다.
    }

    public static void logClear() {
        // DEBUG=false: 상태 초기화 로그로 입력 내용을 노출하지 않는다.
    }

    private static String now() {
        return FORMAT.format(new Date());
    }

    /** 사용자 입력 원문 대신 길이만 노출한다. 민감정보/입력내용 로그 유출 방지용. */
    public static String privateText(String s) {
        // For example, "가나다" becomes "<len=3>" and null becomes "<null>", so the text itself is
        // never returned.
        if (s == null) return "<null>";
        return "<len=" + s.length() + ">";
    }
}
