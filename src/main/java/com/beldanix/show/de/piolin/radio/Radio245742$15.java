/*
 * Hands a finished metadata download for one captured item to the owning Radio245742 instance.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245742$15 implements MetadataTask.DownloadListener {
	
	final Radio245742 this$0;
	final AudioItem val$item;

	Radio245742$15(Radio245742 this0, AudioItem audioitem) {
		this$0 = this0;
		val$item = audioitem;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadresult) {
		Radio245742.access$3100(this$0, val$item, downloadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the text in lastBadHtml; any other code is ignored.
		if (i == -3 || i == -1) this$0.lastBadHtml = s;
	}
}
