/*
 * Receives a gesture's trace: begin once, point for each move, then end, flagged when the gesture
 * was cancelled or aborted.
 */
package gartavel.d.common;

/** Optional debug sink for gesture traces. */
public interface DTraceSink {
    void begin(long gestureId, float normalizedX, float normalizedY,
               float physicalX, float physicalY);
    void point(long gestureId, float normalizedX, float normalizedY,
               float physicalX, float physicalY);
    void end(long gestureId, boolean cancelled);
}
