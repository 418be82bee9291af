/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245720$18 implements Runnable {
	final Radio245720 radio;

	Radio245720$18(Radio245720 _radio) {
		radio = _radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
