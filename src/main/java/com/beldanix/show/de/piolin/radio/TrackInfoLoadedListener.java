package com.beldanix.show.de.piolin.radio;

/**
 * Fills the owner's track info fields from a loaded TrackInfo and then shows dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

	final Radio245743 owner;

	final AudioItem item;

	TrackInfoLoadedListener(Radio245743 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// remove the track info progress dialog
		this.owner.removeDialog(3);

		// reset the fields first
		this.owner.clearTrackInfo();

		// start the track info panel with what we know at this point
		this.owner.trackInfoTitle = this.item.title;

		// Title and description always come from the item. Only artist, album and year depend on
		// trackInfo, and they are blank when it is null.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			// no info available, leave the fields blank
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		// Always blank on this path.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		// show TrackInfo panel
		this.owner.updateTrackInfoViews();
		// The flag is set after the views are updated and before the dialog is prepared and shown.
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		// track info dialog
		this.owner.showDialog(2);
	}

} // end class TrackInfoLoadedListener
