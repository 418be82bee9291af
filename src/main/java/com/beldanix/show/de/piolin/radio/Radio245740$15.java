/*
 * Receives metadata download callbacks for one audio item: a result goes with host and item to
 * Radio245740.showTrackInfo, and status -3 or -1 stores its message in lastBadHtml.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245740$15 implements MetadataTask.DownloadListener {

	final Radio245740 Twer; // The Host class
	final AudioItem item;

	Radio245740$15(Radio245740 twerg, AudioItem item1) {
		Twer = twerg;
		item = item1;
	}

	@Override // from MetadataTask.DownloadListener (interface)
	public final void onResult(DownloadResult dr) {
		Radio245740.showTrackInfo(Twer, item, dr);
	}

	@Override // from MetadataTask.DownloadListener (interface)
	public final void onStatus(String s, int i) {
		if (i == -3 || i == -1)
		{
			Twer.lastBadHtml = s;
		}
	}
}
