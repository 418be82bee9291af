/*
 * Fills the track info fields of a Radio245721 when track info for one audio item arrives, removes
 * dialog 3, and then shows dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245721$16 implements TrackInfoListener {

  final Radio245721 this$0;
  final AudioItem item;

  Radio245721$16(Radio245721 radio, AudioItem audioitem)
  {
    this$0 = radio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    Radio245721.access$5200(this$0);
    this$0.trackInfoTitle = item.title;
    // A null result still opens the dialog: artist, album and year become empty strings, while the
    // title and description always come from the item.
    if (trackinfo != null)
    {
        this$0.trackInfoArtist = trackinfo.artist;
        this$0.trackInfoAlbum = trackinfo.album;
        this$0.trackInfoYear = trackinfo.year;
    } else
    {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Radio245721.access$5000(this$0);
    this$0.showingTrackInfo = true;
    Radio245721.access$5400(this$0);
    this$0.showDialog(2);
  }
}
