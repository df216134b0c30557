/*
 * Draws an avatar crop overlay. The centred square's side is the view width minus both horizontal
 * paddings, and the area around it is covered by semi-transparent shadow rectangles, with a white
 * 1 dp outline around the square.
 */
package com.elvitor.easylife.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 头像裁剪框：中间的正方形为裁剪区域，四周覆盖半透明阴影。裁剪区域左右边距由setHorizontalPadding设定。
 */
public class ClipBorderView extends View {

    // 阴影颜色与边框颜色
    private static final int SHADOW_COLOR = Color.parseColor("#AA000000");
    private static final int BORDER_COLOR = Color.parseColor("#FFFFFF");

    /**
     * The shadow paint fills and the border paint only strokes, so the crop square stays
     * uncovered.
     */
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 裁剪框左右边距（px）
    private int horizontalPadding;

    public ClipBorderView(Context context) {
        super(context);
        shadowPaint.setColor(SHADOW_COLOR);
        shadowPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(BORDER_COLOR);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke width equals the display density, so it is 1 dp in pixels.
        borderPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    public void setHorizontalPadding(int horizontalPadding) {
        // No invalidate is called, so a new padding shows on the next redraw.
        this.horizontalPadding = horizontalPadding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // For example, width 1080 and padding 60 give a 960 px square; with height 1920 the
        // vertical padding is (1920-960)/2 = 480.
        int clipSize = Math.max(0, width - 2 * horizontalPadding);
        int verticalPadding = (height - clipSize) / 2;

        // 上、下、左、右四块阴影
        canvas.drawRect(0, 0, width, verticalPadding, shadowPaint);
        canvas.drawRect(0, height - verticalPadding, width, height, shadowPaint);
        // The side strips cover only the band between the top and bottom strips, so no shadow area
        // is painted twice and darkened.
        canvas.drawRect(0, verticalPadding, horizontalPadding, height - verticalPadding, shadowPaint);
        canvas.drawRect(width - horizontalPadding, verticalPadding, width, height - verticalPadding, shadowPaint);
        // 裁剪框边线
        canvas.drawRect(horizontalPadding, verticalPadding, width - horizontalPadding,
                height - verticalPadding, borderPaint);
    }
}
