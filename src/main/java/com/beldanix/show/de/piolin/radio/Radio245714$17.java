/*
 * Runnable that shows dialog 2 with only the item's title and description, leaving artist, album,
 * year and Shoutcast blank.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245714$17 implements Runnable {
	final Radio245714 radio;
	final AudioItem item;

	Radio245714$17(final Radio245714 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		// Here playback stops before any field is set, unlike the track-info listener, which stops
		// it last.
		this.radio.stopTrackInfoPlayback();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// The views are refreshed only once every field holds this item's values.
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
