/*
 * Removes dialog 3 and shows a long toast, since 1 equals Toast.LENGTH_LONG.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245736ToastRunnable implements Runnable {
	final Radio245736 outer;

	Radio245736ToastRunnable(Radio245736 activity) {
		outer = activity;
	}

	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
