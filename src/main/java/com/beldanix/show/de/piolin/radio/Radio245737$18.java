/*
 * Runnable that removes dialog 3 on the outer Radio245737 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.beldanix.show.de.piolin.radio;

import android.widget.Toast;

final class Radio245737$18 implements Runnable {
    final /* synthetic */ Radio245737 this$0;

    Radio245737$18(final Radio245737 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
