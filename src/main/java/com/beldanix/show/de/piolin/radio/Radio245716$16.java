/*
 * Handles the arrival of track info for one AudioItem. It closes dialog 3, fills the activity's
 * trackInfo fields from the item and the track, and uses empty strings for artist, album and year
 * when track is null. It then sets showingTrackInfo and opens dialog 2, and the Shoutcast field is
 * always cleared.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245716$16 implements TrackInfoListener {

	private final Radio245716 radio;
	private final AudioItem item;

	Radio245716$16(Radio245716 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		radio.removeDialog(3); // Progress dialog
		Radio245716.access$5200(radio);
		
		radio.trackInfoTitle = item.title;
		
		// Get track values.
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast  = "";
		
		radio.trackInfoDescription  = item.description;
		Radio245716.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio245716.access$5400(radio);
		radio.showDialog(2);
	}

}
