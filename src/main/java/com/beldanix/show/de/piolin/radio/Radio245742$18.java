/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245742$18 implements Runnable {
	
	final Radio245742 this$0;

	Radio245742$18(Radio245742 this0) {
		this$0 = this0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
