/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245718$18
    implements Runnable
{
    final Radio245718 activity;

    Radio245718$18(Radio245718 radio)
    {
        activity = radio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
