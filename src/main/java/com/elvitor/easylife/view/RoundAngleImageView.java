/*
 * Clips all drawing of this image view, background included, to a rectangle with 5 dp rounded
 * corners, rebuilding the clip path from the current size on every draw.
 */
package com.elvitor.easylife.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * 圆角ImageView
 */
public class RoundAngleImageView extends ImageView {

    // 圆角半径，单位dp
    private static final float ROUND_RADIUS_DP = 5.0f;

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private float radius;

    public RoundAngleImageView(Context context) {
        super(context);
        init(context);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Converts dp to pixels; at density 3 the corners get a 15 px radius.
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ROUND_RADIUS_DP,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void draw(Canvas canvas) {
        // Clipping in draw rather than onDraw rounds the background as well as the image, since
        // callers set either one.
        bounds.set(0, 0, getWidth(), getHeight());
        // The path is reused, so it is reset first or each frame's rectangle would be added to the
        // previous one.
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // Saving and restoring keeps the clip from affecting anything drawn later on the same
        // canvas.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
