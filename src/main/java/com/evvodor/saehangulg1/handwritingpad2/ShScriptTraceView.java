/*
 * Draws the current touch stroke as a rounded blue polyline with a dot at the latest point, and
 * hides it a fixed delay after the stroke ends. beginStroke, addStrokePoint and finishStroke
 * update the shared path and last point, then request a redraw. clearRunnable, posted on a
 * main-thread handler, performs the hide, and starting a new stroke cancels a pending hide so an
 * old timer cannot erase it.
 */
package com.evvodor.saehangulg1.handwritingpad2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A short-lived local trace used only by the sammoeum pad.
 *
 * The view shows every stroke immediately and removes it TRACE_HOLD_MS after
 * the stroke finishes.
 */
public final class ShScriptTraceView extends View {

    public static final String BUILD_ID = "GARTAVEL-G2-SAMMOEUM-HANDWRITING-R1-TRACE";
    private static final long TRACE_HOLD_MS = 420L;

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint touchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path strokePath = new Path();
    /**
     * The handler is bound to the main looper, so the delayed clear runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clearRunnable = new Runnable() {
        @Override public void run() { clearNow(); }
    };

    private boolean visible;
    private boolean hasMovement;
    private float lastX;
    private float lastY;

    public ShScriptTraceView(Context context, float strokeWidthPx) {
        super(context);
        // Stroke width is at least 2 px.
        float width = Math.max(2f, strokeWidthPx);
        strokePaint.setColor(Color.rgb(23, 113, 210));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(width);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        touchPaint.setColor(Color.rgb(23, 113, 210));
        touchPaint.setStyle(Paint.Style.FILL);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void beginStroke(float x, float y) {
        handler.removeCallbacks(clearRunnable);
        strokePath.reset();
        strokePath.moveTo(x, y);
        lastX = x;
        lastY = y;
        hasMovement = false;
        visible = true;
        invalidate();
    }

    public void addStrokePoint(float x, float y) {
        // A point that arrives after the trace was cleared starts a new stroke there, instead of
        // drawing a line from the old path.
        if (!visible) { beginStroke(x, y); return; }
        strokePath.lineTo(x, y);
        lastX = x;
        lastY = y;
        hasMovement = true;
        invalidate();
    }

    public void finishStroke(float x, float y) {
        addStrokePoint(x, y);
        handler.removeCallbacks(clearRunnable);
        // Any earlier pending clear is removed first, so the trace stays for TRACE_HOLD_MS after
        // the latest finish.
        handler.postDelayed(clearRunnable, TRACE_HOLD_MS);
    }

    public void clearNow() {
        handler.removeCallbacks(clearRunnable);
        strokePath.reset();
        visible = false;
        hasMovement = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!visible) return;
        // Until the finger moves, only the dot is drawn. Its radius is 0.72 of the stroke width,
        // for example 3.6 px for a 5 px stroke.
        if (hasMovement) canvas.drawPath(strokePath, strokePaint);
        canvas.drawCircle(lastX, lastY, strokePaint.getStrokeWidth() * 0.72f, touchPaint);
    }
}
