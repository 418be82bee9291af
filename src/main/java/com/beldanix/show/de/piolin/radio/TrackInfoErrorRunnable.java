package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be loaded.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Podcast26961 radio;

	TrackInfoErrorRunnable(Podcast26961 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Toast needs a thread with a Looper, so run this on the UI thread.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
