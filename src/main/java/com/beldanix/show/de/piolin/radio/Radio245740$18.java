/*
 * Runnable that removes dialog 3 from the host activity and shows a long toast saying track info
 * could not be obtained.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245740$18 implements Runnable
{

  final Radio245740 Twer; // The Host class
  
  Radio245740$18(Radio245740 twerg)
  {
	  Twer = twerg;
  }
  
  @Override
  public final void run()
  {
    Twer.removeDialog(3);
    Toast.makeText(Twer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
