/*
 * Download listener for a track-info request: the finished result goes to
 * Radio245726.showTrackInfo, and html arriving with status -3 or -1 is kept in lastBadHtml.
 */
package com.beldanix.show.de.piolin.radio;

final class TrackInfoDownloadListener implements Downloader.DownloadListener2 {

	final Radio245726 radio;
	final AudioItem item;
	
	TrackInfoDownloadListener(Radio245726 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		Radio245726.showTrackInfo(radio, item, result);
	}

	@Override
	public final void onDownloadStatus(String html, final int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			radio.lastBadHtml = html;
		}
	}

}
