/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245730$18 implements Runnable {
    private final Radio245730 radio;
    
    Radio245730$18(Radio245730 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
