/*
 * Fills the Radio245720 track-info fields from a TrackInfo result and its AudioItem, then shows
 * the track-info dialog.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245720$16 implements TrackInfoListener {
	final Radio245720 radio;
	final AudioItem item;

	Radio245720$16(Radio245720 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are reset and refilled, and dialog 2 is shown
		// last.
		radio.removeDialog(3);
		Radio245720.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result leaves artist, album and year empty; title and description always come
			// from the item.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio245720.updateTrackInfoUi(radio);
		radio.showingTrackInfo = true;
		Radio245720.showTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
