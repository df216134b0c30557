/*
 * Shows one bitmap at a time from a caller-supplied list, scaled into a fixed size-by-size square.
 * Stepping the animation means calling setFrameIndex, which stores the index and posts a message
 * so the weakly holding handler invalidates the view on its looper's thread.
 */
package com.umeng.socialize.view.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

public class FrameAnimView extends View {

    private int frameIndex = 0;
    private RectF bounds;

    private Handler handler;

    private List<Bitmap> bitmaps;

    private int size;

    public FrameAnimView(Context context,int size, List<Bitmap> bitmaps) {
        super(context);
        handler = new InvalidateHandler(this);
        this.size = size;
        bounds = new RectF(0, 0, size, size);
        this.bitmaps = bitmaps;
    }

    /**
     * The index must lie within the list, because onDraw looks it up with no bounds check.
     */
    public void setFrameIndex(int index) {
        this.frameIndex = index;
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d("23232", "draw");
        // A null source rectangle draws the whole bitmap, scaled to fill bounds.
        canvas.drawBitmap(bitmaps.get(frameIndex), null, bounds, null);
    }

    private static class InvalidateHandler extends Handler {

        WeakReference<FrameAnimView> viewRef;

        public InvalidateHandler(FrameAnimView view) {
            super();
            viewRef = new WeakReference<FrameAnimView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            FrameAnimView view = viewRef.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }
}
