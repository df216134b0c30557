package com.elvitor.easylife.activity.transgather;

import android.content.DialogInterface;

/**
 * Closes the dialog it is attached to. It keeps a reference to the activity that created it but
 * does nothing else with it.
 */
class CancelClickListener implements DialogInterface.OnClickListener{
	final GatherActivity activity;

	CancelClickListener(GatherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
