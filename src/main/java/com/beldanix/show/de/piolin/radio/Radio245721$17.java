/*
 * Opens the track info dialog with only the item's title and description, clearing artist, album,
 * year and shoutcast, after removing dialog 3.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245721$17 implements Runnable {

  final Radio245721 this$0;
  final AudioItem item;

  Radio245721$17(Radio245721 radio, AudioItem audioitem)
  {
    this$0 = radio;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Radio245721.access$5200(this$0);
    Radio245721.access$5400(this$0);
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Radio245721.access$5000(this$0);
    // The flag is set just before showDialog(2), as in the listener that receives real track info.
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
