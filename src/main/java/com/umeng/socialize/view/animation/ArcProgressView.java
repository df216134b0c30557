/*
 * Draws a fixed-size square progress indicator: a rounded background, a stroked ring and a filled
 * wedge whose sweep in degrees is the current progress. Paints and rectangles are built once in
 * the constructor, so onDraw only issues draw calls. setProgress stores the value and posts a
 * message, and the inner handler then invalidates the view on the thread whose looper created that
 * handler.
 */
package com.umeng.socialize.view.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

public final class ArcProgressView extends View {

    private int size;

    private float cornerRadius;

    private Paint backgroundPaint;
    private Paint ringPaint;
    private Paint progressPaint;

    private RectF outerBounds;
    private RectF arcBounds;

    private float innerRatio;

    private float progress;

    private Handler handler;

    public ArcProgressView(Context context, int size,
                           int backgroundColor, float backgroundAlpha,
                           float cornerRadius,
                           float ringRatio, float progressRatio, int sideSize,
                           int ringColor, float ringAlpha,
                           int progressColor, float progressAlpha) {
        super(context);

        this.handler = new InvalidateHandler(this);

        this.size = size;
        this.cornerRadius = cornerRadius;
        this.innerRatio = ringRatio;

        this.outerBounds = new RectF(0, 0, size, size);
        // Insets each side by size*(progressRatio+ringRatio)/2; size 100 with ratios 0.1 and 0.2
        // gives an inset of 15 and bounds 15..85.
        this.arcBounds = new RectF(
                0 + size * (progressRatio + innerRatio) / 2f,
                0 + size * (progressRatio + innerRatio) / 2f,
                size - size * (progressRatio + innerRatio) / 2f,
                size - size * (progressRatio + innerRatio) / 2f);

        this.backgroundPaint = new Paint();
        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setColor(backgroundColor);
        // Alphas are fractions in 0..1 scaled to 0..255 and truncated, so 0.5 becomes 127.
        this.backgroundPaint.setAlpha((int) (backgroundAlpha * 255));

        this.ringPaint = new Paint();
        this.ringPaint.setAntiAlias(true);
        this.ringPaint.setStrokeWidth(sideSize);
        this.ringPaint.setColor(ringColor);
        this.ringPaint.setAlpha((int) (ringAlpha * 255));
        this.ringPaint.setStyle(Paint.Style.STROKE);

        this.progressPaint = new Paint();
        this.progressPaint.setAntiAlias(true);
        this.progressPaint.setColor(progressColor);
        this.progressPaint.setAlpha((int) (progressAlpha * 255));
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // Posting instead of invalidating directly lets callers on other threads update progress.
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always reports a size-by-size square.
        this.setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(outerBounds, cornerRadius, cornerRadius, backgroundPaint);
        // The ring radius is size*(1-ringRatio)/2, e.g. 40 for size 100 and ratio 0.2.
        canvas.drawCircle(size / 2, size / 2, size * (1 - innerRatio) / 2, ringPaint);
        Log.d("23232", "--" + progress);
        // Starts at -90 degrees so the wedge grows clockwise from the top; useCenter true closes
        // it into a pie slice, which becomes a full disc at 360.
        canvas.drawArc(arcBounds, -90, progress, true, progressPaint);
    }

    private static class InvalidateHandler extends Handler {

        /**
         * Held weakly so a queued message does not keep the view alive; if the view has been
         * collected, the message is skipped.
         */
        WeakReference<ArcProgressView> viewRef;

        public InvalidateHandler(ArcProgressView view) {
            super();
            viewRef = new WeakReference<ArcProgressView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ArcProgressView view = viewRef.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }
}
