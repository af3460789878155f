/*
 * Accepts every trace call and does nothing; DCommonEngine uses it as the sink when tracing is off
 * or no sink is given.
 */
package gartavel.d.common;

public final class DNoOpTraceSink implements DTraceSink {
    @Override public void begin(long gestureId, float normalizedX, float normalizedY, float physicalX, float physicalY) { }
    @Override public void point(long gestureId, float normalizedX, float normalizedY, float physicalX, float physicalY) { }
    @Override public void end(long gestureId, boolean cancelled) { }
}
