/*
 * Detects whether the soft keyboard is showing by comparing the window's root height with its
 * visible display frame after each global layout, and calls the supplied listener only when that
 * state flips. registerListener needs the activity's content view already set, because it hooks
 * the first child of the content frame.
 */
package com.elvitor.easylife.activity.voice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityDetector {

	private Context context;
	KeyboardListener listener;

	public KeyboardVisibilityDetector(Context context) {
		this.context = context;
	}

	public KeyboardListener getListener() {
		return listener;
	}

	public void registerListener(KeyboardListener listener, Activity activity) {
		final View activityRootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(

		new ViewTreeObserver.OnGlobalLayoutListener() {
			private final Rect visibleFrame = new Rect();
			private final int baseHeightDp = 100;
			private boolean wasShown;
			// Height gap that counts as a keyboard: 100 dp, or 148 dp on Lollipop and later.
			private final int thresholdDp = baseHeightDp + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);

			@Override
			public void onGlobalLayout() {
				int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thresholdDp, activityRootView.getResources().getDisplayMetrics());
				activityRootView.getWindowVisibleDisplayFrame(visibleFrame);
				// At density 2.0 the threshold is 296 px; a 1920 px root with a 1000 px visible
				// frame leaves 920 px, so the keyboard counts as shown.
				boolean isShown = (activityRootView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top) >= estimatedKeyboardHeight);
				// Notify only when the visibility actually changes
				if (isShown == wasShown) {
					return;
				}
				wasShown = isShown;
				listener.onVisibilityChanged(isShown);
			};

		});
	}

	public interface KeyboardListener {
		void onVisibilityChanged(boolean visible);
	}
}
