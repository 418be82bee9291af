/*
 * Receives the outcome of a track-info download for one audio item: a result goes to the radio
 * activity to display, and an error with code -3 or -1 leaves its description in the radio's
 * lastBadHtml field.
 */
package com.beldanix.show.de.piolin.radio;

final class ItemDownloadListener
        implements Downloader.DownloadListener2 {

    final Radio245727 radio;
    final AudioItem item;

    ItemDownloadListener(final Radio245727 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(final DownloadResult result) {
        this.radio.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(final String errorDescription,
            final int errorCode) {
        if (errorCode == -3
                || errorCode == -1) {
            radio.lastBadHtml = errorDescription;
        }
    }
}
