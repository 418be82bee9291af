/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text. Toast.makeText
 * needs a thread with a Looper, so run this on the UI thread.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245733$18 implements Runnable {
    final Radio245733 owner;

    Radio245733$18(Radio245733 superInstance) {
        owner = superInstance;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
