/*
 * Shows an avatar in an ImageView: a non-empty URL is handed to BitmapUtils, while a null or ""
 * URL shows the default_head drawable. The other three methods forward unchanged to display, and
 * no method reads the context.
 */
package com.elvitor.easylife.util;

import android.content.Context;
import android.widget.ImageView;

import com.elvitor.easylife.R;
import com.lidroid.xutils.BitmapUtils;

/**
 * 头像显示：有地址时交给 BitmapUtils 加载，地址为空时显示默认头像。
 * display / displayAvatar / load / loadAvatar 是同一个操作。
 */
public class AvatarLoader {

	public static void display(Context context, BitmapUtils bitmapUtils, ImageView imageView, String url) {
		// Only null or "" falls back to the default image; a blank string such as "  " still goes
		// to BitmapUtils.
		if (url != null && !url.equals("")) {
			bitmapUtils.display(imageView, url);
		} else {
			imageView.setImageResource(R.drawable.default_head);
		}
	}

	public static void displayAvatar(Context context, BitmapUtils bitmapUtils, ImageView imageView, String url) {
		display(context, bitmapUtils, imageView, url);
	}

	public static void load(Context context, BitmapUtils bitmapUtils, ImageView imageView, String url) {
		display(context, bitmapUtils, imageView, url);
	}

	public static void loadAvatar(Context context, BitmapUtils bitmapUtils, ImageView imageView, String url) {
		display(context, bitmapUtils, imageView, url);
	}
}
