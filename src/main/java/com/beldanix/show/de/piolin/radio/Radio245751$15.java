/*
 * Forwards stream stats and status messages for one AudioItem to its Radio245751 activity.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245751$15 implements StreamInfoTask.DownloadListener2 {
    private final AudioItem item;
    private final Radio245751 radio;
    
    Radio245751$15(final Radio245751 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onStatsLoaded(final ListenerStats stats) {
        // The stats are passed on together with the item they were requested for.
        Radio245751.access$3100(this.radio, this.item, stats);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 store the message in streamStatusMessage; all other codes are
        // dropped.
        if (code == -3 || code == -1) {
            this.radio.streamStatusMessage = message;
        }
    }
}
