/*
 * Runnable that swaps dialog 3 for dialog 2 after filling the track info with the item's title and
 * description, with artist, album, year and shoutcast left empty.
 */
package com.beldanix.show.de.piolin.radio;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio245726 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio245726 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio245726.resetTrackInfo(radio);
		Radio245726.updateTrackInfoPanel(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio245726.refreshTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
