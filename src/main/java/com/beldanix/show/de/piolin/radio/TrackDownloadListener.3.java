/*
 * Listener for one AudioItem that passes downloaded stream stats to radio.showTrackInfo; on
 * failure it can only store the received HTML in radio.lastBadHtml, and other codes leave that
 * field unchanged.
 */
package com.beldanix.show.de.piolin.radio;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Radio245741 radio;
    final AudioItem item;
    TrackDownloadListener(Radio245741 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onDownloaded(ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }
    @Override
    public final void onFailure(String html, final int failure) {
        // Only these failure codes keep the received text
        switch (failure) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
