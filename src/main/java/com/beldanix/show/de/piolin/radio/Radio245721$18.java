/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245721$18 implements Runnable {

  final Radio245721 this$0;

  Radio245721$18(Radio245721 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
