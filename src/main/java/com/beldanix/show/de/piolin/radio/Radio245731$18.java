/*
 * Runnable that closes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

    final class Radio245731$18
        implements Runnable
    {

        Radio245731$18(Radio245731 radio245731)
        {
            this$0 = radio245731;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }

        final Radio245731 this$0;
    }
