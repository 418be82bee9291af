/*
 * Passes a finished metadata download for one audio item on to the radio object; on error code -3
 * or -1 it keeps the returned HTML there.
 */
package com.beldanix.show.de.piolin.radio;

final class MetadataDownloadListener implements MetadataTask.DownloadListener2 {
	
	final Radio245723 radio;
	final AudioItem item;
	
	MetadataDownloadListener(Radio245723 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadResult) {
		radio.onTrackInfoReady(item, downloadResult);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}

}
