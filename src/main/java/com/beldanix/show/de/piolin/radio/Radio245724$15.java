/*
 * Forwards the download result for one AudioItem to Radio245724's track-info display, and keeps
 * failed HTML on that activity.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245724$15 implements StreamInfoTask.DownloadListener2 {
    
    final Radio245724 radio;
    final AudioItem item;
    
    Radio245724$15(final Radio245724 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final ListenerStats stats) {
        // Load the track info.
        radio.showTrackInfo(item, stats);
    }
    
    @Override
    public final void onError(final String badHtml, final int responseCode) {
        // Only response codes -3 and -1 store the bad HTML; any other code leaves lastBadHtml
        // unchanged.
        if (responseCode == -3 ||
                responseCode == -1) {
            radio.lastBadHtml = badHtml;
        }
    }
    
}
