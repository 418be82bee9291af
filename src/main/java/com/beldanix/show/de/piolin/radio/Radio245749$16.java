/*
 * Fills the activity's track-info fields when track info arrives for one item, then removes dialog
 * 3 and shows dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245749$16
  implements TrackInfoListener
{
  final Radio245749 radio;
  final AudioItem item;

  Radio245749$16(Radio245749 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfoRequest();
    this.radio.trackInfoTitle = this.item.title;
    // A null trackInfo blanks artist, album and year but keeps the item's title and description;
    // the shoutcast field is cleared in both cases.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfo();
    this.radio.showingTrackInfo = true;
    Radio245749.refreshTrackInfoViews(this.radio);
    this.radio.showDialog(2);
  }
}
