/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245749$18
  implements Runnable
{
  final Radio245749 radio;

  Radio245749$18(Radio245749 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
