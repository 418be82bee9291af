/*
 * Shows track info for an audio item with only its title and description, leaving artist, album,
 * year and shoutcast empty. It removes dialog 3 and, after updating the views, shows dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245750$17 implements Runnable {
  final Radio245750  radio;
  final AudioItem item;

  Radio245750$17(Radio245750 aradio, AudioItem aitem) {
    radio = aradio;
    item = aitem;
  }

  @Override
  final public void run() {
      radio.removeDialog(3);
      radio.clearTrackInfo();
      radio.updatePlayerState();

      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.updateTrackInfoViews();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
  }
}
