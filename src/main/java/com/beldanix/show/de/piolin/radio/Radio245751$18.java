/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245751$18 implements Runnable {
    private final Radio245751 radio;
    
    Radio245751$18(final Radio245751 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
