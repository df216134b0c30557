package com.elvitor.easylife.activity.transgather;

import android.content.DialogInterface;

/**
 * Dialog button handler that only cancels the dialog; the activity reference is kept but not used.
 */
class CancelClickListener implements DialogInterface.OnClickListener {

	final AutoGatherActivity activity;
	CancelClickListener(AutoGatherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
