/*
 * Stacks a zoomable image view under a border overlay, both filling the layout, and gives both the
 * same horizontal padding so the border frames the region the image view crops. getClippedBitmap
 * delegates the crop to the image view.
 */
package com.elvitor.easylife.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ClipImageLayout extends RelativeLayout
{

	public ZoomImageView zoomView;
	public ClipBorderView borderView;

	/**
	 * Field initializers run before this body, so the padding converted here is the 20 dp default;
	 * at density 2.0 it becomes 40 px.
	 */
	public ClipImageLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		zoomView = new ZoomImageView(context);
		borderView = new ClipBorderView(context);
		
		android.view.ViewGroup.LayoutParams lp = new LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);

		// Added first, zoomView draws underneath borderView.
		this.addView(zoomView, lp);
		this.addView(borderView, lp);

		// 计算padding的px
		mHorizontalPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, mHorizontalPadding, getResources()
						.getDisplayMetrics());
		zoomView.setHorizontalPadding(mHorizontalPadding);
		borderView.setHorizontalPadding(mHorizontalPadding);
	}
	
	private int mHorizontalPadding = 20;
	
	/**
	 * 对外公布设置边距的方法
	 */
	public void setHorizontalPadding(int mHorizontalPadding)
	{
		// Takes dp like the default and stores pixels; both children get the same value so the
		// border and the crop area stay aligned.
		this.mHorizontalPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, mHorizontalPadding, getResources()
						.getDisplayMetrics());
		zoomView.setHorizontalPadding(this.mHorizontalPadding);
		borderView.setHorizontalPadding(this.mHorizontalPadding);
	}

	/**
	 * 剪切图片，返回剪切后的bitmap对象
	 */
	public Bitmap getClippedBitmap()
	{
		return zoomView.clip();
	}


}
