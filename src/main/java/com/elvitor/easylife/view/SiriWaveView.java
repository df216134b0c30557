/*
 * Draws animated sine-wave lines across the view's width, using XML attributes read once in init.
 * Each onDraw strokes the path built on the previous frame, then rebuilds it with phase advanced
 * by speed, so the waves drift from frame to frame. An endlessly repeating ObjectAnimator feeds
 * setAmplitude, and its invalidate calls keep new frames coming. stopWave and startWave end and
 * restart that animator, while colour and stroke width can be changed later on the shared Paint.
 */
package com.elvitor.easylife.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

import com.elvitor.easylife.R;

public class SiriWaveView extends View {
    /**
     * Number of full sine periods across the view width, since the sine argument runs from 0 to 2π
     * × frequency as x goes from 0 to width.
     */
    private float frequency = 1.5f;
    /**
     * Overwritten in updatePath with the larger of baseAmplitude and idleAmplitude, so with
     * baseAmplitude at 1 the drawn scale is at least 1.
     */
    private float amplitude;
    private float idleAmplitude = 0.0f;
    private int waveCount = 2;
    private float phase;
    private float speed = 0.15f;
    private float phaseOffset = 0.0f;
    /**
     * Largest vertical offset of a wave in pixels, read as a dimension; the default 0 leaves every
     * wave flat on the baseline.
     */
    private float baseHeight;
    /**
     * getHeight() is divided by this to get the baseline, so at 2 the waves sit on the vertical
     * centre.
     */
    private float heightDivisor = 2.0f;
    private float baseAmplitude = 1.0f;
    private Path path;
    private int waveColor;
    private Paint paint;
    ObjectAnimator animator;

    public SiriWaveView(Context context) {
        super(context);

        // In the layout editor init is skipped, so no attributes are read and no animator is
        // started.
        if (!isInEditMode()) {
            init(context, null);
        }
    }

    public SiriWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public SiriWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SiriWaveView);
        // Attribute indices within R.styleable.SiriWaveView
        frequency = a.getFloat(2, frequency);
        idleAmplitude = a.getFloat(4, idleAmplitude);
        speed = a.getFloat(6, speed);
        phaseOffset = a.getFloat(5, phaseOffset);
        baseHeight = a.getDimension(3, baseHeight);
        waveColor = a.getColor(1, waveColor);
        heightDivisor = a.getFloat(7, heightDivisor);
        waveCount = a.getInteger(0, waveCount);

        path = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(waveColor);

        // recycle hands the TypedArray back for reuse, so it has to come after the last read.
        a.recycle();

        ensureAnimating();
    }

    private void ensureAnimating() {
        // The animator is created only once, so later calls at most restart the existing one.
        if (animator == null) {
            // The animator reaches setAmplitude/getAmplitude through an "amplitude" Property.
            // Each animated value calls invalidate, which keeps onDraw running.
            animator = ObjectAnimator.ofFloat(this, new Property<SiriWaveView, Float>(Float.class, "amplitude") {
                @Override
                public Float get(SiriWaveView view) {
                    return view.getAmplitude();
                }

                @Override
                public void set(SiriWaveView view, Float value) {
                    view.setAmplitude(value);
                }
            }, 1.0f);
            // ofFloat with a single value animates from the current getAmplitude result to 1, and
            // endless repeats keep invalidate firing until stopWave.
            animator.setRepeatCount(ValueAnimator.INFINITE);
        }
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing comes before rebuilding, so the first draw strokes an empty path and each phase
        // step appears one frame later.
        canvas.drawPath(path, paint);
        updatePath();
    }

    private void updatePath() {
        path.reset();
        phase += speed;
        // Any value the animator wrote through setAmplitude is replaced here, so the animator
        // drives redraws rather than the drawn height.
        amplitude = Math.max(baseAmplitude, idleAmplitude);
        // Every wave goes into the one path, and the moveTo at x == 0 starts a separate subpath
        // for each.
        for (int i = 0; i < waveCount; i++) {
            final float halfHeight = (float) getHeight() / heightDivisor;
            final float width = (float) getWidth();
            float mid = width / 2.0f;
            // This works out to baseHeight.
            float maxAmplitude = halfHeight - ((halfHeight - baseHeight));

            // Example with waveCount 2: wave 0 has progress 1 and normedAmplitude 1.0 × amplitude,
            // while wave 1 has progress 0.5 and (0.75 − 0.5) = 0.25 × amplitude, so later waves
            // are flatter.
            final float progress = 1.0f - (float) i / waveCount;
            final float normedAmplitude = (1.5f * progress - 0.5f) * amplitude;
            final float multiplier = (float) Math.min(1.0, (progress / 3.0f * 2.0f) + (1.0f / 3.0f));

            for (int x = 0; x < width; x++) {
                // Parabola 1 − ((x − mid)/mid)², which is 1 at the centre and 0 at both edges and
                // pins each wave's ends to the baseline; with width 200, x = 50 gives 0.75.
                float scaling = (float) (-Math.pow(1 / mid * (x - mid), 2) + 1);
                double a = x / width;
                float y = (float) (scaling * maxAmplitude * normedAmplitude * Math.sin(a * 2 * Math.PI * frequency + phase + phaseOffset) + halfHeight);

                if (x == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
        }
    }

    /**
     * The animator calls this on each frame, and the invalidate here schedules the next onDraw.
     */
    private void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
        invalidate();
    }

    private float getAmplitude() {
        return amplitude;
    }

    /**
     * The repeat is stopped but the animator is kept, so startWave can run it again.
     */
    public void stopWave() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.end();
            animator.cancel();
        }
    }

    public void startWave() {
        if (animator != null) {
            animator.start();
        }
    }

    public void setWaveColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
        invalidate();
    }
}
