/*
 * Passes a finished download for one audio item back to its Radio245721 through access$3100, and
 * keeps the response text for two codes in lastBadHtml.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245721$15 implements Downloader.DownloadListener2 {

  final Radio245721 this$0;
  /**
   * The item captured when the listener is built; every download result is reported against it.
   */
  final AudioItem item;

  Radio245721$15(Radio245721 radio, AudioItem audioitem)
  {
    this$0 = radio;
    item = audioitem;
  }

  @Override
  public final void onDownloaded(DownloadResult downloadresult)
  {
    Radio245721.access$3100(this$0, item, downloadresult);
  }

  @Override
  public final void onResponse(String html, int code)
  {
                    // keep the response text for the codes -3 and -1
                    if (code == -3 || code == -1)
                        this$0.lastBadHtml = html;
  }
}
