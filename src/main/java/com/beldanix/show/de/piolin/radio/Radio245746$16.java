/*
 * Fills Radio245746's track-info fields from a TrackInfo callback for one item, then replaces
 * dialog 3 with dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245746$16 implements TrackInfoListener {
	final Radio245746 radio;
	final AudioItem item;
	
	Radio245746$16(final Radio245746 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, while the title and description still come
		// from the item.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		// Set after the views are updated and before the refresh and the dialog, following the
		// same order as the runnable that shows title and description only.
		radio.showingTrackInfo = true;
		radio.refreshTrackInfo();
		radio.showDialog(2);
	}
};
