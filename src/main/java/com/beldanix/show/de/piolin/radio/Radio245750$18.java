/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245750$18 implements Runnable {
  final Radio245750  radio;

  Radio245750$18(Radio245750 aradio) {
    radio = aradio;
  }

  @Override
  final public void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info,
              Toast.LENGTH_LONG).show();
  }
}
