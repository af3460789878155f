/*
 * Decides when corrections may act: token repair only after a token is finalized, sentence advice
 * only on user request, and async results only while they are still current.
 */
package com.evvodor.aiko.runtime;

/**
 * Behavior locks:
 * - 조합 중에는 어떤 개입도 하지 않는다.
 * - 토큰 교정은 토큰 확정 후에만, 문장 제안은 사용자 요청 시에만 허용한다.
 * - 보호된 정상 표면형은 교정 대상이 아니다.
 * - 비동기 결과는 요청 당시 상태가 그대로 남았을 때만 반영한다.
 */
public final class AikokStableBehaviorPolicy {
    public enum Phase {
        COMPOSING,
        TOKEN_FINALIZED,
        SENTENCE_USER_REQUEST
    }

    private AikokStableBehaviorPolicy() {}

    public static boolean allowTokenRepair(Phase phase, String token) {
        if (phase != Phase.TOKEN_FINALIZED) return false;
        // Tokens shorter than two characters after trimming are never repaired, and the protection
        // check uses the trimmed text.
        if (token == null || token.trim().length() < 2) return false;
        return !AikokLemmaLexiconBase.isProtectedNormalSurface(token.trim());
    }

    public static boolean allowSentenceAdvice(Phase phase) {
        return phase == Phase.SENTENCE_USER_REQUEST;
    }

    public static boolean acceptAsyncResult(long requestSeq, long latestSeq, String expectedOriginal, String visibleOriginal) {
        if (requestSeq != latestSeq) return false;
        // A null original and an empty one count as equal.
        String expected = expectedOriginal == null ? "" : expectedOriginal;
        String visible = visibleOriginal == null ? "" : visibleOriginal;
        return expected.equals(visible);
    }
}
