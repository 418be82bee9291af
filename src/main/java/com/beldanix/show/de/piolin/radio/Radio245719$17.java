/*
 * Shows track info when no lookup result exists. It closes dialog 3, takes only the title and
 * description from the item, empties the other fields, sets showingTrackInfo and opens dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245719$17 implements Runnable {
	final Radio245719 radio;
	final AudioItem item;

	Radio245719$17(Radio245719 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio245719.access$5200(radio);
		Radio245719.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio245719.access$5000(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
