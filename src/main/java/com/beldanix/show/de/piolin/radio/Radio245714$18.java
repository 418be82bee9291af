/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245714$18 implements Runnable {
	final Radio245714 radio;

	Radio245714$18(final Radio245714 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
