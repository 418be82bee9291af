/*
 * Removes dialog 3 and shows unable_to_get_track_info as a toast; duration 1 is Toast.LENGTH_LONG.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245728$18 implements Runnable
{
	
	final Radio245728 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(
			this$0,
			R.string.unable_to_get_track_info,
			1).show();
	}

	Radio245728$18(Radio245728 radio)
	{
		super();
		this.this$0 = radio;
	}
}
