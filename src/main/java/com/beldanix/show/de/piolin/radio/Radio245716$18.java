/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245716$18 implements Runnable {
	
	private final Radio245716 radio;

	Radio245716$18(Radio245716 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
	
}
