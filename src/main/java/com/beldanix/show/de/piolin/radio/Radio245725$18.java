package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message instead of opening
 * the track info dialog.
 */
final class Radio245725$18 implements Runnable {
    final /* synthetic */ Radio245725 this$0;

    Radio245725$18(Radio245725 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
