/*
 * Passes stream statistics for one audio item to the radio's track info display. On failure it
 * keeps the content on the radio only for status -3 or -1 and ignores any other status.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245750$15 implements StreamInfoTask.DownloadListener2 {
  final Radio245750  radio;
  final AudioItem item;

  Radio245750$15(Radio245750 aradio, AudioItem aitem) {
    radio = aradio;
    item = aitem;
  }

  @Override
  final public void onStats(final ListenerStats stats) {
      radio.showTrackInfo(item, stats);
  }

  @Override
  final public void onFailure(String content, int status) {
      if (status == -3 || status == -1) {
          radio.lastBadHtml = content;
      }
  }
}
