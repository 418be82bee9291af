package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

////////////////////////////////////////////////////////////////////////////
// TrackInfoErrorRunnable closes the progress dialog and tells the user
// that the track info is not available.
////////////////////////////////////////////////////////////////////////////
final class TrackInfoErrorRunnable implements Runnable {
	final Radio245732 radio;
	
	TrackInfoErrorRunnable(final Radio245732 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Unlike the other two paths, no dialog is shown afterwards, only a long toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
