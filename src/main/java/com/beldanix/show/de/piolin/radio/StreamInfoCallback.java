package com.beldanix.show.de.piolin.radio;

/**
 * Hands the listener stats of a live stream to Podcast26961's track info dialog.
 */
final class StreamInfoCallback implements StreamInfoTask.Listener {

    final Podcast26961 podcast;
    final AudioItem item;

    StreamInfoCallback(Podcast26961 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        podcast.showTrackInfo(item, stats);
    }

    @Override
    public final void onStatsError(String url, int code) {
        // A page that is no status page (-1) or an HTTP error (-3) is remembered, so it is not
        // asked again; an I/O error (-2) may pass.
        if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_HTTP) {
            podcast.lastBadHtml = url;
        }
        podcast.showTrackInfo(item, null);
    }
}
