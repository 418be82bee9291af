/*
 * Passes a metadata download outcome to the given Radio245746: a result shows the item's track
 * info, and some failures record the URL.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245746$15 implements MetadataTask.DownloadListener2 {
	final Radio245746 radio;
	final AudioItem item;
	
	Radio245746$15(final Radio245746 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final DownloadResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(final String url, final int code) {
		// Only codes -3 and -1 store the URL in lastBadHtml; other failure codes are ignored.
		if (code == -3 || code == -1) {
			radio.lastBadHtml = url;
		}
	}
};
