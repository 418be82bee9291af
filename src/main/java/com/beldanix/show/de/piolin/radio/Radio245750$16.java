/*
 * Fills the radio's track info fields from the received track info, using empty strings when it is
 * null, and always takes the title and description from the audio item. Dialog 3 is removed first
 * and dialog 2 is shown last, after the views and the player state are updated.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245750$16 implements TrackInfoListener {
  final Radio245750  radio;
  final AudioItem item;

  Radio245750$16(Radio245750 aradio, AudioItem aitem) {
    radio = aradio;
    item = aitem;
  }

  @Override
  final public void onTrackInfo(TrackInfo trackInfo) {
      radio.removeDialog(3);
      radio.clearTrackInfo();

      radio.trackInfoTitle = item.title;
      if (trackInfo != null) {
          radio.trackInfoArtist = trackInfo.artist;
          radio.trackInfoAlbum = trackInfo.album;
          radio.trackInfoYear = trackInfo.year;
      }
      else {
          radio.trackInfoArtist = "";
          radio.trackInfoAlbum = "";
          radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.updateTrackInfoViews();
      radio.showingTrackInfo = true;
      radio.updatePlayerState();
      radio.showDialog(2);
  }
}
