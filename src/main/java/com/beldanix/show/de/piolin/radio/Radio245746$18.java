package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

/**
 * Closes dialog 3 on the given Radio245746 and shows a long toast saying that track info could not
 * be obtained.
 */
final class Radio245746$18 implements Runnable {
	final Radio245746 radio;
	
	Radio245746$18(final Radio245746 radio) {
		super();
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
