/*
 * Closes dialog 3 on the radio and shows a long toast with the unable_to_get_track_info string.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Radio245723 radio;

	TrackInfoFailedRunnable(Radio245723 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

}
