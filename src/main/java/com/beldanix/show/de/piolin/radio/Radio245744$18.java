/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the
 * Radio245744 instance as the context.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245744$18 implements Runnable {
    private final Radio245744 radio;
    
    Radio245744$18(Radio245744 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
