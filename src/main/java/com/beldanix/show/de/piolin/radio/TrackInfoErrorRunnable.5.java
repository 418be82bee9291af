package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

/**
 * Runnable that removes the progress dialog and shows an error message in a Toast
 * 
 *
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Radio245743 owner;

	TrackInfoErrorRunnable(Radio245743 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// remove the track info progress dialog
		this.owner.removeDialog(3);
		// owner serves as the Toast's Context, and the message uses the long duration.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

} // end class TrackInfoErrorRunnable
