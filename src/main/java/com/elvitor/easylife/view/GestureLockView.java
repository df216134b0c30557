/*
 * Draws a three-by-three grid of circles and records the order in which a finger passes over them,
 * then turns that order into a digit string when the finger lifts. Touch handling fills
 * selectedPoints, onDraw renders it, and finishInput either compares the string with the password
 * or hands it on. The grid positions only exist after onSizeChanged, so the view must be laid out
 * before a touch can hit any point. After an input ends the path stays visible until the next
 * press clears it, or until setResetDelay clears it, blocking touches meanwhile.
 */
package com.elvitor.easylife.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势密码控件。点按行从左到右编号1-9（与LockIndicator一致），划过的点依次拼成手势字符串。
 * 验证模式下抬手时与密码比较并回调onSuccess/onFailure，设置模式下回调onInputChanged。
 */
public class GestureLockView extends View {

    private static final int ROW_COUNT = 3;
    private static final int COLUMN_COUNT = 3;

    private static final int COLOR_NORMAL = Color.parseColor("#FFFFFF");
    private static final int COLOR_SELECTED = Color.parseColor("#2FA8E1");
    private static final int COLOR_ERROR = Color.parseColor("#F0454C");

    /**
     * Set once in the constructor; together they decide what finishInput does with each finished
     * gesture.
     */
    private final boolean isVerify;
    private final String password;
    private final GestureEvents.GestureCallback callback;

    // 九个点的圆心坐标，下标0对应编号1
    private final float[] pointX = new float[ROW_COUNT * COLUMN_COUNT];
    private final float[] pointY = new float[ROW_COUNT * COLUMN_COUNT];
    /**
     * Both the hit radius and the drawn radius of each circle; zero until the first onSizeChanged.
     */
    private float radius;

