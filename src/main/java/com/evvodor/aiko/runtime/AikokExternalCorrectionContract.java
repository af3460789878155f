/*
 * Holds the shared profile identifier, locale tag and Korean instruction text for external
 * correction providers; instruction() returns a constant prompt asking for only the whole
 * corrected sentence, or the input unchanged.
 */
package com.evvodor.aiko.runtime;

/** Contract shared by optional external correction providers. */
public final class AikokExternalCorrectionContract {
  public static final String PROFILE_VERSION = "AIKO_CORRECTION_PROFILE_R3";
  public static final String LANGUAGE = "ko-KR";
  private AikokExternalCorrectionContract() {}

  public static String instruction() {
    return "입력된 한국어 문장 전체를 문맥에 맞게 교정한다. 오타·잘못 조합된 음절·잘못된 어절·띄어쓰기·조사·어미의 명백한 오류를 함께 고친다. 사용자의 원래 의미와 말투를 최대한 보존하고, 새로운 사실·설명·평가를 추가하지 않는다. 내부 상위 3개 후보는 참고 증거일 뿐이며 그중 하나를 반드시 선택할 필요는 없다. 세 후보에 정답이 없으면 문장 전체 문맥에 맞는 새 교정안을 만들 수 있다. 단순한 문체 취향 때문에 정상 문장을 바꾸지 않는다. 설명·레이블·마크다운 없이 교정된 전체 문장만 반환한다. 교정할 것이 없으면 원문을 그대로 반환한다.";
  }
}
