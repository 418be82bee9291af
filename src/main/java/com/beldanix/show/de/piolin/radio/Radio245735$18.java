/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245735$18
    implements Runnable
{

    final Radio245735 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Radio245735$18(Radio245735 radio245735)
    {
        outer = radio245735;
    }
}
