/*
 * On track info for an item, closes dialog 3 and fills the radio's track-info fields from the item
 * title, the item description and the TrackInfo. Artist, album and year are left empty when the
 * TrackInfo is null. It then sets showingTrackInfo and opens dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245719$16 implements TrackInfoListener
{
  final Radio245719 radio;
  final AudioItem item;

  Radio245719$16(Radio245719 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio245719.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio245719.access$5000(radio);

		radio.showingTrackInfo = true;
		Radio245719.access$5400(radio);
		radio.showDialog(2);
	}

}
