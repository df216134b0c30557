/*
 * Draws a scanner overlay: the area outside a scan box is darkened, and inside it either a
 * finished result bitmap or an animated box with a moving scan line is shown. The box rectangle
 * and the two bitmaps drawn inside it are built on the first draw and then kept. While no result
 * bitmap is set, each draw schedules the next one after ANIMATION_DELAY, so the line keeps moving.
 * drawViewfinder clears the result and restarts the drawing.
 */
package com.brareza.Zxing.Demo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.elvitor.easylife.R;

public class ViewfinderView extends View {

	private static final int[] ALPHA_TABLE = { 0, 64, 128, 192, 255, 192, 128, 64 };
	private static final long ANIMATION_DELAY = 100L;
	private static final int OPAQUE_ALPHA = 255;

	/**
	 * scanLineY is the current top of the scan line in view coordinates; scanInitialized makes the
	 * first draw place it at frame.top.
	 */
	private boolean scanInitialized = false;
	private int scanLineY;
	/**
	 * Cached scan box, set once by computeFrame and never reset, so its size stays fixed after the
	 * first draw.
	 */
	private Rect frame;
	private Paint paint;
	private Bitmap resultBitmap;
	private int maskColor;
	private int resultColor;
	private int frameColor;

	private int laserColor;
	private Bitmap laserBitmap;
	private Bitmap frameBitmap;
	private int alphaIndex;
	private String hintText = "";

	public ViewfinderView(Context context) {
		super(context);
		init();
	}

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ViewfinderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint = new Paint();
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.viewfinder_mask);
		resultColor = resources.getColor(R.color.result_view);
		frameColor = resources.getColor(R.color.viewfinder_frame);
		laserColor = resources.getColor(R.color.viewfinder_laser);
		alphaIndex = 0;
	}

	/**
	 * Clears any result bitmap and redraws the overlay; Capture calls it when scanning (re)starts.
	 */
	public void drawViewfinder() {
		resultBitmap = null;
		invalidate();
	}

	/**
	 * height is not used: the box is centred horizontally, placed at a fixed top margin, and is
	 * half as tall as it is wide; for width 1080 and a 600 px dimension, left is 240 and the box
	 * is (240, top, 840, top + 300).
	 */
	private Rect computeFrame(int width, int height) {

		if (frame == null) {
			// 二维码、条形码扫描区域布局尺寸
			int frame_width = (int) getResources().getDimension(R.dimen.max_width_twocodescaning);
			// 计算二维码条形码扫描框位置
			int left = (width - frame_width) / 2;
			int top = (int) getResources().getDimension(R.dimen.bar_scan_margin_top);
			frame = new Rect(left, top, left + frame_width, top + frame_width / 2);
		}
		return frame;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The local frame hides the field; after computeFrame it is the cached rectangle.
		Rect frame = computeFrame(canvas.getWidth(), canvas.getHeight());
		if (frame == null) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(26);
			if (hintText != null) {
				canvas.drawText(hintText, canvas.getWidth() / 2 - 150, canvas.getHeight() / 2, paint);
			}
			return;
		}
		// Placing the line here and not in the constructor is needed because the box is only known
		// once there is a canvas size.
		if (!scanInitialized) {
			scanLineY = frame.top;
			scanInitialized = true;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Draw the exterior (i.e. outside the framing rect) darkened
		paint.setColor(resultBitmap != null ? resultColor : maskColor);

		// Four strips cover top, left, right and bottom; the +1 offsets leave column frame.right
		// and row frame.bottom unmasked.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		// No postInvalidateDelayed is made in this branch, so the animation stops while a result
		// is shown.
		if ((resultBitmap != null)) {
			// Draw the opaque result bitmap over the scanning rectangle
			paint.setAlpha(OPAQUE_ALPHA);
			canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
		} else {

			// drawBitmap uses the paint's alpha, which comes from frameColor here and from
			// laserColor for the line.
			paint.setColor(frameColor);
			// Both bitmaps are rendered once at the box size, which is safe to cache because the
			// box never changes.
			if (frameBitmap == null) {
				Drawable frameDrawable = getResources().getDrawable(R.drawable.barcode_scan_box);
				frameBitmap = Bitmap.createBitmap(frame.right - frame.left, frame.bottom - frame.top,
						Bitmap.Config.ARGB_8888);
				Canvas tmpC = new Canvas(frameBitmap);
				frameDrawable.setBounds(0, 0, frame.right - frame.left, frame.bottom - frame.top);
				frameDrawable.draw(tmpC);
			}

			if (laserBitmap == null) {
				Drawable laserDrawable = getResources().getDrawable(R.drawable.barcodescan_line);
				// The laser strip is 20 px tall, which is why the wrap checks below stop at
				// frame.bottom - 20.
				laserBitmap = Bitmap.createBitmap(frame.right - frame.left, 20, Bitmap.Config.ARGB_8888);
				Canvas tmpC = new Canvas(laserBitmap);
				laserDrawable.setBounds(0, 0, frame.right - frame.left, 20);
				laserDrawable.draw(tmpC);
			}
			canvas.drawBitmap(frameBitmap, frame.left, frame.top, paint);
			// The line moves 4 px here and 1 px more below, so 5 px per draw; with top 100 and
			// bottom 400 it wraps back to 100 once it reaches 380, so each sweep takes about 56
			// draws (about 5.6 s).
			scanLineY += 4;
			if (scanLineY >= frame.bottom - 20) {
				scanLineY = frame.top;
			}

			// Draw the moving scan line
			paint.setColor(laserColor);
			alphaIndex = (alphaIndex + 1) % ALPHA_TABLE.length;
			scanLineY++;
			if (scanLineY >= frame.bottom - 20) {
				scanLineY = frame.top;
			}
			canvas.drawBitmap(laserBitmap, frame.left, scanLineY - 1, paint);
			// Request another update at the animation interval, repainting only the frame area,
			// not the entire viewfinder mask.
			postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
		}
	}
}
