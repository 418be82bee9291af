/*
 * Fills the track info fields of radio from a looked-up TrackInfo plus the item's own title and
 * description, clears the pending lookup, and shows dialog 2 after removing dialog 3.
 */
package com.beldanix.show.de.piolin.radio;

/**
 * Handles a TrackInfo response from the getter.
 */
final class TrackInfoCallback implements TrackInfoListener {

	final Podcast26961 radio;
	final AudioItem item;

	TrackInfoCallback(Podcast26961 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year blank.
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
