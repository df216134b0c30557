/*
 * A FrameLayout cell that hosts a center-cropped ImageView filling its bounds and implements
 * Checkable. When checked, dispatchDraw paints a translucent black mask over the child and a green
 * circle with a white tick near the top-right corner. setChecked redraws only on a real change,
 * and toggle routes through it. All overlay sizes are derived from the view's current width and
 * height at draw time, so the overlay scales with the cell.
 */
package com.elvitor.easylife.bean.myaccount;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 照片网格的格子：显示缩略图，选中时盖一层半透明遮罩并在右上角画一个勾。
 */
public class PhotoGridItem extends FrameLayout implements Checkable {

	private final ImageView imageView;
	private final Paint maskPaint = new Paint();
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean checked;

	public PhotoGridItem(Context context) {
		super(context);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		maskPaint.setColor(0x66000000);
		circlePaint.setColor(0xFF19AD19);
		tickPaint.setColor(0xFFFFFFFF);
		tickPaint.setStyle(Paint.Style.STROKE);
		tickPaint.setStrokeCap(Paint.Cap.ROUND);
		tickPaint.setStrokeJoin(Paint.Join.ROUND);
		setWillNotDraw(false);
	}

	public void SetBitmap(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			invalidate();
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first so the mask and tick land on top of the thumbnail.
		super.dispatchDraw(canvas);
		if (!checked) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		canvas.drawRect(0, 0, width, height, maskPaint);
		// The radius is an eighth of the shorter side, with the circle inset by 1.4 radii.
		// Example: a 160x120 cell gives radius 15, centre (139, 21) and tick stroke width 3.75.
		float radius = Math.min(width, height) / 8f;
		float cx = width - radius * 1.4f;
		float cy = radius * 1.4f;
		canvas.drawCircle(cx, cy, radius, circlePaint);
		tickPaint.setStrokeWidth(radius / 4f);
		// The path is rebuilt on every draw from radius offsets: it starts left of centre, goes
		// down to just below centre, then rises to the upper right.
		Path tick = new Path();
		tick.moveTo(cx - radius * 0.5f, cy);
		tick.lineTo(cx - radius * 0.1f, cy + radius * 0.4f);
		tick.lineTo(cx + radius * 0.5f, cy - radius * 0.35f);
		canvas.drawPath(tick, tickPaint);
	}
}
