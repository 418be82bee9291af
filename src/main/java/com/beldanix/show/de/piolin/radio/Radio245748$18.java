/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245748$18 implements Runnable
{
    final Radio245748 outer;

    Radio245748$18(Radio245748 radio245748activity)
    {
        outer = radio245748activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
