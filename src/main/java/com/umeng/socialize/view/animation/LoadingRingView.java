/*
 * Draws a spinner of dotCount line-segment spokes on a rounded background, with an optional
 * caption beneath. init precomputes the paints, the spoke geometry and a per-spoke color gradient
 * through CircleMath. onDraw then assigns colors by rotating the gradient by offset, so repeated
 * setOffset calls make the colors appear to spin. setOffset only stores the value and posts to the
 * inner handler, which invalidates the view on its looper's thread while holding it weakly.
 */
package com.umeng.socialize.view.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.umeng.socialize.view.gradient.CircleMath;
import com.umeng.socialize.view.gradient.LineSegment;

import java.lang.ref.WeakReference;
import java.util.List;

public final class LoadingRingView extends View {

    private int size;
    private int dotCount;
    private int[] colors;

    private float radius;
    private int totalSize;

    private Paint borderPaint;
    private Paint dotPaint;
    private RectF bounds;
    private List<LineSegment> dots;
    private int offset;
    private Handler handler;
    private String text;
    private Paint textPaint;
    private boolean hasText;
    private int textWidth;
    private int textHeight;
    private int padding;

    public LoadingRingView(Context context, int size,
                           int backgroundColor, float backgroundAlpha,
                           float radius, int dotWidth, int dotCount, float dotAlpha,
                           float outerPercent, float innerPercent,
                           int fromColor, int toColor,
                           String text, float fontSize,
                           int fontColor,float fontAlpha, int padding,boolean hasText){
        super(context);
        this.handler = new InvalidateHandler(this);
        this.padding = padding;
        init(size, backgroundColor, backgroundAlpha,
                radius, dotWidth, dotCount, dotAlpha,
                outerPercent, innerPercent, fromColor, toColor,
                text,fontSize,fontColor,fontAlpha,hasText);
    }


    private void init(int size, int backgroundColor, float backgroundAlpha,
                      float radius, int dotWidth, int dotCount, float dotAlpha,
                      float outerPercent, float innerPercent,
                      int fromColor, int toColor,
                      String text, float fontSize,
                      int fontColor,float fontAlpha,boolean hasText) {
        this.hasText = hasText;
        // Text is drawn only when the flag is set and the text is non-empty.
        if(text==null||text.length()==0||!hasText){
            this.hasText = false;
        }
        this.size = size;
        this.dotCount = dotCount;
        this.radius = radius;
        this.borderPaint = new Paint();
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setColor(backgroundColor);
        this.borderPaint.setAlpha((int) (backgroundAlpha * 255));
        this.dotPaint = new Paint();
        this.dotPaint.setAntiAlias(true);
        this.dotPaint.setStrokeWidth(dotWidth);
        this.dotPaint.setStrokeCap(Paint.Cap.ROUND);
        // Text is measured whenever it is non-empty, even if hasText is false, so textHeight and
        // padding still feed the height below; with no text, padding is zeroed and textHeight
        // stays 0.
        if(text!=null&&text.length()!=0){
            this.text = text;
            this.textPaint = new Paint();
            this.textPaint.setAntiAlias(true);
            this.textPaint.setColor(fontColor);
            this.textPaint.setAlpha((int) (fontAlpha * 255));
            this.textPaint.setTextSize(fontSize);
            Rect bounds = new Rect();
            this.textPaint.getTextBounds(text, 0, text.length(), bounds);
            this.textHeight = (bounds.bottom-bounds.top);
            this.textWidth = bounds.right-bounds.left;
        }else{
            this.padding = 0;
        }

        if(this.hasText){
            // With text, the background becomes a square of side size+textHeight+padding, and
            // totalSize, the width used for centering, grows to match; size 100, text height 20
            // and padding 10 give 130.
            this.bounds = new RectF(0, 0, size+this.textHeight+this.padding, size+this.textHeight+this.padding);
            totalSize = size + this.textHeight+padding;
        }else{
            this.bounds = new RectF(0, 0, size, size+this.textHeight+this.padding);
            totalSize = size;
        }
        final CircleMath math = new CircleMath(dotCount);
        // Spokes are evenly spaced around a center at (totalSize/2, size/2). Their ends sit (size
        // - size*outerPercent)/2 and size*innerPercent/2 from that center, so size 100 with 0.2
        // and 0.5 puts the ends at 40 and 25.
        this.dots = math.computeLinePoints(size, (int) (size * outerPercent), (int) (size * innerPercent), dotCount, totalSize);
        // Builds one gradient color per spoke, each with alpha dotAlpha*255.
        this.colors = math.computeGradient(fromColor, toColor, dotCount, (int) (dotAlpha * 255));
    }

    public void setOffset(int offset) {
        this.offset = offset;
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Matches the sizes chosen in init and ignores the parent's specs.
        if(hasText){
            this.setMeasuredDimension(size+this.textHeight+padding, size+this.textHeight+padding);
        }else{
            this.setMeasuredDimension(size, size+this.textHeight+padding);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawRoundRect(bounds, radius, radius, borderPaint);
        for (int i = 0; i < dotCount; i++) {
            final LineSegment dot = dots.get(i);
            // Shifts which gradient color each spoke gets: with 8 dots and offset 3, spoke 0 takes
            // colors[3] and spoke 5 takes colors[0]. Java's % keeps the sign, so offset must be
            // non-negative.
            int offset = (i + this.offset) % dotCount;
            dotPaint.setColor(colors[offset]);
            canvas.drawLine(dot.startX(), dot.startY(), dot.endX(), dot.endY(), dotPaint);
        }
        if(hasText){
            // Centers the text horizontally within totalSize using integer division and puts its
            // baseline at y = size, just below the spokes' square.
            canvas.drawText(text, totalSize/2-textWidth/2, size, textPaint);
        }
    }

    private static class InvalidateHandler extends Handler {

        WeakReference<LoadingRingView> viewRef;

        public InvalidateHandler(LoadingRingView view) {
            super();
            viewRef = new WeakReference<LoadingRingView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            LoadingRingView view = viewRef.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }
}
