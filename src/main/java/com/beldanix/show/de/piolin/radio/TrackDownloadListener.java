/*
 * Passes a listener-stats download result for one audio item on to Radio245732: success goes to
 * onTrackInfoDownloaded with that item, and failures only store the returned HTML for two codes,
 * ignoring any other.
 */
package com.beldanix.show.de.piolin.radio;

final class TrackDownloadListener implements ListenerStatsDownloader.DownloadListener2 {
	final Radio245732 radio;
	final AudioItem item;
	
	TrackDownloadListener(final Radio245732 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final ListenerStats listenerStats) {
		radio.onTrackInfoDownloaded(item, listenerStats);
	}
	
	@Override
	public final void onError(final String html, final int errorId) {
		// Keeps the page for the error codes -3 and -1
		if (errorId == -3 || errorId == -1) {
			radio.lastBadHtml = html;
		}
	}
}
