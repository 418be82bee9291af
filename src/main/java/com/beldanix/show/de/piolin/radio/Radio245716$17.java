/*
 * Opens the track info dialog for one AudioItem without track details. After closing dialog 3 it
 * fills only the title and description from the item, blanks artist, album, year and Shoutcast,
 * and opens dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245716$17 implements Runnable {

	private final Radio245716 radio;
	private final AudioItem item;

	
	Radio245716$17(Radio245716 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3); // Progress dialog
		Radio245716.access$5200(radio);
		
		// Unlike Radio245716$16, access$5400 runs here before the trackInfo fields are reset
		// rather than after.
		Radio245716.access$5400(radio);

		// Reset/initialize all values
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription  = item.description;
		Radio245716.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
