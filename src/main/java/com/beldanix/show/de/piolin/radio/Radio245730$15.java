/*
 * Handles the result of a stats download for one audio item. A completed download shows the track
 * info with the stats, error types -3 and -1 keep the returned text in lastBadHtml, and any other
 * error type is ignored.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245730$15 implements StatsDownloader.DownloadListener2 {
    private final Radio245730 radio;
    private final AudioItem item;
    
    Radio245730$15(Radio245730 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onComplete(ListenerStats stats) {
        Radio245730.showTrackInfo(radio, item, stats);
    }

    @Override
    public final void onError(String result, int errorType) {
        switch (errorType) {
            case -3:
            case -1: {
                radio.lastBadHtml = result;
                break;
            }
            default: {
                break;
            }
        }
    }
}
