/*
 * Passes a metadata download result for one item to showTrackInfo; on error, only codes -3 and -1
 * keep the html in lastBadHtml.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245749$15
  implements MetadataTask.DownloadListener2
{
  final Radio245749 radio;
  final AudioItem item;

  Radio245749$15(Radio245749 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(DownloadResult result)
  {
    this.radio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((-3 == code) || (-1 == code))
      this.radio.lastBadHtml = html;
  }
}
