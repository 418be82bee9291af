/*
 * Download listener for one Radio245719 and AudioItem. A finished download goes to
 * Radio245719.access$3100 with the item. Error codes -3 or -1 keep the returned HTML in
 * lastBadHtml, and any other error is ignored.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245719$15 implements Downloader.DownloadListener2
{
  final Radio245719 radio;
  final AudioItem item;

  Radio245719$15(Radio245719 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

	@Override
	public final void onDownloadFinished(DownloadResult result) {
		Radio245719.access$3100(radio, item,
				result);
	}

	@Override
	public final void onDownloadError(String html, int errorCode) {
		if(errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
