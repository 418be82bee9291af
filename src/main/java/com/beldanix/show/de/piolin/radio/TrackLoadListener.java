/*
 * Passes loaded stream stats with the item to radio.showTrackInfo and keeps some responses.
 */
package com.beldanix.show.de.piolin.radio;

/**
 * Handles the completion of loading stream info for a track.
 */
final class TrackLoadListener implements StreamInfoTask.DownloadListener2 {

	final Radio245722 radio;
	final AudioItem item;

	TrackLoadListener(Radio245722 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onResponse(String html, int state) {
		// Only states -1 and -3 store the response in lastBadHtml; others leave it unchanged.
		if (state == -1 || state == -3) {
			radio.lastBadHtml = html;
		}
	}
}