    // 已划过的点（下标）
    private final List<Integer> selectedPoints = new ArrayList<Integer>();
    private float touchX;
    private float touchY;
    /**
     * True from a press until lift or cancel; while set, onDraw adds a line from the last point to
     * the finger.
     */
    private boolean drawing = false;
    // 本次输入已结束，轨迹保留到清除为止
    private boolean inputFinished = false;
    // 清除已排期，此时不接受新的输入
    private boolean resetPending = false;
    private boolean showError = false;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Held in a field so setResetDelay and onDetachedFromWindow can cancel this same instance with
     * removeCallbacks.
     */
    private final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            clearPath();
        }
    };

    /**
     * @param isVerify true: each finished input is compared with pwd; false: each finished input
     *                 is reported through onInputChanged
     * @param pwd      the gesture to check against in verify mode
     */
    public GestureLockView(Context context, boolean isVerify, String pwd,
                           GestureEvents.GestureCallback callback) {
        super(context);
        this.isVerify = isVerify;
        this.password = pwd;
        this.callback = callback;

        float density = context.getResources().getDisplayMetrics().density;
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(2 * density);
        dotPaint.setStyle(Paint.Style.FILL);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * 将控件放入容器中，宽度占满容器，高度与宽度相同
     */
    public void setParentView(FrameLayout parent) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parent.addView(this, params);
    }

    /**
     * Clears the drawn gesture after delayMillis (0 clears at once). Until then the finished
     * gesture stays on screen, in red after a failed check, and new touches are ignored.
     */
    public void setResetDelay(long delayMillis) {
        // Cancels any earlier scheduled clear, so only the latest delay counts.
        removeCallbacks(resetRunnable);
        if (delayMillis <= 0) {
            clearPath();
            return;
        }
        resetPending = true;
        postDelayed(resetRunnable, delayMillis);
    }

    private void clearPath() {
        resetPending = false;
        inputFinished = false;
        drawing = false;
        showError = false;
        selectedPoints.clear();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int side = width;
        // With an unspecified height, as inside a scroll container, the view is a square at full
        // width; otherwise it is as tall as allowed up to its width. Example: width 1080 with at
        // most 800 high measures 1080 by 800.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            side = Math.min(width, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, side);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centres a square grid in the view. Example: 1080 by 800 gives side 800, cell 266.7, left
        // 140, top 0, radius 80 and the first centre at (273.3, 133.3).
        int side = Math.min(w, h);
        float cell = side / (float) COLUMN_COUNT;
        float left = (w - side) / 2.0f;
        float top = (h - side) / 2.0f;
        radius = cell * 0.3f;
        for (int row = 0; row < ROW_COUNT; row++) {
            for (int column = 0; column < COLUMN_COUNT; column++) {
                // Row-major index, so row 1, column 2 is index 5, which finishInput writes as
                // digit 6.
                int index = row * COLUMN_COUNT + column;
                pointX[index] = left + cell * (column + 0.5f);
                pointY[index] = top + cell * (row + 0.5f);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int activeColor = showError ? COLOR_ERROR : COLOR_SELECTED;
        // 连线
        if (!selectedPoints.isEmpty()) {
            linePaint.setColor(activeColor);
            for (int i = 1; i < selectedPoints.size(); i++) {
                int from = selectedPoints.get(i - 1);
                int to = selectedPoints.get(i);
                canvas.drawLine(pointX[from], pointY[from], pointX[to], pointY[to], linePaint);
            }
            if (drawing) {
                int last = selectedPoints.get(selectedPoints.size() - 1);
                canvas.drawLine(pointX[last], pointY[last], touchX, touchY, linePaint);
            }
        }
        // 九个点
        for (int i = 0; i < pointX.length; i++) {
            boolean selected = selectedPoints.contains(i);
            int color = selected ? activeColor : COLOR_NORMAL;
            circlePaint.setColor(color);
            canvas.drawCircle(pointX[i], pointY[i], radius, circlePaint);
            if (selected) {
                dotPaint.setColor(color);
                canvas.drawCircle(pointX[i], pointY[i], radius / 3, dotPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 上次的结果还在显示，等待清除
        if (resetPending) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press after a finished input with no clear scheduled wipes the old path first.
                if (inputFinished) {
                    clearPath();
                }
                drawing = true;
                touchX = x;
                touchY = y;
                // A press may land between points; the gesture still starts, and points are added
                // once the finger reaches one.
                addPointAt(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!drawing) {
                    break;
                }
                touchX = x;
                touchY = y;
                addPointAt(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!drawing) {
                    break;
                }
                drawing = false;
                invalidate();
                // A touch that never reached a point ends with no callback and without marking the
                // input finished.
                if (selectedPoints.isEmpty()) {
                    break;
                }
                inputFinished = true;
                finishInput();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Adds the point under (x, y) when it has not been used yet in this input.
     */
    private void addPointAt(float x, float y) {
        for (int i = 0; i < pointX.length; i++) {
            float dx = x - pointX[i];
            float dy = y - pointY[i];
            // Squared distances avoid a square root; each point joins at most once per input, and
            // the first circle containing the touch wins.
            if (dx * dx + dy * dy <= radius * radius && !selectedPoints.contains(i)) {
                selectedPoints.add(i);
                return;
            }
        }
    }

    private void finishInput() {
        StringBuilder code = new StringBuilder();
        for (Integer index : selectedPoints) {
            // Index plus one, so top-left, centre and bottom-right give "159".
            code.append(index + 1);
        }
        // With no callback nothing is reported and the path is never shown as an error.
        if (callback == null) {
            return;
        }
        if (isVerify) {
            if (code.toString().equals(password)) {
                callback.onSuccess();
            } else {
                // Set before the callback so the error colour is already in place while onFailure
                // runs, for example when it calls setResetDelay.
                showError = true;
                invalidate();
                callback.onFailure();
            }
        } else {
            callback.onInputChanged(code.toString());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Keeps a scheduled clear from running after the view has left the window.
        removeCallbacks(resetRunnable);
        super.onDetachedFromWindow();
    }
}
