/*
 * Download listener for a Radio245745 and one AudioItem. A finished download is passed with the
 * item to showTrackInfo. On failure the html is kept in lastBadHtml for error codes -3 and -1
 * only; other codes are ignored.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245745$15 implements Downloader.DownloadListener2 {
	final  Radio245745 this$0;
	final  AudioItem val$item;

	Radio245745$15(final  Radio245745 this$0, final  AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onDownloadFinished(final DownloadResult downloadResultObj) {
		this.this$0.showTrackInfo(this.val$item, downloadResultObj);
	}

	@Override
	public final void onDownloadFailed(final String html, final int error) {
		if (error == -3 || error == -1) {
			this.this$0.lastBadHtml = html;
		}
	}
}
