/*
 * Download listener tied to one Radio245720 and one AudioItem; a finished download is passed with
 * that item to Radio245720.access$3100, and error text is kept for only two codes.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245720$15 implements MetadataTask.DownloadListener2 {
	final Radio245720 radio;
	final AudioItem item;

	Radio245720$15(Radio245720 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult downloadResult) {
		Radio245720.access$3100(radio, item, downloadResult);
	}

	@Override
	public final void onDownloadError(String httpResponse, int httpStatusCode) {
		// Only codes -3 and -1 store the response text in lastBadHtml; any other error is dropped.
		if (httpStatusCode == -3 || httpStatusCode == -1) {
			radio.lastBadHtml = httpResponse;
		}
	}
}
