/*
 * Spins a six-sector wheel with a frame loop that reposts itself every 16 ms, adding the per-frame
 * step to an ever-growing angle and redrawing. startRotate begins or changes a constant-speed
 * spin; stopAt fixes a target angle and puts the loop into a slowing mode that lands exactly on
 * it. onDraw rotates the sectors by the current angle, and detaching from the window ends the
 * loop.
 */
package com.elvitor.easylife.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 抽奖转盘。startRotate开始匀速转动，stopAt减速后停在指定角度。
 */
public class LuckyPanView extends View {

    // 转盘扇区数与颜色
    private static final int SECTOR_COUNT = 6;
    private static final int[] SECTOR_COLORS = {Color.parseColor("#FFC300"), Color.parseColor("#F17E01")};
    // 每帧间隔（毫秒）
    private static final long FRAME_DELAY = 16;
    // 每级速度对应每帧转过的角度
    private static final float DEGREES_PER_SPEED = 5.0f;
    // 减速时至少再转的角度
    private static final float MIN_STOP_DISTANCE = 360.0f;

    private final Paint sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF panBounds = new RectF();

    // 当前转过的角度（不取模，单调增加）
    private float currentAngle = 0;
    // 每帧转过的角度
    private float speed = 0;
    private boolean rotating = false;
    private boolean stopping = false;
    private float targetAngle = 0;

    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            nextFrame();
        }
    };

    public LuckyPanView(Context context) {
        super(context);
        init();
    }

    public LuckyPanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        sectorPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.parseColor("#FFFFFF"));
        borderPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public boolean isRotating() {
        return rotating;
    }

    /**
     * Starts turning clockwise at speed steps of 5 degrees per frame; it keeps turning until
     * stopAt is called.
     */
    public void startRotate(int speed) {
        this.speed = speed * DEGREES_PER_SPEED;
        stopping = false;
        // Posts the loop only when it is not already running, so repeated calls change the speed
        // without starting a second loop.
        if (!rotating) {
            rotating = true;
            removeCallbacks(frameRunnable);
            postDelayed(frameRunnable, FRAME_DELAY);
        }
    }

    /**
     * Slows the wheel down so that it comes to rest with its rotation at angle degrees (taken
     * modulo 360), after at least one more full turn.
     */
    public void stopAt(Double angle) {
        // Brings the angle into 0 to 360; for example -30 becomes 330.
        float stopAngle = (float) (angle % 360);
        if (stopAngle < 0) {
            stopAngle += 360;
        }
        float current = currentAngle % 360;
        float distance = stopAngle - current;
        if (distance < 0) {
            distance += 360;
        }
        // Example: currentAngle 725 (5 past two turns) and angle 90 give distance 85 and target
        // 725 + 85 + 360 = 1170, which is 90 modulo 360.
        targetAngle = currentAngle + distance + MIN_STOP_DISTANCE;
        stopping = true;
        if (!rotating) {
            rotating = true;
            // Called while still, the wheel starts at one speed level so it has a speed to slow
            // down from.
            if (speed <= 0) {
                speed = DEGREES_PER_SPEED;
            }
            removeCallbacks(frameRunnable);
            postDelayed(frameRunnable, FRAME_DELAY);
        }
    }

    private void nextFrame() {
        if (!rotating) {
            return;
        }
        float step = speed;
        if (stopping) {
            float remaining = targetAngle - currentAngle;
            // 剩余角度越小转得越慢，最慢每帧0.5度
            step = Math.min(speed, Math.max(0.5f, remaining / 20));
            // Example with speed 25: 445 degrees left gives a step of 22.25, 8 left gives 0.5.
            // Once the rest fits in one step the wheel snaps to the target and the loop stops
            // without reposting.
            if (remaining <= step) {
                currentAngle = targetAngle;
                rotating = false;
                stopping = false;
                invalidate();
                return;
            }
        }
        currentAngle += step;
        invalidate();
        postDelayed(frameRunnable, FRAME_DELAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 转盘为正方形
        int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
        // If one dimension measured zero, the other is used for both sides.
        if (side == 0) {
            side = Math.max(getMeasuredWidth(), getMeasuredHeight());
        }
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by the border width so the stroke drawn along the oval stays inside the view.
        float inset = borderPaint.getStrokeWidth();
        panBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        // Canvas arc angles start at three o'clock and run clockwise, so subtracting 90 and half a
        // sweep centres sector 0 on the top when currentAngle is a multiple of 360; each of the
        // six sweeps is 60 degrees.
        float sweep = 360.0f / SECTOR_COUNT;
        // 从正上方开始画第一个扇区
        float start = currentAngle - 90 - sweep / 2;
        for (int i = 0; i < SECTOR_COUNT; i++) {
            // With six sectors and two colours the colours alternate all the way round, across the
            // seam between the last and first sector too.
            sectorPaint.setColor(SECTOR_COLORS[i % SECTOR_COLORS.length]);
            canvas.drawArc(panBounds, start + i * sweep, sweep, true, sectorPaint);
        }
        canvas.drawOval(panBounds, borderPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing rotating as well makes a frame already queued return at once instead of
        // reposting.
        removeCallbacks(frameRunnable);
        rotating = false;
        super.onDetachedFromWindow();
    }
}
