/*
 * Shows track info for an item with only its title and description, blanking artist, album, year
 * and the shoutcast field, then swapping dialog 3 for dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245746$17 implements Runnable {
	final Radio245746 radio;
	final AudioItem item;
	
	Radio245746$17(final Radio245746 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// no artist/album/year info, but we can still show title/description
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfo();
		radio.showDialog(2);
	}
};
