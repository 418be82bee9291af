/*
 * Fills the activity's track info from a TrackInfo callback, using the item's title and
 * description along with the artist, album and year the callback supplies, then swaps dialog 3 for
 * dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class TrackInfoLoadListener implements TrackInfoListener {

	final Radio245726 radio;
	final AudioItem item;
	
	TrackInfoLoadListener(Radio245726 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio245726.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null trackInfo yields empty strings rather than nulls for artist, album and year, so
		// refreshTrackInfo still gets values for every field.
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
		Radio245726.refreshTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio245726.updateTrackInfoPanel(radio);
		radio.showDialog(2);
	}

}
