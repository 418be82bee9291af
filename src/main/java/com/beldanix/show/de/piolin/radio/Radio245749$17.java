/*
 * Shows track info for one item using only its title and description, with artist, album, year and
 * shoutcast blanked, then swaps dialog 3 for dialog 2, as the track-info listener does for a null
 * result.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245749$17
  implements Runnable
{
  final Radio245749 radio;
  final AudioItem item;

  Radio245749$17(Radio245749 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfoRequest();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfo();
    this.radio.showingTrackInfo = true;
    Radio245749.refreshTrackInfoViews(this.radio);
    this.radio.showDialog(2);
  }
}
