/*
 * Fills the radio's track fields from the item and from the fetched track info, then closes dialog
 * 3 and the rip-song feature and opens dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class TrackInfoCallback implements TrackInfoListener {

	final Radio245723 radio;
	final AudioItem item;

	TrackInfoCallback(Radio245723 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.removeFeatureRipSong();
		radio.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from a previous track are not
		// shown.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.showArtworkDropboxIcon();
		radio.showingTrackInfo = true;
		radio.invalidateDialogs();
		radio.showDialog(2);
	}

}
