/*
 * Receives the result of a track-info request for one item on Radio245732, then closes dialog 3
 * and stops the request before filling and showing dialog 2. The title and description always come
 * from the playlist item.
 */
package com.beldanix.show.de.piolin.radio;

////////////////////////////////////////////////////////////////////////////
// TrackInfoResultListener fills in and shows the track info dialog with
// the received track info.
////////////////////////////////////////////////////////////////////////////
final class TrackInfoResultListener implements TrackInfoListener {
	final Radio245732 radio;
	final AudioItem item;
	
	TrackInfoResultListener(final Radio245732 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.cancelGetTrackInfo();
		radio.trackTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year rather than
		// values left over from an earlier track.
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
		radio.fillInTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.dismissControlsAfterDelay();
		radio.showDialog(2);
	}
}
