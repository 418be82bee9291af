/*
 * Fills the radio's track-info fields for one item once a track-info lookup returns, then shows
 * dialog 2. Title and description always come from the item, while artist, album and year come
 * from the lookup result.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245715$16 implements TrackInfoListener {
	final Radio245715 radio;
	final AudioItem item;

	Radio245715$16(final Radio245715 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if(trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Nothing on this path supplies Shoutcast data, so that field is always blank.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		// Playback is stopped only after the fields and views are updated, just before dialog 2 is
		// shown.
		this.radio.stopTrackInfoPlayback();
		this.radio.showDialog(2);
	}
}
