/*
 * Shows track info for an AudioItem using only its title and description, with every other field
 * empty.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245720$17 implements Runnable {
	final Radio245720 radio;
	final AudioItem item;

	Radio245720$17(Radio245720 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio245720.resetTrackInfo(radio);
		// Here showTrackInfoDialog runs before the fields are filled; updateTrackInfoUi follows
		// once they are set.
		Radio245720.showTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio245720.updateTrackInfoUi(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
