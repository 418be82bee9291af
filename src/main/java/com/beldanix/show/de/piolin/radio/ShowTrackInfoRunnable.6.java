package com.beldanix.show.de.piolin.radio;

/**
 * Runnable that shows the Track Info dialog with only the title and description of the item
 * 
 *
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Radio245743 owner;

	final AudioItem item;

	ShowTrackInfoRunnable(Radio245743 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// remove the track info progress dialog
		this.owner.removeDialog(3);
		// reset the fields first
		this.owner.clearTrackInfo();
		// The dialog is prepared before the fields are set. updateTrackInfoViews below pushes the
		// new values to the views.
		this.owner.prepareTrackInfoDialog();
		// start the track info panel with what we know at this point
		this.owner.trackInfoTitle = this.item.title;
		// Only the title and description come from the item. Every other field is blanked.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		// show TrackInfo panel
		this.owner.showingTrackInfo = true;
		// track info dialog
		this.owner.showDialog(2);
	}

} // end class ShowTrackInfoRunnable
