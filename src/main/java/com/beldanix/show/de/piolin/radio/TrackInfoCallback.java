package com.beldanix.show.de.piolin.radio;

/**
 * Handles a TrackInfo response from the getter.
 */
final class TrackInfoCallback implements TrackInfoListener {

	final Radio245722 radio;
	final AudioItem item;

	TrackInfoCallback(Radio245722 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.showOrHideTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty, so the dialog shows only the title
		// and description.
		if (trackInfo != null) {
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
		radio.scheduleTrackInfoReset();
		radio.showingTrackInfo = true;
		// Saved after every field below has been assigned, so the new values are stored.
		radio.saveTrackInfo();
		radio.showDialog(2);
	}
}
