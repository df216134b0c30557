/*
 * Shows a bitmap through one Matrix that the user pinches, double-taps and drags, while the crop
 * square stays covered by the image. The first layout that has a drawable and a non-zero size fits
 * the shorter image side to the square. Later layouts keep the user's zoom unless the size changed
 * or a new bitmap was set. Each gesture changes imageMatrix, keepClipCovered then shifts the image
 * back over the square, and setImageMatrix shows the result. clip() renders the view and cuts out
 * the square.
 */
package com.elvitor.easylife.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 头像裁剪用的可缩放图片控件。图片可以双指缩放、拖动、双击放大，并始终铺满中间的正方形裁剪框；
 * 裁剪框左右边距由setHorizontalPadding设定，与ClipBorderView一致。
 */
public class ZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {

    // 最大放大倍数（相对初始铺满裁剪框的比例）
    private static final float MAX_SCALE_FACTOR = 4.0f;
    /**
     * Double tap toggles between initScale and this multiple of it, e.g. between 0.75 and 1.5.
     */
    private static final float DOUBLE_TAP_SCALE_FACTOR = 2.0f;

    /**
     * The only transform of the image; gestures post-multiply onto it, and it shows only after
     * setImageMatrix.
     */
    private final Matrix imageMatrix = new Matrix();
    /**
     * Reused by getScale so reading the scale does not allocate on every touch event.
     */
    private final float[] matrixValues = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    // 裁剪框左右边距（px）
    private int horizontalPadding;
    // 初始缩放比例，图片刚好铺满裁剪框
    private float initScale = 1.0f;
    /**
     * While true, initMatrix leaves the matrix alone, so layout passes do not undo the user's
     * zoom.
     */
    private boolean initialized = false;

    private float lastX;
    private float lastY;
    /**
     * Pointer count when lastX/lastY were taken; a change re-anchors them so adding or lifting a
     * finger does not make the image jump.
     */
    private int lastPointerCount;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // 双击在初始大小和放大之间切换
                float target = getScale() < initScale * DOUBLE_TAP_SCALE_FACTOR
                        ? initScale * DOUBLE_TAP_SCALE_FACTOR : initScale;
                // Turns the absolute target into a relative factor, e.g. scale 0.9 with target 1.5
                // gives about 1.67.
                float factor = target / getScale();
                // Scaling about the tap point keeps that point fixed; shrinking can uncover the
                // square, hence keepClipCovered.
                imageMatrix.postScale(factor, factor, e.getX(), e.getY());
                keepClipCovered();
                setImageMatrix(imageMatrix);
                return true;
            }
        });
    }

    /**
     * Call before the first layout: a later call does not recompute initScale until the size
     * changes or a new bitmap is set.
     */
    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // 新图片在下次布局时重新计算初始比例
        initialized = false;
        // The layout that follows runs initMatrix again even if the size is unchanged, because
        // initialized is now false.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            initialized = false;
        }
        initMatrix();
    }

    /**
     * Scales the image so that its shorter side just fills the clip square, and centres it.
     */
    private void initMatrix() {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        // No drawable or no size yet: initialized stays false, so the next layout tries again.
        if (initialized || drawable == null || width == 0 || height == 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        int clipSize = getClipSize();
        // The larger ratio makes the shorter side match the square: a 1200x800 image with a 600 px
        // square gives max(0.5, 0.75) = 0.75, i.e. 900x600.
        initScale = Math.max(clipSize * 1.0f / drawableWidth, clipSize * 1.0f / drawableHeight);
        imageMatrix.reset();
        // Centre the unscaled image first; scaling about the view centre then keeps it centred.
        imageMatrix.postTranslate((width - drawableWidth) / 2.0f, (height - drawableHeight) / 2.0f);
        imageMatrix.postScale(initScale, initScale, width / 2.0f, height / 2.0f);
        setImageMatrix(imageMatrix);
        initialized = true;
    }

    private int getClipSize() {
        return Math.max(0, getWidth() - 2 * horizontalPadding);
    }

    /**
     * Negative when the view is shorter than the square.
     */
    private float getVerticalPadding() {
        return (getHeight() - getClipSize()) / 2.0f;
    }

    /**
     * MSCALE_X is the uniform scale because only equal-factor postScale and postTranslate are ever
     * applied.
     */
    private float getScale() {
        imageMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    private RectF getImageRect() {
        RectF rect = new RectF();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            imageMatrix.mapRect(rect);
        }
        return rect;
    }

    /**
     * Moves the image back so that it covers the whole clip square.
     */
    private void keepClipCovered() {
        RectF rect = getImageRect();
        float clipLeft = horizontalPadding;
        float clipRight = getWidth() - horizontalPadding;
        float clipTop = getVerticalPadding();
        float clipBottom = getHeight() - getVerticalPadding();
        float dx = 0;
        float dy = 0;
        // Per axis only one side is corrected, pulling an edge that lies inside the square out to
        // it. This covers the square as long as the scale is at least initScale.
        if (rect.left > clipLeft) {
            dx = clipLeft - rect.left;
        } else if (rect.right < clipRight) {
            dx = clipRight - rect.right;
        }
        if (rect.top > clipTop) {
            dy = clipTop - rect.top;
        } else if (rect.bottom < clipBottom) {
            dy = clipBottom - rect.bottom;
        }
        // Changes the matrix only; the caller applies it.
        imageMatrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (getDrawable() == null) {
            return true;
        }
        float scale = getScale();
        float factor = detector.getScaleFactor();
        // 不小于初始比例（保证铺满裁剪框），不大于最大比例
        if (scale * factor < initScale) {
            factor = initScale / scale;
        }
        if (scale * factor > initScale * MAX_SCALE_FACTOR) {
            factor = initScale * MAX_SCALE_FACTOR / scale;
        }
        imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        keepClipCovered();
        setImageMatrix(imageMatrix);
        return true;
    }

    /**
     * Returning true starts the gesture so that onScale calls follow.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An event the gesture detector consumes, such as a double tap, skips the scale detector
        // and the drag.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        scaleDetector.onTouchEvent(event);

        // 多指时取各手指的中心点拖动
        float x = 0;
        float y = 0;
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x = x / pointerCount;
        y = y / pointerCount;
        if (pointerCount != lastPointerCount) {
            lastX = x;
            lastY = y;
            lastPointerCount = pointerCount;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (getDrawable() != null) {
                    // Moves by the centroid's shift, so a pinch also pans as its midpoint moves.
                    imageMatrix.postTranslate(x - lastX, y - lastY);
                    keepClipCovered();
                    setImageMatrix(imageMatrix);
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Forces re-anchoring on the next gesture, even with the same finger count.
                lastPointerCount = 0;
                break;
            default:
                break;
        }
        // Always consumes, so the view keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * Returns what is shown inside the clip square as a new bitmap of the square's size.
     */
    public Bitmap clip() {
        int width = getWidth();
        int height = getHeight();
        // Limits the square to the view height: with padding 40, a square of 600 limited to 500
        // gives x = 40 + 50 = 90 below.
        int clipSize = Math.min(getClipSize(), height);
        if (width == 0 || height == 0 || clipSize == 0) {
            return null;
        }
        // The view is drawn as it appears on screen, matrix included.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        Bitmap clipped = Bitmap.createBitmap(bitmap, horizontalPadding + (getClipSize() - clipSize) / 2,
                (height - clipSize) / 2, clipSize, clipSize);
        // createBitmap may return its source, which is then the result and must stay.
        if (clipped != bitmap) {
            bitmap.recycle();
        }
        return clipped;
    }
}
