/*
 * Passes a finished download to Radio245736.showTrackInfo for the stored item; on error it keeps
 * the returned HTML on the activity only for codes -3 and -1 and ignores other codes.
 */
package com.beldanix.show.de.piolin.radio;

/**
 * Helper class for showing the track info dialog.
 */
final class Radio245736DownloadListener implements Downloader.DownloadListener2 {
	final Radio245736 outer;
	final AudioItem item;

	Radio245736DownloadListener(Radio245736 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		Radio245736.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onDownloadError(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == (-1))) {
			outer.lastBadHtml = html;
		}
	}
}
