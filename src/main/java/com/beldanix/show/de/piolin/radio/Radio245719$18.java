/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245719$18 implements Runnable
{
  final Radio245719 radio;

  Radio245719$18(Radio245719 radio)
  {
    this.radio = radio;
  }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
