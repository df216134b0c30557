package com.elvitor.easylife.activity.transgather;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog button handler that only cancels the dialog; the activity reference is kept but not used.
 * AutoGatherActivity, CreateTransActivity and GatherActivity each make one.
 */
class CancelClickListener implements DialogInterface.OnClickListener {

	final Activity activity;
	CancelClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
