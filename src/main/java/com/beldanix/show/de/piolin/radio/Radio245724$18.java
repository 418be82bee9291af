/*
 * Dismisses the 'getting track info' dialog and shows the unable_to_get_track_info string as a
 * long toast instead of a dialog.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245724$18 implements Runnable {
    
    final Radio245724 radio;
    
    Radio245724$18(final Radio245724 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3); // Get rid of 'getting track info' dialog.
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }
    
}
