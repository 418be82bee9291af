/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Radio245726 radio;
	
	UnableToGetTrackInfoRunnable(Radio245726 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
