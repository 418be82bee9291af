/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio245738 radio;

	TrackInfoErrorRunnable(Radio245738 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
