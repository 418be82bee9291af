/*
 * Closes dialog 3 and the rip-song feature, then fills the radio's track fields from the item's
 * title and description, blanks artist, album, year and shoutcast, and opens dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Radio245723 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio245723 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.removeFeatureRipSong();
		radio.invalidateDialogs();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.showArtworkDropboxIcon();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
