package com.beldanix.show.de.piolin.radio;

/**
 * 
 * Callback class for receiving the result of a track info download.
 *
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener2 {

	final Radio245743 owner;

	final AudioItem item;

	TrackInfoDownloadListener(
			Radio245743 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onStatus(String bad, int code) {
		// only the codes -3 and -1 keep the received text
		if ((code == -3)
				|| (code == -1)) {
			this.owner.lastBadHtml = bad;
		}
	}

} // end class TrackInfoDownloadListener
