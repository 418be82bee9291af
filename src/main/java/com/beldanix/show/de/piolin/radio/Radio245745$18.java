/*
 * Runnable that removes dialog 3 on the Radio245745 and shows a toast saying the track info could
 * not be fetched.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245745$18 implements Runnable {
	final  Radio245745 this$0;

	Radio245745$18(final  Radio245745 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
