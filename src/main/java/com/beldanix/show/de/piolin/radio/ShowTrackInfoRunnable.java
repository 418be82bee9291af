package com.beldanix.show.de.piolin.radio;

/**
 * Shows the track info dialog with only the title and description of the
 * track.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Radio245722 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio245722 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		radio.showOrHideTrackInfo();
		// saveTrackInfo() runs before the fields below are assigned, so it sees the values from
		// before this call.
		radio.saveTrackInfo();

		radio.trackInfoTitle = item.title;

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.scheduleTrackInfoReset();

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
