/*
 * Closes a dialog on the radio screen and shows a long toast saying track info couldn't be
 * fetched.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245739$18 implements Runnable
{
	final Radio245739 radio;

	Radio245739$18(Radio245739 radio)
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
