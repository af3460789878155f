/*
 * Turns keyboard-style input calls and gesture coordinates into DeltaEvent objects and forwards
 * each one to a single DeltaInputPort, returning that port's DeltaResult unchanged. Vowel strings
 * are sorted by exact string match into ARAEA, MEDIAL or TRI_PRIMITIVE events, and anything else
 * is rejected.
 */
package gartavel.delta.adapter;

import static gartavel.delta.adapter.DeltaEvent.Kind.*;

/** 입력을 DeltaEvent로 바꿔 DeltaInputPort에 전달한다. */
public final class DeltaTriVowelPort {
    /**
     * Target of every dispatch; the constructor guarantees it is non-null.
     */
    private final DeltaInputPort port;
    public DeltaTriVowelPort(DeltaInputPort port) { if (port==null) throw new IllegalArgumentException("port"); this.port=port; }
    /** ㆍ는 ARAEA, 허용된 단일·복합 모음은 MEDIAL로 보내고 그 외 값은 거부한다. */
    public DeltaResult vowel(String v) {
        // Checked before the medial list so this character becomes ARAEA, never MEDIAL.
        if ("\u318D".equals(v)) return port.dispatch(DeltaEvent.semantic(ARAEA,v));
        if ("\u3163".equals(v)||"\u3161".equals(v)||"\u314F".equals(v)||"\u3153".equals(v)||"\u3157".equals(v)||"\u315C".equals(v)||"\u3151".equals(v)||"\u3155".equals(v)||"\u315B".equals(v)||"\u3160".equals(v)||"\u3150".equals(v)||"\u3152".equals(v)||"\u3154".equals(v)||"\u3156".equals(v)||"\u3158".equals(v)||"\u315D".equals(v)||"\u3159".equals(v)||"\u315E".equals(v)||"\u315A".equals(v)||"\u315F".equals(v)||"\u3162".equals(v)) return port.dispatch(DeltaEvent.semantic(MEDIAL,v));
        // Null also lands here, because calling equals on a literal with null returns false.
        throw new IllegalArgumentException(v);
    }
    /** 3개 기본 모음만 TRI_PRIMITIVE로 보내고 나머지는 vowel()로 넘긴다. */
    public DeltaResult primitive(String v) { if("\u3163".equals(v)||"\u318D".equals(v)||"\u3161".equals(v)) return port.dispatch(DeltaEvent.semantic(TRI_PRIMITIVE,v)); return vowel(v); }
    /**
     * Unlike vowels, consonant text is passed through without any check.
     */
    public DeltaResult consonant(String c) { return port.dispatch(DeltaEvent.semantic(CONSONANT,c)); }
    /**
     * Backspace carries an empty payload.
     */
    public DeltaResult backspace() { return port.dispatch(DeltaEvent.semantic(BACKSPACE,"")); }
    public DeltaResult boundary(String reason) { return port.dispatch(DeltaEvent.semantic(BOUNDARY,reason)); }
    public DeltaResult boundary() { return boundary("BOUNDARY"); }
    /** 제스처 좌표를 point event로 전달한다. */
    public DeltaResult begin(float x,float y,float rx,float ry){return port.dispatch(DeltaEvent.point(GESTURE_BEGIN,x,y,rx,ry));}
    /**
     * The four gesture methods differ only in event kind.
     */
    public DeltaResult point(float x,float y,float rx,float ry){return port.dispatch(DeltaEvent.point(GESTURE_POINT,x,y,rx,ry));}
    public DeltaResult end(float x,float y,float rx,float ry){return port.dispatch(DeltaEvent.point(GESTURE_END,x,y,rx,ry));}
    public DeltaResult cancel(float x,float y,float rx,float ry){return port.dispatch(DeltaEvent.point(GESTURE_CANCEL,x,y,rx,ry));}
}
