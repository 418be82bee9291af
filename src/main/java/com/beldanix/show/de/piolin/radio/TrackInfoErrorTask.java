/*
 * Closes dialog 3 on the radio activity and shows a long toast saying that track info could not be
 * fetched.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class TrackInfoErrorTask
        implements Runnable {

    final Radio245727 radio;

    TrackInfoErrorTask(final Radio245727 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // dialog 3: track info progress
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
