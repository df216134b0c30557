/*
 * Draws a small read-only preview of a 3×3 unlock pattern. Nodes are numbered 1 to 9 row by row,
 * and each is drawn with the pressed drawable when its digit occurs in the string given to
 * setPath, or with the normal one otherwise. Node size and spacing come from the pressed
 * drawable's intrinsic size, and onMeasure sizes the view to fit the grid exactly.
 */
package com.elvitor.easylife.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.elvitor.easylife.R;

public class LockIndicator extends View {

    // 初始化数据
    private int rowCount = 3; // 九宫格的行
    private int columnCount = 3; // 九宫格的列
    private int nodeWidth = 40; // 一个点的宽
    private int nodeHeight = 40; // 一个点的高
    private int marginX = 5; // 两个点之间的间距
    private int marginY = 5; // 两个点之间的间距
    private int strokeWidth = 3; // 连接线画笔宽度
    private Paint paint = null;
    private String pattern;

    private Drawable normalNode = null;
    private Drawable pressedNode = null;

    /**
     * This constructor loads no drawables, so onDraw draws nothing and onMeasure falls back to the
     * default measurement.
     */
    public LockIndicator(Context context) {
        super(context);
    }

    public LockIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE); // 画线
        normalNode = getResources().getDrawable(
                R.drawable.lock_pattern_node_normal);
        pressedNode = getResources().getDrawable(
                R.drawable.lock_pattern_node_pressed);
        // Gaps are a quarter of the node size, so a 40 px node gives 10 px gaps. Bounds are set
        // once, so each draw only needs to translate the canvas.
        if (pressedNode != null) {
            nodeWidth = pressedNode.getIntrinsicWidth();
            nodeHeight = pressedNode.getIntrinsicHeight();
            marginX = nodeWidth / 4;
            marginY = nodeHeight / 4;
            pressedNode.setBounds(0, 0, nodeWidth, nodeHeight);
            normalNode.setBounds(0, 0, nodeWidth, nodeHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pressedNode == null || normalNode == null) {
            return;
        }
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                paint.setColor(Color.BLACK);
                // Column position uses nodeHeight and marginY, and row position uses nodeWidth and
                // marginX; with 40 px nodes and 10 px gaps, column 2 starts at 2 × 50 = 100 px.
                int x = j * nodeHeight + j * marginY;
                int y = i * nodeWidth + i * marginX;
                canvas.save();
                canvas.translate(x, y);
                // Row-major numbering: row 1, column 2 (zero-based) gives 1 × 3 + 2 + 1 = 6.
                String curNum = String.valueOf(i * columnCount + j + 1);
                // The test is a substring search, so order and repeats in the pattern do not
                // matter; a null or empty pattern draws every node as normal.
                if (!TextUtils.isEmpty(pattern)) {
                    if (pattern.indexOf(curNum) == -1) {
                        normalNode.draw(canvas);
                    } else {
                        pressedNode.draw(canvas);
                    }
                } else {
                    // 如果没经过图案的密码初始化
                    normalNode.draw(canvas);
                }
                canvas.restore();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 设置宽度
        if (pressedNode != null) {
            // Three nodes plus two gaps per side, e.g. 3 × 40 + 10 × 2 = 140 px square, regardless
            // of the parent's measure specs.
            int targetWidth = nodeHeight * columnCount + marginY
                    * (columnCount - 1);
            // 设置高度
            int targetHeight = nodeWidth * rowCount + marginX * (rowCount - 1);
            this.setMeasuredDimension(targetWidth, targetHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * 制定图案密码
     */
    public void setPath(String path) {
        // invalidate schedules a redraw with the new pattern; the size does not change, so no
        // relayout is requested.
        this.pattern = path;
        this.invalidate();
    }
}
