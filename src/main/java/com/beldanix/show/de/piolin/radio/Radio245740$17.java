package com.beldanix.show.de.piolin.radio;

/*
 * Fills the track info dialog from an AudioItem alone, without artist, album or year.
 */
final class Radio245740$17 implements Runnable {

	final Radio245740 ActiveInst; // The Host class
	final AudioItem item;

	Radio245740$17(Radio245740 actInst, AudioItem item1) {
		ActiveInst = actInst;
		item = item1;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		ActiveInst.removeDialog(3);
		ActiveInst.clearTrackInfo();

		// Here the view is reset before the fields are set, unlike Radio245740$16.
		ActiveInst.resetTrackInfoView();
		ActiveInst.trackInfoTitle = item.title;

		ActiveInst.trackInfoArtist = "";
		ActiveInst.trackInfoAlbum = "";
		ActiveInst.trackInfoYear = "";

		ActiveInst.trackInfoShoutcast = "";
		ActiveInst.trackInfoDescription = item.description;

		ActiveInst.refreshTrackInfo();
		ActiveInst.showingTrackInfo = true;
		ActiveInst.showDialog(2);
	}
}
